/*
 * Robolectric tests drive the daily-word list screen and the word display screen against a
 * database seeded through TestSupport before each activity is built. One handle from db() is
 * shared by the seeding helper storeSet, the read() lookup and the assertions, so the rows a test
 * writes are the ones the screen loads and the values it checks. The display tests build the
 * activity for a set id. They then move between words with button taps or synthetic touch events,
 * running the content's slide animation to its end before reading the word and its "i / n"
 * counter.
 */
package com.dravaza.englishgrammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** DailyWordsList (its screen part) and DailyWordsDisplay. */
@RunWith(RobolectricTestRunner.class)
public class DailyWordsTest {

	/**
	 * Stays null until the first db() call. JUnit makes a new test instance for each test method,
	 * so each test gets its own handle.
	 */
	private SQLiteDatabase db;

	/**
	 * Opens the daily-word database through TestSupport on the first call and returns that same
	 * handle on every later call.
	 */
	private SQLiteDatabase db() {
		if (db == null)
			db = TestSupport.db(R.string.daily_word_db_name);
		return db;
	}

	/** A stored set with its words w1..wn (word ids 11..). */
	private void storeSet(int serverId, int words) {
		// The set row gets downloaded_questions equal to the word count, with total fixed at 10
		// and none completed. Word i gets word_id 10 + i, so storeSet(5, 3) writes ids 11, 12 and
		// 13 as w1..w3 with "detail 1".."detail 3". The column names deatil and attampted are used
		// as they stand.
		db().execSQL("INSERT INTO current_affairs_list (server_id, language, name, total_questions, downloaded_questions,"
				+ " completed_questions, list_type) VALUES (?, 'eng', ?, 10, ?, 0, 'daily')",
				new Object[] { serverId, "set" + serverId, words });
		for (int i = 1; i <= words; i++)
			db().execSQL("INSERT INTO daily_words (list_server_id, word_id, word, deatil, attampted, list_type)"
					+ " VALUES (?, ?, ?, ?, 0, 'daily')", new Object[] { serverId, 10 + i, "w" + i, "detail " + i });
	}

	/**
	 * Adapter items are HashMaps keyed by column names such as "name" and "quiz_status", which is
	 * why the unchecked cast is needed.
	 */
	@SuppressWarnings("unchecked")
	private String cell(ListView list, int position, String key) {
		return ((HashMap<String, String>) list.getAdapter().getItem(position)).get(key);
	}

