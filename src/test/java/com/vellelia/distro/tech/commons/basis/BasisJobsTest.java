/*
 * Covers standalone helpers that need no running program: DBTypeUtils, which derives a database
 * type, driver, paging SQL and count SQL from a JDBC URL, and CrossAuthUtil, which builds signed
 * cross-service tokens and checks them against a registered setting. It also covers the temp-file
 * spool, which writes objects into a tmp folder and moves them to ready, or to a dated error
 * folder when a file cannot be read. The spool tests work inside a JUnit temporary directory, so
 * their folders are removed afterwards.
 */
package com.vellelia.distro.tech.commons.basis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.distro.tech.commons.basis.auth.CrossAuthUtil;
import com.vellelia.distro.tech.commons.basis.auth.crossauth.CrossAuthData;
import com.vellelia.distro.tech.commons.basis.auth.crossauth.CrossAuthTokenSetting;
import com.vellelia.distro.tech.commons.basis.io.internal.FileUnit;
import com.vellelia.distro.tech.commons.basis.io.internal.TempWriterManager;
import com.vellelia.distro.tech.commons.basis.io.internal.WriterParam;
import com.vellelia.distro.tech.commons.basis.jdbc.DBTypeUtils;
import com.vellelia.yes.common.encrypt.RSA;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 037 basis: JDBC helpers, cross-service auth token, temp-file spool.
 */
class BasisJobsTest {

	/**
	 * Ends in ORDER BY on a named column and holds a parameter placeholder, so each paging form
	 * must keep the placeholder and deal with the ordering.
	 */
	private static final String SQL = "SELECT CODE, NAME FROM T_USER WHERE ENABLE = ? ORDER BY CODE DESC";

	@Test
	void dbTypeAndDriverComeFromTheJdbcUrl() {
		// mariadb URLs count as MySQL; a subprotocol the helper does not know, such as h2, is
		// rejected with IllegalArgumentException.
		assertEquals("MySQL", DBTypeUtils.getDBType("jdbc:mariadb://localhost:3306/yigo"));
		assertEquals("org.mariadb.jdbc.Driver", DBTypeUtils.getDBDriver("jdbc:mariadb://localhost:3306/yigo"));
		assertEquals("SqlServer", DBTypeUtils.getDBType("jdbc:jtds:sqlserver://h:1433/db"));
		assertEquals("Oracle", DBTypeUtils.getDBType("jdbc:oracle:thin:@h:1521:orcl"));
		assertThrows(IllegalArgumentException.class, () -> DBTypeUtils.getDBType("jdbc:h2:mem:x"));
	}

	@Test
	void pagingSqlPerDbType() {
		// Offset 20 and size 10: MySQL appends Limit 20, 10 on a new line, and Oracle wraps the
		// query with rownum <= 30 (20 + 10) and rownum_ > 20, so rows 21 to 30 come back.
		assertEquals(SQL + "\n\t Limit 20, 10", DBTypeUtils.adaptSqlRange(SQL, 20, 10, "jdbc:mysql://h/db"));
		String oracle = DBTypeUtils.adaptSqlRange(SQL, 20, 10, "jdbc:oracle:thin:@h:1521:orcl");
		assertTrue(oracle.contains("WHERE rownum <= 30) WHERE rownum_ > 20"), oracle);
		String mssql = DBTypeUtils.adaptSqlRange(SQL, 20, 10, "jdbc:sqlserver://h:1433");
		// SQL Server moves the ORDER BY into ROW_NUMBER() OVER, drops it from the inner query,
		// keeps numbers above 20 and up to 30, and orders the outer result by that number.
		assertEquals("SELECT * FROM (SELECT CODE, NAME, ROW_NUMBER() OVER (ORDER BY CODE DESC) AS rownum__$PAGING"
				+ " FROM T_USER WHERE ENABLE = ?) AS T__$PAGING WHERE rownum__$PAGING>20 AND rownum__$PAGING<=30"
				+ " ORDER BY rownum__$PAGING", mssql);
		// SQL Server needs an ORDER BY, and no ordinal in it
		assertThrows(UnsupportedOperationException.class,
				() -> DBTypeUtils.adaptSqlRange("SELECT CODE FROM T_USER", 0, 10, "jdbc:sqlserver://h"));
		assertThrows(UnsupportedOperationException.class,
				() -> DBTypeUtils.adaptSqlRange("SELECT CODE FROM T_USER ORDER BY 1", 0, 10, "jdbc:sqlserver://h"));
		// only a SELECT can be paged there
		assertThrows(IllegalStateException.class,
				() -> DBTypeUtils.adaptSqlRange("DELETE FROM T_USER", 0, 10, "jdbc:sqlserver://h"));
	}

	@Test
	void countSqlDropsTheOrderByOnlyForSqlServer() {
		// MySQL keeps the ORDER BY inside the derived table; the SQL Server form strips it, as
		// that database rejects ORDER BY in a derived table without TOP.
		assertEquals("SELECT COUNT(*) AS N FROM (" + SQL + ") ALL_DATA", DBTypeUtils.getCountSql(SQL, "N", "jdbc:mysql://h"));
		assertEquals("SELECT COUNT(*) AS N FROM (SELECT CODE, NAME FROM T_USER WHERE ENABLE = ?) ALL_DATA",
				DBTypeUtils.getCountSql(SQL, "N", "jdbc:sqlserver://h"));
	}

