/*
 * Tests object save, update, delete and lookup, and every query form, against the backend started
 * by BackendTestCase. Each test uses its own table names so rows stay apart. fixture fills six
 * rows with rank 1 to 6, names and points spaced eastward; ns and sorted reduce results to ranks,
 * in reply order or ascending. Background tests wait on latches for the worker-thread callbacks,
 * at most ten seconds each.
 */
package cn.bmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class ObjectQueryTest extends BackendTestCase {

	/**
	 * Index n-1 names rank n; alpha.1 and alpha2 supply the dot and digit cases for the contains,
	 * startsWith and or-contains checks.
	 */
	private static final String[] NAMES = { "alpha.1", "beta", "gamma", "delta", "alpha2", "omega" };
	// points at 0.1 degree steps east of (30, 120); one step is about 9.6 km
	private static final double LAT = 30, LON = 120;

	/** Saves six rows rank = 1..6 into the table. */
	private void fixture(String table) throws BmobException {
		for (int n = 1; n <= 6; n++) {
			BmobObject row = new BmobObject(table);
			row.put("rank", n);
			row.put("name", NAMES[n - 1]);
			// Rank 6 sits on (30, 120) and rank 1 is five steps east, so distance falls as rank
			// rises.
			row.put("place", new BmobGeoPoint(LAT, LON + (6 - n) * 0.1));
			row.save();
		}
	}

	private static List<Integer> ns(List<BmobObject> objects) {
		List<Integer> ns = new ArrayList<Integer>();
		for (BmobObject object : objects) {
			ns.add(object.getInt("rank"));
		}
		return ns;
	}

	private static List<Integer> sorted(List<BmobObject> objects) {
		List<Integer> ns = ns(objects);
		Collections.sort(ns);
		return ns;
	}

	@Test
	public void savedObjectIsFoundWithItsFields() throws Exception {
		BmobObject score = new BmobObject("Score");
		score.put("player", "ann");
		score.put("points", 7);
		score.put("active", true);
		score.save();
		assertNotNull(score.getObjectId());

		List<BmobObject> found = new BmobQuery("Score").whereEqualTo("player", "ann").find();
		assertEquals(1, found.size());
		assertEquals(score.getObjectId(), found.get(0).getObjectId());
		assertEquals(7, found.get(0).getInt("points"));
		assertTrue(found.get(0).getBoolean("active"));
		// The createdAt set by the save reply must equal the one read back by the query.
		assertEquals(score.getCreatedAt(), found.get(0).getCreatedAt());
	}

	@Test
	public void savingASavedObjectUpdatesIt() throws Exception {
		BmobObject note = new BmobObject("Note");
		note.put("title", "draft");
		note.save();
		String id = note.getObjectId();
		note.put("title", "final");
		note.save();

		assertEquals(id, note.getObjectId());
		List<BmobObject> all = new BmobQuery("Note").find();
		// A single row proves the second save updated the row rather than inserting a new one.
		assertEquals(1, all.size());
		assertEquals("final", all.get(0).getString("title"));
	}

	@Test
	public void valuesPutAgainOrOnALoadedObjectReplaceTheOldOnes() throws Exception {
		BmobObject row = new BmobObject("Again");
		row.put("place", new BmobGeoPoint(1, 2));
		// The second put replaces the first before any save, so latitude 3 is expected.
		row.put("place", new BmobGeoPoint(3, 4));
		row.put("info", new JSONObject().put("a", 1));
		row.put("when", new Date(0));
		row.save();
		// the update sends the values put before the first save in the same form
		row.put("label", "x");
		row.save();
		BmobObject back = new BmobQuery("Again").get(row.getObjectId());
		assertEquals(3, back.getBmobGeoPoint("place").getLatitude(), 0);
		assertEquals("{\"a\":1}", back.getJSONObject("info").toString());

		Date when = new Date(86400000L);
		back.put("when", when);
		back.put("info", new JSONObject().put("b", 2));
		back.save();
		BmobObject again = new BmobQuery("Again").get(row.getObjectId());
		// Dates come back as strings in Bmob.formatDate form, so the check compares text rather
		// than Date objects.
		assertEquals(Bmob.formatDate(when), again.getString("when"));
		assertEquals("{\"b\":2}", again.getJSONObject("info").toString());
	}

	@Test
	public void unsavedObjectPutAsAFieldIsSavedFirstAndReadBack() throws Exception {
		BmobObject author = new BmobObject("Author");
		author.put("name", "kim");
		BmobObject book = new BmobObject("Book");
		book.put("author", author);
		book.save();
		assertNotNull(author.getObjectId());
		BmobObject back = new BmobQuery("Book").get(book.getObjectId());
		// The author field reads back as an object with its own fields loaded, not only a
		// reference.
		assertEquals("kim", back.getBmobObject("author").getString("name"));
	}

	@Test
	public void deletedObjectIsGone() throws Exception {
		BmobObject note = new BmobObject("Trash");
		note.put("title", "old");
		note.save();
		note.delete();
		// get gives null instead of throwing when the id is missing.
		assertNull(new BmobQuery("Trash").get(note.getObjectId()));
	}

	@Test
	public void removedFieldIsDroppedOnTheBackend() throws Exception {
		BmobObject note = new BmobObject("Removal");
		note.put("title", "kept");
		note.put("tag", "dropped");
		note.save();
		note.remove("tag");
		note.save();

		BmobObject back = new BmobQuery("Removal").get(note.getObjectId());
		assertEquals("kept", back.getString("title"));
		assertNull(back.get("tag"));
	}

	@Test
	public void queryFindsWithConditionOrderLimitAndSkip() throws Exception {
		fixture("Paged");
		BmobQuery query = new BmobQuery("Paged").whereGreaterThan("rank", 1).orderByDescending("rank");
		query.setSkip(1);
		query.setLimit(2);
		// Ranks above 1, in descending order, are 6, 5, 4, 3, 2; skip 1 drops 6, and limit 2 keeps
		// 5 and 4.
		assertEquals(Arrays.asList(5, 4), ns(query.find()));

		BmobQueryAdvanced advanced = new BmobQueryAdvanced("Paged").whereLessThanOrEqualTo("rank", 5)
				.orderByAscending("rank");
		advanced.setSkip(1);
		advanced.setLimit(3);
		// Ranks up to 5, in ascending order, are 1 to 5; skip 1 and limit 3 leave 2, 3 and 4.
		assertEquals(Arrays.asList(2, 3, 4), ns(advanced.find()));
	}

	@Test
	public void everyWhereFormSelectsTheMatchingRows() throws Exception {
		fixture("Forms");
		assertEquals(Arrays.asList(1, 2, 4, 5, 6), sorted(new BmobQuery("Forms").whereNotEqualTo("rank", 3).find()));
		assertEquals(Arrays.asList(5, 6), sorted(new BmobQuery("Forms").whereGreaterThanOrEqualTo("rank", 5).find()));
		assertEquals(Arrays.asList(1), sorted(new BmobQuery("Forms").whereLessThan("rank", 2).find()));
		// Chained conditions on one field combine with AND: above 1 and at most 3 gives 2 and 3.
		assertEquals(Arrays.asList(2, 3), sorted(new BmobQuery("Forms").whereGreaterThan("rank", 1)
				.whereLessThanOrEqualTo("rank", 3).find()));
		assertEquals(Arrays.asList(2, 4), sorted(new BmobQuery("Forms").whereContainedIn("rank", Arrays.asList(2, 4)).find()));
		assertEquals(Arrays.asList(1, 3, 5, 6),
				sorted(new BmobQuery("Forms").whereNotContainedIn("rank", Arrays.asList(2, 4)).find()));
		// contains is literal: "." matches only the dot in "alpha.1"
		assertEquals(Arrays.asList(1), sorted(new BmobQuery("Forms").whereContains("name", ".").find()));
		assertEquals(Arrays.asList(1, 5), sorted(new BmobQuery("Forms").whereStartsWith("name", "alpha").find()));
		// beta, gamma, delta and omega end in a; alpha.1 and alpha2 do not.
		assertEquals(Arrays.asList(2, 3, 4, 6), sorted(new BmobQuery("Forms").whereEndsWith("name", "a").find()));
		// The argument is a regex: the names starting with b or g are beta and gamma.
		assertEquals(Arrays.asList(2, 3), sorted(new BmobQuery("Forms").whereMatches("name", "^[bg]").find()));
		// Only gamma and omega contain both m and a.
		assertEquals(Arrays.asList(3, 6), sorted(new BmobQuery("Forms").whereContains("name", "m")
				.whereAndContains("name", "a").find()));
		// the nearest first; 20 km reach the two points within 2 steps of (30, 120)
		BmobGeoPoint here = new BmobGeoPoint(LAT, LON);
		// Distance from (30, 120) grows from rank 6 down to rank 1, so nearest-first reverses the
		// ranks.
		assertEquals(Arrays.asList(6, 5, 4, 3, 2, 1), ns(new BmobQuery("Forms").whereNear("place", here).find()));
		// Ranks 6, 5 and 4 lie at about 0, 9.6 and 19.3 km; rank 3, at about 28.9 km, is out of
		// reach.
		assertEquals(Arrays.asList(6, 5, 4), ns(new BmobQuery("Forms").whereWithinKilometers("place", here, 20).find()));
		// 12.5 miles is about 20.1 km, so the same three ranks fall inside.
		assertEquals(Arrays.asList(6, 5, 4), ns(new BmobQueryAdvanced("Forms").whereWithinMiles("place", here, 12.5).find()));
		// Or-equal conditions on one field combine with OR, giving ranks 1 and 2.
		assertEquals(Arrays.asList(1, 2), sorted(new BmobQueryAdvanced("Forms").whereOrEqualTo("rank", 1)
				.whereOrEqualTo("rank", 2).find()));
		// gamma and omega contain g, alpha.1 contains 1 and alpha2 contains 2, giving ranks 1, 3,
		// 5 and 6.
		assertEquals(Arrays.asList(1, 3, 5, 6), sorted(new BmobQueryAdvanced("Forms").whereOrContains("name", "g")
				.whereOrContains("name", "1").whereOrContains("name", "2").find()));
	}

	@Test
	public void orQueryAndGroupsCombineTheirConditions() throws Exception {
		fixture("Grouped");
		BmobQuery one = new BmobQuery("Grouped").whereEqualTo("rank", 1);
		BmobQuery gamma = new BmobQuery("Grouped").whereEqualTo("name", "gamma");
		assertEquals(Arrays.asList(1, 3), sorted(BmobQuery.or(Arrays.asList(one, gamma)).find()));
		// all of a sub query's conditions hold together: rank 1, or rank above 4 and a name ending in a
		BmobQuery omega = new BmobQuery("Grouped").whereGreaterThan("rank", 4).whereEndsWith("name", "a");
		// Only omega (rank 6) is above 4 and ends in a; alpha2 at rank 5 ends in 2.
		assertEquals(Arrays.asList(1, 6), sorted(BmobQuery.or(Arrays.asList(one, omega)).find()));
		assertEquals(Arrays.asList(1, 6), sorted(BmobQueryAdvanced.or(Arrays.asList(
				new BmobQueryAdvanced("Grouped").whereEqualTo("rank", 1),
				new BmobQueryAdvanced("Grouped").whereGreaterThan("rank", 4).whereEndsWith("name", "a"))).find()));

		BmobQueryWhereOr or = new BmobQueryWhereOr();
		or.add(new BmobQueryAdvanced("Grouped").whereEqualTo("rank", 1));
		or.add(new BmobQueryAdvanced("Grouped").whereEqualTo("name", "gamma"));
		BmobQueryAdvanced orQuery = new BmobQueryAdvanced("Grouped");
		// A WhereOr group makes the query match either sub-query: rank 1 or gamma.
		orQuery.addWhere(or);
		assertEquals(Arrays.asList(1, 3), sorted(orQuery.find()));

		BmobQueryWhereAnd and = new BmobQueryWhereAnd();
		and.add(new BmobQueryAdvanced("Grouped").whereGreaterThan("rank", 1));
		// The or group nests inside the and group: above rank 1 AND (rank 1 OR gamma) leaves only
		// gamma, rank 3.
		and.add(or);
		BmobQueryAdvanced andQuery = new BmobQueryAdvanced("Grouped");
		andQuery.addWhere(and);
		assertEquals(Arrays.asList(3), sorted(andQuery.find()));
	}

	@Test
	public void getFindsOneObjectById() throws Exception {
		BmobObject item = new BmobObject("Lookup");
		item.put("label", "x");
		item.save();
		assertEquals("x", new BmobQuery("Lookup").get(item.getObjectId()).getString("label"));
		assertEquals("x", new BmobQueryAdvanced("Lookup").get(item.getObjectId()).getString("label"));
		assertNull(new BmobQueryAdvanced("Lookup").get("missing"));

		// A one-element array lets the anonymous callback hand its result back to the test thread.
		final BmobObject[] got = new BmobObject[1];
		final CountDownLatch done = new CountDownLatch(1);
		new BmobQuery("Lookup").getInBackground(item.getObjectId(), new GetCallback() {
			@Override
			public void done(BmobObject object, BmobException e) {
				got[0] = object;
				done.countDown();
			}
		});
		// await returns false on timeout, so the test fails instead of hanging.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(item.getObjectId(), got[0].getObjectId());
	}

	@Test
	public void backgroundSaveAndFindReportToTheirCallbacks() throws Exception {
		BmobObject item = new BmobObject("Background");
		item.put("label", "later");
		// Callbacks add from worker threads while the test thread reads, which needs a thread-safe
		// list.
		final List<Object> results = new CopyOnWriteArrayList<Object>();
		final CountDownLatch saved = new CountDownLatch(1);
		item.saveInBackground(new SaveCallback() {
			@Override
			public void done(BmobException e) {
				results.add(e == null ? "saved" : e);
				saved.countDown();
			}
		});
		assertTrue(saved.await(10, TimeUnit.SECONDS));
		assertEquals("saved", results.get(0));

		// CACHE_THEN_NETWORK answers twice, and keeps the reply in the cache
		BmobQuery query = new BmobQuery("Background");
		query.setCachePolicy(BmobQuery.CachePolicy.CACHE_THEN_NETWORK);
		// A count of two waits for both answers before the checks run.
		final CountDownLatch found = new CountDownLatch(2);
		query.findInBackground(new FindCallback() {
			@Override
			public void done(List<BmobObject> objects, BmobException e) {
				// Each answer must hold the saved row; an empty reply would throw on the worker
				// thread, and the latch would then time out.
				results.add(objects.get(0).getString("label"));
				found.countDown();
			}
		});
		assertTrue(found.await(10, TimeUnit.SECONDS));
		// The save finished before the find began, so the order is fixed, and both find answers
		// carry the same label.
		assertEquals(Arrays.asList("saved", "later", "later"), results);
		// The cache is kept as files in ParseKeyValueCache under the app's cache directory.
		File[] cached = new File(activity.getCacheDir(), "ParseKeyValueCache").listFiles();
		assertTrue(cached != null && cached.length > 0);
	}

	@Test
	public void orQueryRejectsEmptyMixedAndLimitedSubQueries() {
		// Each case must make or throw IllegalArgumentException: an empty list, sub-queries on
		// different tables, or a sub-query with a limit or an ordering.
		List<Runnable> wrong = Arrays.asList(
				() -> BmobQuery.or(new ArrayList<BmobQuery>()),
				() -> BmobQuery.or(Arrays.asList(new BmobQuery("A"), new BmobQuery("B"))),
				() -> {
					BmobQuery limited = new BmobQuery("A");
					limited.setLimit(1);
					BmobQuery.or(Arrays.asList(limited));
				},
				() -> BmobQueryAdvanced.or(new ArrayList<BmobQueryAdvanced>()),
				() -> BmobQueryAdvanced.or(Arrays.asList(new BmobQueryAdvanced("A"), new BmobQueryAdvanced("B"))),
				() -> BmobQueryAdvanced.or(Arrays.asList(new BmobQueryAdvanced("A").orderByAscending("rank"))));
		for (Runnable call : wrong) {
			try {
				call.run();
				// fail throws an AssertionError, which the catch below does not take, so an
				// accepted call fails the test.
				fail("accepted a wrong or-query");
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void badNamesUnsavedDeleteAndUnknownIdsFail() throws Exception {
		try {
			new BmobObject("Unsaved").delete();
			fail();
		} catch (BmobException e) {
			assertEquals(999, e.getCode());
		}
		try {
			// A table name that starts with a digit is refused with code 999.
			new BmobObject("9lives").save();
			fail();
		} catch (BmobException e) {
			assertEquals(999, e.getCode());
		}
		try {
			// A field name with a space is refused when put is called, with an unchecked
			// exception, before any request.
			new BmobObject("Named").put("bad name", 1);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		BmobObject ghost = new BmobObject("Ghost");
		// setObjectId makes the object look saved, so save sends an update for an id the backend
		// lacks, which is answered with code 101.
		ghost.setObjectId("missing");
		ghost.put("label", "x");
		try {
			ghost.save();
			fail();
		} catch (BmobException e) {
			assertEquals(101, e.getCode());
		}
		try {
			ghost.delete();
			fail();
		} catch (BmobException e) {
			assertEquals(101, e.getCode());
		}
		// The failed update must not have created a row as a side effect.
		assertFalse(new BmobQuery("Ghost").find().size() > 0);
	}
}
