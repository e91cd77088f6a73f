/*
 * Tests that the splash screen, after a delay, starts a screen chosen by its "type" extra. Nothing
 * is started at 1000 ms, and something has started by 1600 ms. For the four known types the url,
 * the title (passed on as "name") and source "notification" are forwarded. Any other type opens
 * MainActivity, and imp_link opens its url with ACTION_VIEW. A back press during the wait cancels
 * the start.
 */
package com.dravaza.englishgrammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExamGkSplashOtherTest {

	private ExamGkSplashOther open(String type) {
		// Supplies every extra the splash reads, with a language of "eng" and an empty
		// question_ids object.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamGkSplashOther.class)
				.putExtra("type", type).putExtra("url", "https://articles.example/a.html")
				.putExtra("title", "Title").putExtra("language", "eng").putExtra("question_ids", "{}");
		return Robolectric.buildActivity(ExamGkSplashOther.class, intent).setup().get();
	}

	@Test
	public void opensTheScreenOfEachTypeAfterTheTimer() {
		String[][] cases = { { "news", AnnouncementList.class.getName() },
				{ "current_affair", DailyCurrentAffairsList.class.getName() },
				{ "online_quiz", DailyQuizList.class.getName() },
				{ "new_questions", FetchOnlineData.class.getName() },
				{ "something_else", MainActivity.class.getName() } };
		for (String[] c : cases) {
			ExamGkSplashOther splash = open(c[0]);
			// Idling 1000 ms and then 600 ms more places the delay somewhere between 1000 and 1600
			// ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			assertNull(TestSupport.nextStarted(splash));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			Intent next = TestSupport.nextStarted(splash);
			assertEquals(c[1], next.getComponent().getClassName());
			if (!c[0].equals("something_else")) {
				assertEquals(c[0], next.getStringExtra("type"));
				assertEquals("https://articles.example/a.html", next.getStringExtra("url"));
				assertEquals("Title", next.getStringExtra("name"));
				assertEquals("notification", next.getStringExtra("source"));
			}
		}
		ExamGkSplashOther splash = open("imp_link");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		Intent view = TestSupport.nextStarted(splash);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://articles.example/a.html", view.getDataString());
	}

	@Test
	public void backBeforeTheTimerStartsNothing() {
		ExamGkSplashOther splash = open("news");
		splash.onBackPressed();
		// Even 2000 ms after back, no screen has been started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(TestSupport.nextStarted(splash));
	}
}
