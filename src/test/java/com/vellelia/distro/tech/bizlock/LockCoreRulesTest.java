/*
 * Checks the lock rules of an in-memory lock client and the option and condition parsing they
 * depend on. Every call goes through the one OPTION layout, whose tag positions are bill, user and
 * mode. tags() builds arrays in that order, and query() looks locks up by bill at position 0. All
 * locks use the namespace "rules", and each test picks its own bill values (R-B1, R-Q1 and so on),
 * so one test's locks never match another test's bill queries.
 */
package com.vellelia.distro.tech.bizlock;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellelia.distro.tech.bizlock.api.IBizLock;
import com.vellelia.distro.tech.bizlock.api.RWShareModel;
import com.vellelia.distro.tech.bizlock.api.TagDataOption;
import com.vellelia.distro.tech.bizlock.api.exception.BizLockProcessException;
import com.vellelia.distro.tech.bizlock.api.struct.LockData;
import com.vellelia.distro.tech.bizlock.api.struct.LockOption;
import com.vellelia.distro.tech.bizlock.api.struct.TagsCondition;
import com.vellelia.distro.tech.bizlock.api.util.LockDataTool;
import com.vellelia.distro.tech.bizlock.base.struct.TagOptionTypeEnum;
import com.vellelia.distro.tech.bizlock.base.util.LockOptionTool;
import com.vellelia.distro.tech.bizlock.simple.BizLockSimpleClient;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The lock rules of the in-memory core (through BizLockSimpleClient) and the option / condition
 * parsing they rest on. Tags: [bill (key, searchable), user (re-entrant mark), mode (RW share model)].
 */
public class LockCoreRulesTest {

	/**
	 * The order of the appendTagOption calls fixes the tag positions. The parsing test shows that
	 * position 0 becomes both primary key and searchable, and position 1 carries the re-entrant
	 * mark. Position 2 holds the read/write share model that decides which locks may coexist.
	 */
	private static final LockOption OPTION = LockOption.build().appendTagOption(TagDataOption.build("bill", "", true, true, false))
			.appendTagOption(TagDataOption.build("user", "").setReentrantMark()).appendTagOption(RWShareModel.build("mode", ""));

	/**
	 * Each lock taken in a test lives in this client's memory. No external store is involved.
	 */
	private final IBizLock lock = new BizLockSimpleClient();

	/**
	 * The array order must match OPTION's tag order, or the key, re-entrant and mode tags would be
	 * read from the wrong slots.
	 */
	private static String[] tags(String bill, String user, String mode) {
		return new String[] { bill, user, mode };
	}

	/**
	 * Position 0 is the bill tag. A single value there matches exactly the locks on that bill.
	 */
	private List<LockData> query(String bill) throws BizLockProcessException {
		return lock.queryByTags(new TagsCondition().put(0, bill));
	}

	@Test
	void optionAndConditionParsing() {
		// The result maps each tag role to the positions holding it. Because of how OPTION was
		// built, the key and search roles both land on 0 and the re-entrant role on 1.
		Map<TagOptionTypeEnum, int[]> pos = LockOptionTool.parseLockOption("rules-parse", OPTION);
		assertArrayEquals(new int[] { 0 }, pos.get(TagOptionTypeEnum.PRIMARYKEY));
		assertArrayEquals(new int[] { 0 }, pos.get(TagOptionTypeEnum.SEARCH));
		assertArrayEquals(new int[] { 1 }, pos.get(TagOptionTypeEnum.REENTRANT));
		// The mode value "R" in the tag array produces "RW;R". The next line splits that same
		// string on ";" back into its two parts.
		assertEquals("RW;R", LockOptionTool.parseShareModel(tags("b", "u", "R"), OPTION));
		assertArrayEquals(new String[] { "RW", "R" }, LockOptionTool.parseShareModel("RW;R"));
		// Values at one position are joined by ",", and positions are separated by ";". Position 1
		// has no values, so "a,b", "" and "c" give "a,b;;c".
		assertEquals("a,b;;c", LockDataTool.parseTagsCondition(new TagsCondition().put(0, "a", "b").put(2, "c")));
	}

