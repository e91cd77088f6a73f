/*
 * Checks the shared list rules of CardsTopicList and DisplayTopicList by writing rows into the app
 * database, starting each activity under Robolectric and reading its list, started intents,
 * dialogs and toasts. checkListAndLock asserts, in order, the rows shown, an unlocked topic
 * opening, the rating dialog on a locked one, and the unlock that rating brings.
 */
package com.dravaza.englishgrammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** CardsTopicList and DisplayTopicList: the same list rules over two tables. */
@RunWith(RobolectricTestRunner.class)
public class TopicListsTest {

	/** Twelve rows of 10..120 questions, a zero-question row and a row of another language or subject. */
	private void fill(String table, String column, String value, String other) {
		SQLiteDatabase db = TestSupport.db(R.string.database_name);
		// Row i gets server_cat_id 100+i and 10*i questions; only topic3 has solved questions, 7
		// of its 30.
		for (int i = 1; i <= 12; i++)
			db.execSQL("INSERT INTO " + table + " (category_name, server_cat_id, total_questions, solved_questions, " + column
					+ ") VALUES (?, ?, ?, ?, ?)", new Object[] { "topic" + i, 100 + i, 10 * i, i == 3 ? 7 : 0, value });
		// Both rows must stay out of the list, which is why twelve items are expected.
		db.execSQL("INSERT INTO " + table + " (category_name, server_cat_id, total_questions, " + column
				+ ") VALUES ('empty', 200, 0, ?), ('elsewhere', 201, 500, ?)", new Object[] { value, other });
	}

	@SuppressWarnings("unchecked")
	private void checkListAndLock(Activity activity, Class<?> opens) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(12, list.getAdapter().getCount());
		HashMap<String, String> first = (HashMap<String, String>) list.getAdapter().getItem(0);
		assertEquals("topic12", first.get("category"));
		// The list runs from topic12 down, so index 9 is topic3, and 7 solved of 30 shows as 23.
		HashMap<String, String> third = (HashMap<String, String>) list.getAdapter().getItem(9);
		assertEquals("topic3", third.get("category"));
		assertEquals("23", third.get("complete"));

		list.performItemClick(null, 9, 9);
		Intent open = TestSupport.nextStarted(activity);
		assertEquals(opens.getName(), open.getComponent().getClassName());
		assertEquals("topic3", open.getStringExtra("topic"));
		assertEquals(103, open.getIntExtra("server_cat_id", 0));

		// Index 10, the eleventh item, must start nothing and show the rating dialog instead.
		list.performItemClick(null, 10, 10);
		assertNull(TestSupport.nextStarted(activity));
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		rate.findViewById(R.id.b_go_to_button).performClick();
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("is_app_rated", 0));
		// The go button stores is_app_rated as 1 in default preferences and starts the store
		// intent.
		assertEquals("market://details?id=com.dravaza.englishgrammar", TestSupport.nextStarted(activity).getDataString());

		// The same click now opens topic2, so the stored rating lifts the lock.
		list.performItemClick(null, 10, 10);
		assertEquals("topic2", TestSupport.nextStarted(activity).getStringExtra("topic"));
	}

	@Test
	public void cardsTopicListShowsTheLanguagesCategoriesAndLocksAfterTen() {
		fill("cards_category", "language", "eng", "hin");
		checkListAndLock(Robolectric.buildActivity(CardsTopicList.class).setup().get(), CardsQuestion.class);
	}

	@Test
	public void displayTopicListShowsTheSubjectsCategoriesAndLocksAfterTen() {
		fill("Category", "subject", "Grammar", "Vocabulary");
		// Grammar is the subject given to the twelve rows; Vocabulary went only to the excluded
		// row.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayTopicList.class).putExtra("subject", "Grammar");
		checkListAndLock(Robolectric.buildActivity(DisplayTopicList.class, intent).setup().get(),
				DisplayQuestionQuestionsTab.class);
	}

	@Test
	public void displayTopicListBackDestroysTheScreen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayTopicList.class).putExtra("subject", "Grammar");
		// The screen must report onActivityDestroyed after back is pressed and it is paused,
		// stopped and destroyed.
		assertTrue(TestSupport.back(Robolectric.buildActivity(DisplayTopicList.class, intent).setup()).contains("onActivityDestroyed"));
	}

	@Test
	public void noRowsToasts() {
		Robolectric.buildActivity(CardsTopicList.class).setup();
		assertEquals("No Question Available. Please select another category", ShadowToast.getTextOfLatestToast());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayTopicList.class).putExtra("subject", "None");
		// Cleared so the next assertion reads DisplayTopicList's toast, not the one CardsTopicList
		// raised.
		ShadowToast.reset();
		Robolectric.buildActivity(DisplayTopicList.class, intent).setup();
		assertEquals("No Question Available. Please select another category", ShadowToast.getTextOfLatestToast());
	}
}
