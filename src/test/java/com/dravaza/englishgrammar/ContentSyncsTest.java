/*
 * Drives four content syncs and checks the rows they leave in the main database and the messages
 * or notifications they produce. The syncs are started from MainActivity rows 4 to 6, from
 * DisplayTopicMode's update menu item, or by direct construction with push extras. writeFeeds
 * queues every feed the syncs read. The failing-feed test skips writeFeeds, so each of its fetches
 * fails.
 */
package com.dravaza.englishgrammar;

import static com.dravaza.englishgrammar.Feeds.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.ListView;

import com.dravaza.content.DownloadCard;
import com.dravaza.content.DownloadDetailCA;
import com.dravaza.content.DownloadQuestions;
import com.dravaza.content.DownloadTheory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** The question bank, flash card, theory and detailed current affairs syncs against the feeds' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentSyncsTest {
	@Rule
	public Feeds feeds = new Feeds();
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		// Opens the database named by database_name, the one the syncs write into.
		db = TestSupport.db(R.string.database_name);
	}

	/** Three new items in two chunks for each sync, one of them deleted, and their ratings or priorities. */
	private void writeFeeds() throws Exception {
		// Each row holds a host, then the names of its category, chunk list and deleted-items
		// feeds. Both syncs get identical data, so the same expectations hold for questions and
		// cards.
		String[][] hosts = { { "question-bank.example", "englishgrammar_category.json", "englishgrammar_question_list.json",
				"englishgrammar_wrong_questions.json" }, { "content-store.example", "englishgrammar_card_category.json",
						"englishgrammar_flash_card_list.json", "englishgrammar_wrong_cards.json" } };
		for (String[] h : hosts) {
			feeds.put(h[0], h[1], item("id", 1, "tag", "Tenses", "exam_name", "Grammar", "langauge", "eng"),
					item("id", 2, "tag", "Articles", "exam_name", "Grammar", "langauge", "eng"));
			// Chunk 1 holds ids 1 and 2 and chunk 2 holds id 3, matching the "end" values 2 and 3.
			feeds.put(h[0], h[2], item("end", 2, "url", "https://" + h[0] + "/chunk_1.json"),
					item("end", 3, "url", "https://" + h[0] + "/chunk_2.json"));
			feeds.put(h[0], "chunk_1.json", item("id", 1, "tag_id", 1), item("id", 2, "tag_id", 2));
			feeds.put(h[0], "chunk_2.json", item("id", 3, "tag_id", 1));
			// Item 2 is listed as deleted, which is why the tests count three downloaded but
			// expect only 1 and 3 to be stored.
			feeds.put(h[0], h[3], item("id", 2));
		}
		feeds.put("content-bucket.example", "englishgrammar_topic_list.json",
				item("end", 3, "url", "https://content-bucket.example/topics_1.json"));
		// All three topics start at priority 5; the priority feed gives topic 1 priority 9, and
		// topic 3 keeps 5.
		feeds.put("content-bucket.example", "topics_1.json", item("id", 1, "priority", 5), item("id", 2, "priority", 5),
				item("id", 3, "priority", 5));
		feeds.put("content-bucket.example", "englishgrammar_topics_priority.json",
				item("id", 1, "priority", 9, "exam_pri", 1, "topic_pri", 2, "sub_pri", 3));
		feeds.put("content-bucket.example", "englishgrammar_deleted_topics.json", item("id", 2));
		feeds.put("articles.example", "eng_detail_ca_list.json", item("end", 3, "url", "https://articles.example/a_1.json"));
		feeds.put("articles.example", "a_1.json", item("id", 1, "cat_id", 7), item("id", 2, "cat_id", 7),
				item("id", 3, "cat_id", 8));
		feeds.put("articles.example", "eng_deleted_articles.json", item("id", 2));
		// Article 1's rating entry, r 37 with v 10, is expected to appear as average_rating 37.
		feeds.put("articles.example", "eng_rating.json", item("id", 1, "r", 37, "v", 10));
	}

	private String ids(String table) {
		// group_concat over the ordered subquery gives a comma list such as "1,3".
		return TestSupport.text(db, "SELECT group_concat(server_id) FROM (SELECT server_id FROM " + table + " ORDER BY server_id)");
	}

	private int value(String query) {
		return Integer.parseInt(TestSupport.text(db, query));
	}

	private void tapMain(MainActivity main, int entry) {
		((ListView) main.findViewById(R.id.list)).performItemClick(null, entry, entry);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void questionBankByHand() throws Exception {
		writeFeeds();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tapMain(main, 4);
		assertTrue(Feeds.syncMessage().contains("Dowloaded 3 New Questions"));
		assertEquals("1,3", ids("ssc_gk"));
		assertEquals(2, value("SELECT count(*) FROM Category"));
		// Category 1 keeps questions 1 and 3 once 2 is deleted, so its total is 2.
		assertEquals(2, value("SELECT total_questions FROM Category WHERE server_cat_id = 1"));
		// A second tap with unchanged feeds must report up to date and still leave a single
		// last_sync row of type question.
		tapMain(main, 4);
		assertTrue(Feeds.syncMessage().startsWith("Question Bank is up to date"));
		assertEquals(1, value("SELECT count(*) FROM last_sync WHERE type = 'question'"));
	}

	@Test
	public void flashCardsByHand() throws Exception {
		writeFeeds();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tapMain(main, 5);
		assertTrue(Feeds.syncMessage().contains("Dowloaded 3 New Flash Cards"));
		assertEquals("1,3", ids("cards"));
		assertEquals(2, value("SELECT total_questions FROM cards_category WHERE server_cat_id = 1"));
		tapMain(main, 5);
		assertTrue(Feeds.syncMessage().startsWith("Flash cards are up to date"));
	}

	@Test
	public void detailedCurrentAffairsByHand() throws Exception {
		writeFeeds();
		// Articles 1 and 3 fall under topics 7 and 8. Topic 9 starts at 4 and is expected to end
		// at 0, so totals are recounted rather than added to.
		db.execSQL("INSERT INTO detailed_current_affairs_topics (id, total_articles) VALUES (7, 0), (8, 0), (9, 4)");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tapMain(main, 6);
		assertTrue(Feeds.syncMessage().contains("Dowloaded 3 New Current Affairs"));
		assertEquals("1,3", ids("detailed_current_affairs_questions"));
		assertEquals(37, value("SELECT average_rating FROM detailed_current_affairs_questions WHERE server_id = 1"));
		assertEquals(1, value("SELECT total_articles FROM detailed_current_affairs_topics WHERE id = 7"));
		assertEquals(0, value("SELECT total_articles FROM detailed_current_affairs_topics WHERE id = 9"));
		tapMain(main, 6);
		assertTrue(Feeds.syncMessage().startsWith("Current Affairs are up to date"));
	}

	@Test
	public void theoryFromTheGeneralAwarenessMenu() throws Exception {
		writeFeeds();
		android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), DisplayTopicMode.class)
				.putExtra("type", "General Awareness");
		DisplayTopicMode mode = Robolectric.buildActivity(DisplayTopicMode.class, intent).setup().get();
		// Reports the network as connected before the update item is selected.
		TestSupport.network((ConnectivityManager) mode.getSystemService(Context.CONNECTIVITY_SERVICE), NetworkInfo.State.CONNECTED);
		mode.onOptionsItemSelected(new RoboMenuItem(R.id.update_data));
		ShadowLooper.idleMainLooper();
		assertTrue(Feeds.syncMessage().contains("Dowloaded 3 New Articles"));
		assertEquals("1,3", ids("theory"));
		// Topic 1 takes 9 from the priority feed over the 5 in its chunk, and topic 3 keeps 5.
		assertEquals(9, value("SELECT priority FROM theory WHERE server_id = 1"));
		assertEquals(5, value("SELECT priority FROM theory WHERE server_id = 3"));
	}

	@Test
	public void aFailingFeedIsReportedAndLeavesNoSyncRecord() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no feeds queued, each sync in turn must report failure. The final count checks that
		// none of them wrote a last_sync row.
		for (int i = 0; i < 4; i++) {
			if (i == 0)
				new DownloadQuestions(main);
			else if (i == 1)
				new DownloadCard(main);
			else if (i == 2)
				new DownloadTheory(main);
			else
				new DownloadDetailCA(main);
			ShadowLooper.idleMainLooper();
			assertTrue(Feeds.syncMessage().startsWith("Downloading Failed"));
		}
		assertEquals(0, value("SELECT count(*) FROM last_sync"));
	}

	/** Pushes each of the four syncs in turn; returns the text of the notification each leaves, or null. */
	private String pushAll() {
		Context app = RuntimeEnvironment.getApplication();
		Bundle extras = new Bundle();
		extras.putString("question_id", "100");
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			if (i == 0)
				new DownloadQuestions(extras, app);
			else if (i == 1)
				new DownloadCard(extras, app);
			else if (i == 2)
				new DownloadTheory(extras, app);
			else
				new DownloadDetailCA(extras, app);
			ShadowLooper.idleMainLooper();
			// Question and card syncs are read from notification id 0, theory and detailed current
			// affairs from id 2. A missing notification appends "null", so the result always has
			// four bar-ended parts.
			Notification n = Feeds.notification(i < 2 ? 0 : 2);
			texts.append(n == null ? null : Feeds.text(n)).append('|');
		}
		return texts.toString();
	}

	@Test
	public void pushedSyncsNotifyWhenTheSettingIsOne() throws Exception {
		writeFeeds();
		// The double spaces in the last two texts are part of the expected strings.
		assertEquals("3 New Questions Added|3 New Cards Added|3 New  Detailed Articles Added|"
				+ "3 New  Detailed Current Affairs Added|", pushAll());
		assertEquals("1,3", ids("ssc_gk"));
	}

	@Test
	public void pushedSyncsStayQuietWhenTheSettingIsZero() throws Exception {
		writeFeeds();
		// A value of 0 for each push type silences its notification, while the card and article
		// checks show the data are still stored.
		db.execSQL("INSERT INTO notification (type, value) VALUES ('new_questions', 0), ('new_cards', 0), ('new_theory', 0),"
				+ " ('detail_ca', 0)");
		assertEquals("null|null|null|null|", pushAll());
		assertEquals("1,3", ids("cards"));
		assertEquals("1,3", ids("detailed_current_affairs_questions"));
	}
}