	@Test
	void conflictAndReentrance() throws Exception {
		lock.acquire("rules", tags("R-B1", "u1", "W"), 60000, OPTION);
		// A second user asking for a write lock on a bill already held is refused. The exception
		// carries the holder's LockData, which is the very object the query returns (assertSame,
		// not just equal).
		BizLockProcessException e = assertThrows(BizLockProcessException.class,
				() -> lock.acquire("rules", tags("R-B1", "u2", "W"), 60000, OPTION));
		assertSame(query("R-B1").get(0), e.getLockData());
		// Neither release nor renew works for a user who does not hold the lock.
		assertThrows(BizLockProcessException.class, () -> lock.release("rules", tags("R-B1", "u2", "W"), OPTION));
		assertThrows(BizLockProcessException.class, () -> lock.renew("rules", tags("R-B1", "u2", "W"), 60000, OPTION));

		// The holder acquiring again is a re-entry, not a conflict. It then takes two releases to
		// free the bill: after the first, the lock is still listed.
		lock.acquire("rules", tags("R-B1", "u1", "W"), 60000, OPTION);
		lock.release("rules", tags("R-B1", "u1", "W"), OPTION);
		assertEquals(1, query("R-B1").size());
		lock.release("rules", tags("R-B1", "u1", "W"), OPTION);
		assertEquals(0, query("R-B1").size());
		// Once the lock is fully released, a further release has nothing to act on and throws.
		assertThrows(BizLockProcessException.class, () -> lock.release("rules", tags("R-B1", "u1", "W"), OPTION));
	}

	@Test
	void readLocksShareWritesDoNot() throws Exception {
		lock.acquire("rules", tags("R-B2", "u1", RWShareModel.LOCK_TYPE_READ), 60000, OPTION);
		// Two readers share one lock record. The re-entrant pool counts each user once, so the
		// query returns a single entry rather than two.
		lock.acquire("rules", tags("R-B2", "u2", RWShareModel.LOCK_TYPE_READ), 60000, OPTION);
		assertEquals(Map.of("u1", 1, "u2", 1), query("R-B2").get(0).getReentrantPool());
		// A writer is refused while any reader holds the bill.
		assertThrows(BizLockProcessException.class,
				() -> lock.acquire("rules", tags("R-B2", "u3", RWShareModel.LOCK_TYPE_WRITE), 60000, OPTION));

		lock.acquire("rules", tags("R-B3", "u1", RWShareModel.LOCK_TYPE_WRITE), 60000, OPTION);
		// The rule also works the other way: a held write lock refuses a reader.
		assertThrows(BizLockProcessException.class,
				() -> lock.acquire("rules", tags("R-B3", "u2", RWShareModel.LOCK_TYPE_READ), 60000, OPTION));
	}

	@Test
	void expiredLockCanBeTakenAgain() throws Exception {
		// The lease is 1 ms, so the 5 ms sleep below is enough for both locks to lapse.
		lock.acquire("rules", tags("R-B4", "u1", "W"), 1, OPTION);
		lock.acquire("rules", tags("R-B5", "u1", "W"), 1, OPTION);
		Thread.sleep(5);
		// Another user takes the expired bill. The pool then holds only u2, so the lapsed holder
		// u1 was dropped rather than kept beside the new one.
		lock.acquire("rules", tags("R-B4", "u2", "W"), 60000, OPTION);
		assertEquals(Map.of("u2", 1), query("R-B4").get(0).getReentrantPool());
		// An expired lock that nobody took again is no longer returned by queries.
		assertEquals(0, query("R-B5").size());
	}

	@Test
	void tagQueryAnyValueAndAlternatives() throws Exception {
		lock.acquire("rules", tags("R-Q1", "qa", "W"), 60000, OPTION);
		lock.acquire("rules", tags("R-Q2", "qa", "W"), 60000, OPTION);
		lock.acquire("rules", tags("R-Q3", "qb", "W"), 60000, OPTION);
		// empty group at position 0: any bill
		assertEquals(2, lock.queryByTags(new TagsCondition().put(1, "qa")).size());
		// Alternatives within a position are ORed and positions are ANDed. R-Q1/qa and R-Q3/qb
		// match; R-Q2 is excluded by its bill, giving 2.
		assertEquals(2, lock.queryByTags(new TagsCondition().put(0, "R-Q1", "R-Q3").put(1, "qa", "qb")).size());
		// This removes every lock whose user tag is qa (R-Q1 and R-Q2), whatever their bill, which
		// leaves only R-Q3.
		lock.releaseByTags(new TagsCondition().put(1, "qa"));
		assertEquals(List.of("R-Q3"), lock.queryByTags(new TagsCondition().put(1, "qa", "qb")).stream().map(d -> d.getTagValues()[0]).toList());
	}
}
