/*
 * Exercises the daily current affairs, daily quiz and daily words downloads. Each test seeds one
 * of the app's databases and either queues feed files with Feeds.put or packs list details into
 * the push message with Feeds.details. It then runs a download, by constructing it or by tapping
 * DailyWordsList's update button, and idles the main looper. Last it checks the stored rows and
 * the notification on id 2.
 */
package com.dravaza.englishgrammar;

import static com.dravaza.englishgrammar.Feeds.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;

import com.dravaza.content.DownloadDailyCA;
import com.dravaza.content.DownloadDailyQuiz;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** DownloadDailyCA, DownloadDailyQuiz and DailyWordsList's downloads against the feeds' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DailySyncsTest {
	/**
	 * Host under which every current affairs feed file below is put.
	 */
	private static final String CA = "mg-daily-ca.s3.amazonaws.com";
	@Rule
	public Feeds feeds = new Feeds();

	/**
	 * Expects alternating key and value strings, so an even number of arguments.
	 */
	private Bundle extras(String... keyValues) {
		Bundle extras = new Bundle();
		for (int i = 0; i < keyValues.length; i += 2)
			extras.putString(keyValues[i], keyValues[i + 1]);
		return extras;
	}

	private String notified() {
		// Both daily syncs are read from notification id 2, and null means none was posted.
		return Feeds.notification(2) == null ? null : Feeds.text(Feeds.notification(2));
	}

	@Test
	public void dailyCurrentAffairsFromTheFeed() throws Exception {
		SQLiteDatabase db = TestSupport.db(R.string.ca_quiz_db_name);
		// List 1 is already complete locally, with 3 of 3 downloaded and questions 11 to 13
		// stored.
		db.execSQL("INSERT INTO current_affairs_list (server_id, language, list_type, downloaded_questions, url)"
				+ " VALUES (1, 'eng', 'daily', 3, 'https://" + CA + "/list_1.json')");
		db.execSQL("INSERT INTO current_affairs_question (list_server_id, server_id, list_type) VALUES (1, 11, 'daily'),"
				+ " (1, 12, 'daily'), (1, 13, 'daily')");
		// The feed lists three daily lists: list 1 is already known, while lists 2 and 3 are new.
		feeds.put(CA, "eng_list.json", item("id", 1, "lan", "eng", "t_q", 3, "url", "https://" + CA + "/list_1.json"),
				item("id", 2, "lan", "eng", "t_q", 2, "url", "https://" + CA + "/list_2.json"),
				item("id", 3, "lan", "eng", "t_q", 1, "url", "https://" + CA + "/list_3.json"));
		feeds.put(CA, "list_1.json", item("id", 14, "cat_id", 1));
		feeds.put(CA, "list_2.json", item("id", 21, "cat_id", 2), item("id", 22, "cat_id", 2));
		feeds.put(CA, "list_3.json", item("id", 31, "cat_id", 3));
		// Question 22 is marked wrong. It is expected to be left out of storage while list 2's
		// downloaded count still reads 2.
		feeds.put(CA, "eng_wrong_questions.json", item("id", 22));
		feeds.put(CA, "eng_rating.json", item("id", 21, "r", 37, "v", 10));

		new DownloadDailyCA(extras("list_type", "daily", "title", "New quiz", "question_ids", "{}"),
				RuntimeEnvironment.getApplication());
		ShadowLooper.idleMainLooper();
		// Ordered by server id descending, the counts read 1, 2, 3. List 1 keeps its 3, and
		// question 14 in its file is never stored.
		assertEquals("1,2,3", TestSupport.text(db, "SELECT group_concat(downloaded_questions) FROM (SELECT downloaded_questions"
				+ " FROM current_affairs_list ORDER BY server_id DESC)"));
		// New daily lists are expected to be named as a date in "MMM dd, yyyy" form; the monthly
		// list below uses "MMMM, yyyy".
		assertEquals("Jun 01, 2015", TestSupport.text(db, "SELECT name FROM current_affairs_list WHERE server_id = 2"));
		assertEquals("11,12,13,21,31", TestSupport.text(db, "SELECT group_concat(server_id) FROM (SELECT server_id"
				+ " FROM current_affairs_question ORDER BY server_id)"));
		assertEquals("37", TestSupport.text(db, "SELECT average_rating FROM current_affairs_question WHERE server_id = 21"));
		// The push title becomes the notification text.
		assertEquals("New quiz", notified());
	}

	@Test
	public void monthlyListsComeFromTheMessageWhenMoreThanFiveAreStored() throws Exception {
		SQLiteDatabase db = TestSupport.db(R.string.ca_quiz_db_name);
		// Six stored monthly lists, one question each, set up the case of more than five.
		for (int i = 1; i <= 6; i++)
			db.execSQL("INSERT INTO current_affairs_list (server_id, language, list_type, downloaded_questions) VALUES (?, 'eng',"
					+ " 'monthly', 1)", new Object[] { i });
		for (int i = 1; i <= 6; i++)
			db.execSQL("INSERT INTO current_affairs_question (list_server_id, server_id, list_type) VALUES (?, ?, 'monthly')",
					new Object[] { i, 100 + i });
		// The daily_ca setting lives in the main database, not the quiz one; its 0 is why no
		// notification is expected.
		TestSupport.db(R.string.database_name).execSQL("INSERT INTO notification (type, value) VALUES ('daily_ca', 0)");
		feeds.put(CA, "list_7.json", item("id", 71, "month_cat_id", 7));
		// For this monthly push the list details come in the message's question_ids rather than a
		// list feed, so only list_7.json is put on the host.
		String message = Feeds.details(item("id", 7, "lan", "eng", "t_q", 1, "url", "https://" + CA + "/list_7.json"));
		new DownloadDailyCA(extras("list_type", "monthly", "title", "Monthly", "question_ids", message),
				RuntimeEnvironment.getApplication());
		ShadowLooper.idleMainLooper();
		assertEquals("June, 2015", TestSupport.text(db, "SELECT name FROM current_affairs_list WHERE server_id = 7"));
		// Question 71 carries month_cat_id 7 and is expected under list 7.
		assertEquals("7", TestSupport.text(db, "SELECT list_server_id FROM current_affairs_question WHERE server_id = 71"));
		assertEquals("1", TestSupport.text(db, "SELECT downloaded_questions FROM current_affairs_list WHERE server_id = 7"));
		assertNull(notified());
	}

	/** Questions 5 and 6 in the main database's ssc_gk, where the daily quiz copies them from. */
	private void questionBank() {
		TestSupport.db(R.string.database_name).execSQL("INSERT INTO ssc_gk (server_id, question, option_a, option_b, option_c,"
				+ " option_d, ans, description) VALUES (5, 'q5', 'a', 'b', 'c', 'd', 'a', 'e'), (6, 'q6', 'a', 'b', 'c', 'd', 'b', 'e')");
	}

	@Test
	public void dailyQuizCopiesItsQuestionsFromTheQuestionBank() throws Exception {
		questionBank();
		// Of ids 5, 6 and 99, only 5 and 6 exist in the question bank. total_questions is
		// therefore expected to be 2 rather than the message's 3.
		String lists = Feeds.details(item("id", 1, "quiz_name", "Quiz one", "total_questions", 3, "q_ids", "5,6,99"));
		Context app = RuntimeEnvironment.getApplication();
		new DownloadDailyQuiz(extras("list_type", "daily", "title", "Quiz time", "url", lists), app);
		ShadowLooper.idleMainLooper();
		SQLiteDatabase db = TestSupport.db(R.string.online_quiz_db_name);
		assertEquals("Quiz one 2 2", TestSupport.text(db, "SELECT name || ' ' || total_questions || ' ' || downloaded_questions"
				+ " FROM current_affairs_list WHERE server_id = 1"));
		// Read in local_id order, the copies are expected as q6 then q5.
		assertEquals("q6,q5", TestSupport.text(db, "SELECT group_concat(question) FROM (SELECT question FROM current_affairs_question"
				+ " WHERE list_server_id = 1 ORDER BY local_id)"));
		assertEquals("Quiz time", notified());
	}

	@Test
	public void aPushedQuizFillsOnlyItsOwnListType() throws Exception {
		questionBank();
		SQLiteDatabase db = TestSupport.db(R.string.online_quiz_db_name);
		// A daily list with server id 5 already exists. The weekly push with the same id must add
		// its own row and leave the daily one at 9/9.
		db.execSQL("INSERT INTO current_affairs_list (server_id, language, list_type, total_questions, downloaded_questions)"
				+ " VALUES (5, 'eng', 'daily', 9, 9)");
		String lists = Feeds.details(item("id", 5, "quiz_name", "Week", "total_questions", 2, "q_ids", "5,6"));
		new DownloadDailyQuiz(extras("list_type", "weekly", "title", "Weekly", "url", lists), RuntimeEnvironment.getApplication());
		ShadowLooper.idleMainLooper();
		assertEquals("daily 9/9,weekly 2/2", TestSupport.text(db, "SELECT group_concat(list_type || ' ' || total_questions || '/'"
				+ " || downloaded_questions) FROM (SELECT * FROM current_affairs_list WHERE server_id = 5 ORDER BY list_type)"));
	}

	@SuppressWarnings("unchecked")
	private String name(ListView list, int position) {
		// Adapter items are the row maps, and "name" holds the displayed set name.
		return ((HashMap<String, String>) list.getAdapter().getItem(position)).get("name");
	}

	@Test
	public void dailyWordsUpdateAddsNewerSetsAndATapFetchesTheirWords() throws Exception {
		SQLiteDatabase db = TestSupport.db(R.string.daily_word_db_name);
		// Set 2 is already stored, so of the feed's three sets only set 3 is expected to be added,
		// giving two rows.
		db.execSQL("INSERT INTO current_affairs_list (server_id, language, name, list_type) VALUES (2, 'eng', 'set2', 'daily')");
		feeds.put("wordfeed.example", "daily_word_list.json",
				item("id", 1, "url", "https://wordfeed.example/words_1.json"),
				item("id", 2, "url", "https://wordfeed.example/words_2.json"),
				item("id", 3, "date", "2015-06-03", "url", "https://wordfeed.example/words_3.json"));
		feeds.put("wordfeed.example", "words_3.json", item("word_id", 31), item("word_id", 32));
		DailyWordsList words = Robolectric.buildActivity(DailyWordsList.class).setup().get();
		words.findViewById(R.id.ib_update_affairs_list).performClick();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) words.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// The newest set comes first, named from its date 2015-06-03 as "Jun 03, 2015".
		assertEquals("Jun 03, 2015", name(list, 0));

		// Tapping set 3 is expected to fetch words_3.json, store its two words and open
		// DailyWordsDisplay with cat_id 3.
		list.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		Intent display = TestSupport.nextStarted(words);
		assertEquals(DailyWordsDisplay.class.getName(), display.getComponent().getClassName());
		assertEquals(3, display.getIntExtra("cat_id", 0));
		assertEquals("2", TestSupport.text(db, "SELECT downloaded_questions FROM current_affairs_list WHERE server_id = 3"));
		assertEquals("2", TestSupport.text(db, "SELECT count(*) FROM daily_words WHERE list_server_id = 3"));

		// Set 2 was stored without a url, so its tap starts no activity and shows the error toast.
		list.performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		assertNull(TestSupport.nextStarted(words));
		assertEquals("Something went wrong !!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dailyWordsFromANotificationTakeTheMessagesSets() throws Exception {
		String sets = Feeds.details(item("id", 4, "url", "https://wordfeed.example/words_4.json"));
		// With source set to notification, the update is expected to take its sets from the
		// question_ids extra, as the stored url of set 4 confirms.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DailyWordsList.class).putExtra("source", "notification")
				.putExtra("question_ids", sets);
		DailyWordsList words = Robolectric.buildActivity(DailyWordsList.class, intent).setup().get();
		words.findViewById(R.id.ib_update_affairs_list).performClick();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) words.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("https://wordfeed.example/words_4.json", TestSupport.text(TestSupport.db(R.string.daily_word_db_name),
				"SELECT url FROM current_affairs_list WHERE server_id = 4"));
	}
}