	@Test
	public void listShowsStoredSetsNewestFirstAndOpensOne() {
		// Four rows are seeded directly, one of them with list_type 'monthly'; set 5 comes from
		// storeSet. Only four rows are expected, so the monthly set is left out and the rest are
		// ordered by server_id, highest first.
		db().execSQL("INSERT INTO current_affairs_list (server_id, language, name, downloaded_questions, completed_questions,"
				+ " list_type) VALUES (1, 'eng', 'one', 0, 0, 'daily'), (2, 'eng', 'two', 10, 4, 'daily'),"
				+ " (3, 'eng', 'three', 10, 10, 'daily'), (4, 'eng', 'monthly', 10, 0, 'monthly')");
		storeSet(5, 2);
		DailyWordsList words = Robolectric.buildActivity(DailyWordsList.class).setup().get();
		ListView list = (ListView) words.findViewById(R.id.list);
		assertEquals(4, list.getAdapter().getCount());
		String[] names = { "set5", "three", "two", "one" };
		// The status follows the counts. "one" has 0 downloaded and becomes new_list; "two" has 4
		// of 10 completed and becomes incomplete; "three" has 10 of 10 and becomes completed. set5
		// has 2 downloaded with 0 completed and also becomes incomplete.
		String[] status = { "incomplete", "completed", "incomplete", "new_list" };
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], cell(list, i, "name"));
			assertEquals(status[i], cell(list, i, "quiz_status"));
		}
		// AsyncTasks are made to run inline, so the work behind the item click has finished by the
		// time the looper idles and the started intent can be read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		list.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		Intent display = TestSupport.nextStarted(words);
		assertEquals(DailyWordsDisplay.class.getName(), display.getComponent().getClassName());
		// cat_id carries the server id of the clicked top row, which is set 5.
		assertEquals(5, display.getIntExtra("cat_id", 0));
	}

	@Test
	public void listKeepsItsScrollPlace() {
		// Forty rows make the list longer than the screen, so it can be scrolled. Row 5 is put at
		// the top, and it must still be there after a pause and resume.
		for (int i = 1; i <= 40; i++)
			db().execSQL("INSERT INTO current_affairs_list (server_id, language, name, list_type) VALUES (?, 'eng', ?, 'daily')",
					new Object[] { i, "set" + i });
		ActivityController<DailyWordsList> controller = Robolectric.buildActivity(DailyWordsList.class).setup();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) controller.get().findViewById(R.id.list);
		assertEquals(0, list.getFirstVisiblePosition());
		list.setSelectionFromTop(5, 0);
		ShadowLooper.idleMainLooper();
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(5, list.getFirstVisiblePosition());
	}

	@Test
	public void backFromANotificationOpensMainActivity() {
		// The "notification" source is what makes back open MainActivity.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DailyWordsList.class).putExtra("source", "notification");
		DailyWordsList words = Robolectric.buildActivity(DailyWordsList.class, intent).setup().get();
		words.onBackPressed();
		assertEquals(MainActivity.class.getName(), TestSupport.startedClass(words));
	}

	private DailyWordsDisplay display(int catId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DailyWordsDisplay.class).putExtra("cat_id", catId);
		return Robolectric.buildActivity(DailyWordsDisplay.class, intent).setup().get();
	}

	/**
	 * Joins the word text with the counter button's text, e.g. "w2 2 / 3".
	 */
	private String shown(DailyWordsDisplay d) {
		return ((TextView) d.findViewById(R.id.question)).getText() + " " + ((Button) d.findViewById(R.id.current_total)).getText();
	}

	private void tap(DailyWordsDisplay d, int id) {
		d.findViewById(id).performClick();
		// The animation is run to its end for every button except show-answer, so the next read of
		// the word sees the new one.
		if (id != R.id.b_show_ans_button)
			TestSupport.finishAnimation(d.findViewById(R.id.rl_question_content));
	}

	private void touch(DailyWordsDisplay d, long down, long at, int action, float x) {
		// Builds a one-pointer event at y 200 with no meta state. It goes through the activity's
		// dispatchTouchEvent, so the screen's own gesture handling receives it.
		d.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, 200, 0));
	}

	private int read(int wordId) {
		// TestSupport.text returns the column as text, so the attampted flag is parsed back to an
		// int.
		return Integer.parseInt(TestSupport.text(db(), "SELECT attampted FROM daily_words WHERE word_id = " + wordId));
	}

	@Test
	public void displayStepsWrapsAndSwipes() {
		storeSet(5, 3);
		DailyWordsDisplay d = display(5);
		// The trace runs w1, then next to w2, then back twice to w1 and on to w3, which shows back
		// wrapping. Next from 3 / 3 wraps to w1.
		assertEquals("w1 1 / 3", shown(d));
		tap(d, R.id.b_next_button);
		assertEquals("w2 2 / 3", shown(d));
		tap(d, R.id.b_back_button);
		tap(d, R.id.b_back_button);
		assertEquals("w3 3 / 3", shown(d));
		tap(d, R.id.b_next_button);
		assertEquals("w1 1 / 3", shown(d));

		long t = SystemClock.uptimeMillis();
		// A drag from x 300 to 100 moves forward to w2. The reverse drag, from 100 to 300, moves
		// back to w1.
		touch(d, t, t, MotionEvent.ACTION_DOWN, 300);
		touch(d, t, t + 20, MotionEvent.ACTION_MOVE, 200);
		touch(d, t, t + 40, MotionEvent.ACTION_UP, 100);
		TestSupport.finishAnimation(d.findViewById(R.id.rl_question_content));
		assertEquals("w2 2 / 3", shown(d));
		t = SystemClock.uptimeMillis();
		touch(d, t, t, MotionEvent.ACTION_DOWN, 100);
		touch(d, t, t + 20, MotionEvent.ACTION_MOVE, 200);
		touch(d, t, t + 40, MotionEvent.ACTION_UP, 300);
		TestSupport.finishAnimation(d.findViewById(R.id.rl_question_content));
		assertEquals("w1 1 / 3", shown(d));
	}

	@Test
	public void displayMarksReadWordsCountsThemAndStoresTheCount() {
		storeSet(5, 3);
		DailyWordsDisplay d = display(5);
		View detail = d.findViewById(R.id.description);
		assertEquals(View.GONE, detail.getVisibility());
		// Showing the answer makes the description visible and stores attampted = 1 for word 11.
		tap(d, R.id.b_show_ans_button);
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals(1, read(11));

		tap(d, R.id.b_next_button);
		long t = SystemClock.uptimeMillis();
		// Two taps 100 ms apart at the same spot, with no movement between them, mark word 12 read
		// without the show-answer button.
		touch(d, t, t, MotionEvent.ACTION_DOWN, 150);
		touch(d, t, t + 10, MotionEvent.ACTION_UP, 150);
		touch(d, t + 100, t + 100, MotionEvent.ACTION_DOWN, 150);
		touch(d, t + 100, t + 110, MotionEvent.ACTION_UP, 150);
		assertEquals(1, read(12));

		// The counter opens a grid dialog with 2 read (words 11 and 12) and 1 new (word 13).
		// Clicking cell 2 jumps to w3, and no alert has been shown yet.
		d.findViewById(R.id.current_total).performClick();
		Dialog grid = ShadowDialog.getLatestDialog();
		assertEquals("2", ((TextView) grid.findViewById(R.id.tv_attamp_text_value)).getText().toString());
		assertEquals("1", ((TextView) grid.findViewById(R.id.tv_new_text_value)).getText().toString());
		((GridView) grid.findViewById(R.id.grid_view)).performItemClick(null, 2, 2);
		assertEquals("w3 3 / 3", shown(d));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With every word read, next on the last word shows the "Thank You !!" alert instead of
		// wrapping.
		tap(d, R.id.b_show_ans_button);
		tap(d, R.id.b_next_button);
		AlertDialog finish = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(finish.isShowing());
		assertEquals("Thank You !!", shadowOf(finish).getTitle().toString());

		// Back writes the read count, 3, into completed_questions for set 5.
		d.onBackPressed();
		assertEquals("3", TestSupport.text(db(), "SELECT completed_questions FROM current_affairs_list WHERE server_id = 5"));
	}

	@Test
	public void displayOfASetWithoutWordsCloses() {
		// No words are stored for set 99, so the screen finishes at once and shows a toast.
		DailyWordsDisplay d = display(99);
		assertTrue(d.isFinishing());
		assertTrue(ShadowToast.showedToast("No Question Available"));
	}
}