	@Test
	void crossAuthTokenChecksOutOnlyFreshAndWithItsKeyPair() throws Exception {
		// newKeyPair gives two keys; each token is built with index 0 and checked with index 1,
		// and a second, unrelated pair serves as the wrong signer.
		String[] keys = RSA.newKeyPair();
		String[] foreign = RSA.newKeyPair();
		CrossAuthTokenSetting setting = new CrossAuthTokenSetting();
		setting.setToken("tok-A");
		// The only setting source answers for caller svcA alone, so any other caller id finds no
		// setting.
		CrossAuthUtil.setup(Collections.singletonList(callerId -> "svcA".equals(callerId) ? setting : null));

		long now = System.currentTimeMillis();
		// A fresh time, the right caller and the right token pass; a token six minutes old, a
		// different token or an unknown caller each make the check return false.
		assertTrue(CrossAuthUtil.doCheck(keys[1], CrossAuthUtil.build(keys[0], data("svcA", now, "tok-A"))));
		assertFalse(CrossAuthUtil.doCheck(keys[1], CrossAuthUtil.build(keys[0], data("svcA", now - 6 * 60 * 1000, "tok-A"))));
		assertFalse(CrossAuthUtil.doCheck(keys[1], CrossAuthUtil.build(keys[0], data("svcA", now, "tok-B"))));
		assertFalse(CrossAuthUtil.doCheck(keys[1], CrossAuthUtil.build(keys[0], data("svcB", now, "tok-A"))));
		// A token signed with the foreign pair does not merely fail the check: reading it with the
		// other key throws.
		String foreignToken = CrossAuthUtil.build(foreign[0], data("svcA", now, "tok-A"));
		assertThrows(Exception.class, () -> CrossAuthUtil.doCheck(keys[1], foreignToken));
	}

	/**
	 * Fills the caller, the apply time and the token, the three values the cases above vary.
	 */
	private static CrossAuthData data(String caller, long time, String token) {
		CrossAuthData d = new CrossAuthData();
		d.setCallerId(caller);
		d.setApplyTime(time);
		d.setToken(token);
		return d;
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void spoolMovesWrittenObjectsToReadyAsJsonLines(@TempDir Path dir) throws Exception {
		// Three folders under the temporary directory, one for each stage of the spool.
		WriterParam param = new WriterParam(dir.resolve("tmp").toString(), dir.resolve("ready").toString(),
				dir.resolve("err").toString(), 100);
		for (int i = 0; i < 3; i++) {
			HashMap<String, Object> value = new HashMap<>();
			value.put("n", i);
			// The raw Class cast lets HashMap.class stand for HashMap<String, Object>, which a
			// class literal cannot express; the suppressions cover this cast.
			TempWriterManager.write((Class) HashMap.class, value, param);
		}
		File ready = dir.resolve("ready").toFile();
		// The move to ready happens in the background, so the test polls every 50 ms for up to 100
		// rounds, about five seconds, before it reads the file.
		for (int i = 0; i < 100 && FileUtils.listFiles(ready, null, false).isEmpty(); i++) {
			Thread.sleep(50);
		}
		File readyFile = FileUtils.listFiles(ready, null, false).iterator().next();
		List<String> lines = FileUtils.readLines(readyFile, StandardCharsets.UTF_8);
		// All three writes land in a single ready file, one JSON object per line in write order,
		// and no copy remains in tmp.
		assertEquals(List.of("{\"n\":0}", "{\"n\":1}", "{\"n\":2}"), lines);
		assertFalse(new File(param.getTmpDir(), readyFile.getName()).exists());
	}

	@Test
	void spoolMovesAnUnreadableFileToTheDatedErrorFolderAfterFourFailures(@TempDir Path dir) throws Exception {
		Path tmp = Files.createDirectories(dir.resolve("tmp"));
		// Plain text that the transfer cannot read back as a serialized object.
		Files.write(tmp.resolve("bad.tmp"), "not serialized".getBytes(StandardCharsets.UTF_8));
		String err = dir.resolve("err").toString();
		// Each of the first four attempts throws; the fifth gives up without throwing, moves the
		// file into err under today's yyyyMMdd folder and removes it from tmp.
		for (int i = 0; i < 4; i++) {
			assertThrows(Exception.class, () -> FileUnit.transfTmpFiletoReady("bad.tmp", Object.class, tmp.toString(),
					dir.resolve("ready").toString(), err));
		}
		FileUnit.transfTmpFiletoReady("bad.tmp", Object.class, tmp.toString(), dir.resolve("ready").toString(), err);
		String day = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
		assertTrue(new File(err, day + "/bad.tmp").exists());
		assertFalse(tmp.resolve("bad.tmp").toFile().exists());
	}
}
