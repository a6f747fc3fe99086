/*
 * Resolves a JDBC URL to a database type, subtype and driver by matching its prefix against
 * entries read once from dbTypeInfo.yml during class initialization, and builds count and paging
 * SQL by the resolved type. getDBType, getDBSubType and getDBDriver all go through getDBTypeInfo,
 * and the private type checks feed getCountSql and adaptSqlRange.
 */
package com.vellelia.distro.tech.commons.basis.jdbc;

import com.vellelia.distro.tech.commons.basis.jdbc.mssql.SQLServerUtils;
import com.vellelia.distro.tech.commons.basis.jdbc.struc.DBTypeCollection;
import com.vellelia.distro.tech.commons.basis.jdbc.struc.DBTypeInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * 数据库类型与驱动类型映射工具
 */
public class DBTypeUtils {

	/**
	 * Declared above dbTypeInfoCollection because static fields initialize in order and
	 * getByDefault logs; placed below it, the logger would still be null then.
	 */
	private static Logger logger = LoggerFactory.getLogger(DBTypeUtils.class);

	/**
	 * 所有数据库类型收集信息
	 */
	private static List<DBTypeInfo> dbTypeInfoCollection = getByDefault();

	/**
	 * 默认数据库类型收集文件
	 */
	private static final String DBTYPE_INFO_FILE = "dbTypeInfo.yml";

	/**
	 * 加载本地配置
	 */
	private static List<DBTypeInfo> getByDefault() {
		Yaml yaml = new Yaml();
		logger.info("数据库类型映射开始加载: {} ...", DBTYPE_INFO_FILE);
		// The resource name is resolved relative to this class's package on the classpath.
		DBTypeCollection defaultDBTypeCollection = yaml.loadAs(DBTypeUtils.class.getResourceAsStream(DBTYPE_INFO_FILE), DBTypeCollection.class);
		logger.info("数据库类型映射加载完成.");
		return defaultDBTypeCollection.getDbTypeInfos();
	}

	/**
	 * 获取数据库类型
	 */
	public static String getDBType(String jdbcUrl) {
		return getDBTypeInfo(jdbcUrl).getDbType();
	}

	/**
	 * 获取数据库子类型
	 */
	public static String getDBSubType(String jdbcUrl) {
		return getDBTypeInfo(jdbcUrl).getSubType();
	}

	/**
	 * 获取数据库驱动
	 */
	public static String getDBDriver(String jdbcUrl) {
		return getDBTypeInfo(jdbcUrl).getDbDriver();
	}

	/**
	 * 获取数据库类型信息
	 */
	public static DBTypeInfo getDBTypeInfo(String jdbcUrl) {
		for (DBTypeInfo dbTypeInfo : getAllDBtypTeInfos()) {
			// The first entry in file order whose pattern prefixes the URL wins, so a shorter
			// pattern listed earlier hides a longer one.
			if (jdbcUrl.startsWith(dbTypeInfo.getJdbcUrlPattern())) {
				return dbTypeInfo;
			}
		}
		throw new IllegalArgumentException("暂时不支持 JDBC URL 为 '" + jdbcUrl + "' 的数据库");
	}

	private static boolean isOracle(String url) {
		// A null URL gives false without a lookup, while an unknown non-null URL throws from
		// getDBTypeInfo instead of returning false.
		return null != url && getDBType(url).equals("Oracle");
	}

	private static boolean isMySQL(String url) {
		return null != url && getDBType(url).equals("MySQL");
	}

	private static boolean isSQLServer(String url) {
		return null != url && getDBType(url).equals("SqlServer");
	}

	public static String getCountSql(String sql, String countColumnName, String jdbcUrl) {
		if (isSQLServer(jdbcUrl)) {
			return SQLServerUtils.buildCountSqlWithoutOrderBy(sql, countColumnName);
		}
		// For sql SELECT a FROM t and column CNT this yields SELECT COUNT(*) AS CNT FROM (SELECT a
		// FROM t) ALL_DATA.
		return "SELECT COUNT(*) AS " + countColumnName + " FROM (" + sql + ") ALL_DATA";
	}

	public static String adaptSqlRange(String sql, int from, int size, String jdbcUrl) {
		if (isOracle(jdbcUrl)) {
			// With from 20 and size 10, the inner query keeps rownum up to 30 and the outer keeps
			// rownum_ above 20, giving rows 21 to 30.
			return "SELECT * FROM (" + "SELECT datas_.*, rownum rownum_ FROM (\n\t " + sql + "\n" + ") datas_ " + "WHERE rownum <= " + (from + size) + ") " + "WHERE rownum_ > "
					+ from;
		} else if (isMySQL(jdbcUrl)) {
			// From 20 and size 10 gives Limit 20, 10, which skips 20 rows and returns the next 10.
			return sql + "\n\t Limit " + from + ", " + size;
		} else if (isSQLServer(jdbcUrl)) {
			return SQLServerUtils.adaptSqlRange(sql, from, size);
		} else {
			throw new UnsupportedOperationException("Unsupported jdbc connection type: " + jdbcUrl);
		}
	}

	/**
	 * 获取所有数据库类型信息
	 */
	public static List<DBTypeInfo> getAllDBtypTeInfos() {
		return dbTypeInfoCollection;
	}

}
