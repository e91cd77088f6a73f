/*
 * Tests the topic-mode screen for each value of the "type" extra it is opened with. Question Bank
 * and Flash Cards list subjects from two different tables, while General Awareness lists theory
 * subjects with their topics beneath them. Each kind of row opens a different screen. open()
 * builds the activity with that extra, row() reads an adapter item's "category" value, and menu()
 * fills a RoboMenu through onCreateOptionsMenu so the visibility of menu items can be checked
 * without showing anything.
 */
package com.dravaza.englishgrammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DisplayTopicModeTest {

	private DisplayTopicMode open(String type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayTopicMode.class).putExtra("type", type);
		return Robolectric.buildActivity(DisplayTopicMode.class, intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	private String row(DisplayTopicMode mode, int position) {
		ListView list = (ListView) mode.findViewById(R.id.list);
		return ((HashMap<String, String>) list.getAdapter().getItem(position)).get("category");
	}

	/**
	 * Nothing is shown on screen; the menu only records which items are visible.
	 */
	private RoboMenu menu(DisplayTopicMode mode) {
		RoboMenu menu = new RoboMenu(mode);
		mode.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void questionBankAndFlashCardsListSubjectsAndOpenTheirTopicLists() {
		SQLiteDatabase db = TestSupport.db(R.string.database_name);
		// Grammar has one Category row and Vocabulary has two. Vocabulary is expected first and
		// Grammar second.
		db.execSQL("INSERT INTO Category (category_name, subject) VALUES ('a', 'Grammar'), ('b', 'Vocabulary'), ('c', 'Vocabulary')");
		// Flash Cards reads its subjects from cards_category, so the Idioms row appears only in
		// that mode.
		db.execSQL("INSERT INTO cards_category (category_name, subject) VALUES ('a', 'Idioms')");
		DisplayTopicMode bank = open("Question Bank");
		assertEquals("Vocabulary", row(bank, 0));
		assertEquals("Grammar", row(bank, 1));
		((ListView) bank.findViewById(R.id.list)).performItemClick(null, 1, 1);
		Intent topics = TestSupport.nextStarted(bank);
		assertEquals(DisplayTopicList.class.getName(), topics.getComponent().getClassName());
		assertEquals("Grammar", topics.getStringExtra("subject"));
		assertFalse(menu(bank).findItem(R.id.update_data).isVisible());

		DisplayTopicMode cards = open("Flash Cards");
		assertEquals("Idioms", row(cards, 0));
		((ListView) cards.findViewById(R.id.list)).performItemClick(null, 0, 0);
		assertEquals(CardsTopicList.class.getName(), TestSupport.startedClass(cards));
	}

	@Test
	public void generalAwarenessListsSubjectsWithTheirTopics() {
		SQLiteDatabase db = TestSupport.db(R.string.database_name);
		// Rows 2 and 3 share the topic Articles. The expected rows put each subject ahead of its
		// topics, and Articles is followed straight away by Words.
		db.execSQL("INSERT INTO theory (server_id, topic, subject, priority, exam_pri) VALUES "
				+ "(1, 'Tenses', 'Grammar', 1, 1), (2, 'Articles', 'Grammar', 2, 1), (3, 'Articles', 'Grammar', 2, 1),"
				+ "(4, 'Synonyms', 'Words', 1, 2)");
		DisplayTopicMode ga = open("General Awareness");
		String[] rows = { "Grammar", "Tenses", "Articles", "Words", "Synonyms" };
		for (int i = 0; i < rows.length; i++)
			assertEquals(rows[i], row(ga, i));
		ListView list = (ListView) ga.findViewById(R.id.list);
		// Clicking the subject row Grammar starts nothing. Tenses, which has one theory row, opens
		// ReadGeneralAwareness with server_id 1 and offeset 0. Articles opens
		// GeneralAwarenessArticleList with a cat_id of at least 2.
		list.performItemClick(null, 0, 0);
		assertNull(TestSupport.nextStarted(ga));
		list.performItemClick(null, 1, 1);
		Intent read = TestSupport.nextStarted(ga);
		assertEquals(ReadGeneralAwareness.class.getName(), read.getComponent().getClassName());
		assertEquals("Tenses", read.getStringExtra("subject"));
		assertEquals(1, read.getIntExtra("server_id", 0));
		assertEquals(0, read.getIntExtra("offeset", -1));
		list.performItemClick(null, 2, 2);
		Intent articles = TestSupport.nextStarted(ga);
		assertEquals(GeneralAwarenessArticleList.class.getName(), articles.getComponent().getClassName());
		assertTrue(articles.getIntExtra("cat_id", 0) >= 2);
	}

	@Test
	public void updateRunsTheTheorySyncOrToastsWithoutNetwork() {
		// A theory last_sync row stamped with the current time is stored before the screen opens.
		TestSupport.db(R.string.database_name).execSQL("INSERT INTO last_sync (last_sync, type) VALUES (?, 'theory')",
				new Object[] { TestSupport.now() });
		DisplayTopicMode ga = open("General Awareness");
		ConnectivityManager cm = (ConnectivityManager) ga.getSystemService(Context.CONNECTIVITY_SERVICE);
		TestSupport.network(cm, NetworkInfo.State.CONNECTED);
		RoboMenu menu = menu(ga);
		// In this mode the update item is visible and add_website is hidden. With a connected
		// network, update shows a ProgressDialog; with a disconnected one, it shows the internet
		// toast.
		assertTrue(menu.findItem(R.id.update_data).isVisible());
		assertFalse(menu.findItem(R.id.add_website).isVisible());
		ga.onOptionsItemSelected(new RoboMenuItem(R.id.update_data));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		TestSupport.network(cm, NetworkInfo.State.DISCONNECTED);
		ga.onOptionsItemSelected(new RoboMenuItem(R.id.update_data));
		assertEquals("You need to have a working internet !!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backDestroysTheScreen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayTopicMode.class).putExtra("type", "Question Bank");
		// TestSupport.back presses back and returns the lifecycle callbacks it saw;
		// onActivityDestroyed must be among them.
		assertTrue(TestSupport.back(Robolectric.buildActivity(DisplayTopicMode.class, intent).setup()).contains("onActivityDestroyed"));
	}
}
