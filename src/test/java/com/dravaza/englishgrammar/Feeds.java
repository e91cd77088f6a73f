package com.dravaza.englishgrammar;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import feedserver.FeedServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A test rule: serves a fresh folder through the feeds' stand-in and runs AsyncTasks inline; writes
 * feed files there and reads what the syncs show.
 */
public class Feeds extends TemporaryFolder {
	private static final String[] TEXT = { "question", "option_a", "option_b", "option_c", "option_d", "ans", "description",
			"tag", "exam_name", "langauge", "language", "lan", "topic", "subtopic", "source", "add_date", "written_by",
			"heading", "article", "word", "detail", "quiz_name", "url" };

	@Override
	protected void before() throws Throwable {
		super.before();
		FeedServer.serve(getRoot());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Override
	protected void after() {
		FeedServer.stop();
		super.after();
	}

	/** One feed item: every field a feed carries, as text, with the given keys and values over them. */
	public static JSONObject item(Object... keyValues) throws JSONException {
		JSONObject item = new JSONObject();
		for (String key : TEXT)
			item.put(key, key + "_text");
		item.put("date", "2015-06-01");
		for (int i = 0; i < keyValues.length; i += 2)
			item.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
		return item;
	}

	public static String details(JSONObject... items) throws JSONException {
		return new JSONObject().put("details", new JSONArray(java.util.Arrays.asList(items))).toString();
	}

	/** Writes a feed file that the stand-in serves as https://host/name. */
	public void put(String host, String name, JSONObject... items) throws IOException, JSONException {
		File file = new File(getRoot(), host + "/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), details(items).getBytes(StandardCharsets.UTF_8));
	}

	/** The text of the sync's result dialog. */
	public static String syncMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_sync_message)).getText().toString();
	}

	public static List<Notification> notifications() {
		return Shadows.shadowOf(manager()).getAllNotifications();
	}

	public static Notification notification(int id) {
		return Shadows.shadowOf(manager()).getNotification(id);
	}

	private static NotificationManager manager() {
		Context app = RuntimeEnvironment.getApplication();
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
