/*
 * Launches the app's launcher activity, found through the package manager, and checks its
 * seven-entry menu. The first three entries open DisplayTopicMode with a "type" extra, the fourth
 * opens DailyWordsList, and the last three run syncs. Each sync shows a progress dialog and then a
 * result dialog.
 */
package com.dravaza.englishgrammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.dravaza.englishgrammar.helper.ExternalDbOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** The README's start: launches the manifest's launcher activity and prints its screen. */
	@Test
	public void start() throws Exception {
		// Prints the title and each entry, then requires the title "English Grammar" and seven
		// entries.
		MainActivity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.list);
		System.out.println(activity.getSupportActionBar().getTitle());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println("  " + list.getAdapter().getItem(i));
		assertEquals("English Grammar", activity.getSupportActionBar().getTitle());
		assertEquals(7, list.getAdapter().getCount());
	}

	@Test
	public void entriesOpenScreensAndStartUpdates() throws Exception {
		MainActivity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.list);
		String[] types = { "Question Bank", "Flash Cards", "General Awareness" };
		for (int i = 0; i < 3; i++) {
			list.performItemClick(null, i, i);
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(DisplayTopicMode.class.getName(), next.getComponent().getClassName());
			assertEquals(types[i], next.getStringExtra("type"));
		}
		list.performItemClick(null, 3, 3);
		assertEquals(DailyWordsList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Before each click a last_sync row is written for that sync's type, stamped with the
		// current time. Each sync then ends with its up-to-date message.
		String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		String[] syncTypes = { "question", "flash_card", "detailCA" };
		String[] upToDate = { "Question Bank is up to date", "Flash cards are up to date", "Current Affairs are up to date" };
		// AsyncTasks run inline, so one idle of the main looper finishes the sync and dismisses
		// its progress dialog.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (int i = 0; i < 3; i++) {
			new ExternalDbOpenHelper(activity, activity.getString(R.string.database_name)).openDataBase()
					.execSQL("INSERT INTO last_sync (last_sync, type) VALUES (?, ?)", new Object[] { now, syncTypes[i] });
			// Entries 4, 5 and 6 map in order to the question, flash_card and detailCA syncs.
			list.performItemClick(null, 4 + i, 4 + i);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);
			ShadowLooper.idleMainLooper();
			assertTrue(!progress.isShowing());
			TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_sync_message);
			assertTrue(message.getText().toString().startsWith(upToDate[i]));
		}
	}

	private MainActivity launch() {
		// The launcher query is limited to this app's package. Its first match must be
		// MainActivity, which is then built with that same intent.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}
}
