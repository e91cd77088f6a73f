/*
 * Sends intents with the push receive action through sendBroadcast and idles the main looper so
 * the receiver handles each one. The Feeds rule serves feed files written to its folder and runs
 * AsyncTasks inline, so every sync a message starts has finished by the time push() returns. The
 * tests check the rows those syncs and the news handler write to the app's databases, and the
 * notifications they post.
 */
package com.dravaza.englishgrammar;

import static com.dravaza.englishgrammar.Feeds.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The push receiver and DownloadNews: messages sent as Android delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
	/**
	 * JUnit runs the rule around each test, so feed files and the served folder do not carry over
	 * between tests.
	 */
	@Rule
	public Feeds feeds = new Feeds();

	/**
	 * Arguments come in key, value pairs that become string extras.
	 */
	private void push(String... keyValues) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < keyValues.length; i += 2)
			message.putExtra(keyValues[i], keyValues[i + 1]);
		RuntimeEnvironment.getApplication().sendBroadcast(message);
		ShadowLooper.idleMainLooper();
	}

	private Intent opens(Notification notification) {
		// Reads the intent saved inside the notification's PendingIntent.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void eachKindOfMessageReachesItsSync() throws Exception {
		// The daily CA list feed holds one item with id 8.
		feeds.put("mg-daily-ca.s3.amazonaws.com", "eng_list.json", item("id", 8, "lan", "eng", "t_q", 0));
		// Empty feeds for the four content syncs, so each runs through and keeps its sync record.
		for (String[] feed : new String[][] { { "question-bank.example", "englishgrammar_category.json",
				"englishgrammar_question_list.json", "englishgrammar_wrong_questions.json" }, { "content-store.example",
						"englishgrammar_card_category.json", "englishgrammar_flash_card_list.json", "englishgrammar_wrong_cards.json" },
				{ "content-bucket.example", "englishgrammar_topic_list.json", "englishgrammar_topics_priority.json",
						"englishgrammar_deleted_topics.json" },
				{ "articles.example", "eng_detail_ca_list.json", "eng_deleted_articles.json", "eng_rating.json" } })
			for (int i = 1; i < feed.length; i++)
				feeds.put(feed[0], feed[i]);
		// Each of these four types starts one content sync. The last_sync rows appear in the order
		// question, flash_card, theory, detailCA.
		for (String type : new String[] { "new_questions", "new_cards", "new_theory", "detail_ca" })
			push("type", type, "question_id", "5");
		push("type", "news", "news_id", "3", "title", "Big news", "url", "u", "article", "a", "date", "2015-06-01",
				"is_browser", "0", "news_type", "exam", "expiry", "2015-07-01", "no_expiry", "0");
		// daily_ca fills the CA quiz database from the list feed, giving server_id 8. daily_quiz
		// carries its feed JSON in the url extra, giving server_id 9 in the online-quiz database.
		push("type", "daily_ca", "list_type", "daily", "title", "Daily quiz", "question_ids", "{}");
		push("type", "daily_quiz", "list_type", "daily", "title", "Online quiz",
				"url", Feeds.details(item("id", 9, "total_questions", 0, "q_ids", "0")));

		SQLiteDatabase main = TestSupport.db(R.string.database_name);
		assertEquals("question,flash_card,theory,detailCA",
				TestSupport.text(main, "SELECT group_concat(type) FROM (SELECT type FROM last_sync ORDER BY id)"));
		assertEquals("3", TestSupport.text(main, "SELECT server_id FROM imp_news"));
		assertEquals("8", TestSupport.text(TestSupport.db(R.string.ca_quiz_db_name), "SELECT server_id FROM current_affairs_list"));
		assertEquals("9", TestSupport.text(TestSupport.db(R.string.online_quiz_db_name), "SELECT server_id FROM current_affairs_list"));
	}

	@Test
	public void anyOtherMessageIsANotificationThatOpensTheSplash() {
		// A type with no handler of its own posts notification 1, which opens the splash with the
		// type and url.
		push("type", "imp_link", "title", "Read this", "url", "https://articles.example/read.html");
		Notification notification = Feeds.notification(1);
		assertEquals("Read this", Feeds.text(notification));
		Intent splash = opens(notification);
		assertEquals(ExamGkSplashOther.class.getName(), splash.getComponent().getClassName());
		assertEquals("imp_link", splash.getStringExtra("type"));
		assertEquals("https://articles.example/read.html", splash.getStringExtra("url"));
	}

	private void pushNews(String newsId) {
		push("type", "news", "news_id", newsId, "title", "Exam dates out", "url", "https://articles.example/n.html",
				"article", "Dates", "date", "2015-06-01", "is_browser", "1", "news_type", "exam", "expiry", "2015-07-01",
				"no_expiry", "0");
	}

	@Test
	public void newsIsStoredAndNotifiedPerTheSetting() {
		pushNews("3");
		SQLiteDatabase main = TestSupport.db(R.string.database_name);
		// The stored row has is_notification 1 and language eng, and the date 2015-06-01 is stored
		// as "Jun 01, 2015". Notification 0 opens AnnouncementList with list_type exam.
		assertEquals("1|Exam dates out|https://articles.example/n.html|eng|Jun 01, 2015|Dates|1|exam|2015-07-01|0|3",
				TestSupport.text(main, "SELECT is_notification || '|' || news_title || '|' || news_link || '|' || language || '|' || date"
						+ " || '|' || article || '|' || is_browser || '|' || news_type || '|' || expiry || '|' || no_expiry"
						+ " || '|' || server_id FROM imp_news"));
		Notification notification = Feeds.notification(0);
		assertEquals("Exam dates out", Feeds.text(notification));
		assertEquals(AnnouncementList.class.getName(), opens(notification).getComponent().getClassName());
		assertEquals("exam", opens(notification).getStringExtra("list_type"));

		((android.app.NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancelAll();
		// With the news notification setting at 0, the second news item is still stored but posts
		// no notification.
		main.execSQL("INSERT INTO notification (type, value) VALUES ('news', 0)");
		pushNews("4");
		assertEquals("2", TestSupport.text(main, "SELECT count(*) FROM imp_news"));
		assertNull(Feeds.notification(0));
	}

	@Test
	public void newsWithoutANumericIdStoresNothing() {
		// A non-numeric news_id leaves imp_news empty.
		pushNews("x");
		assertEquals("0", TestSupport.text(TestSupport.db(R.string.database_name), "SELECT count(*) FROM imp_news"));
	}
}
