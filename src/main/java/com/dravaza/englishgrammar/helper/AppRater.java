/*
 * Tracks launches in the default shared preferences. Each app_launched call adds one to
 * launch_count, stamps date_firstlaunch on the first call, and shows the rate dialog once both
 * thresholds are met. The cancel button only closes the dialog, so the prompt comes back on every
 * later qualifying launch. The go-to button sets dontshowagain, which also makes app_launched stop
 * counting.
 */
package com.dravaza.englishgrammar.helper;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dravaza.englishgrammar.R;

/**
 * Counts launches and, once the app has been launched often enough over enough days, offers the
 * rate dialog. Its go-to button stores the same is_app_rated and dontshowagain preferences as the
 * topic lists' rate dialog; dontshowagain stops it for good.
 */
public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 7;

	public static void app_launched(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("dontshowagain", false))
			return;

		SharedPreferences.Editor editor = prefs.edit();
		// The new count is committed before the check, so the seventh launch is the first one that
		// can prompt.
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		long date_firstlaunch = prefs.getLong("date_firstlaunch", 0);
		// A stored 0 means no first launch was recorded yet, so only the first call writes the
		// time.
		if (date_firstlaunch == 0) {
			date_firstlaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstlaunch);
		}
		editor.commit();

		// The L suffix keeps the product in long arithmetic: 3 days is 259,200,000 ms. Example:
		// with a first launch at T, a seventh launch at T + 2 days shows nothing, and an eighth at
		// T + 3 days shows the dialog.
		if (launch_count >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= date_firstlaunch + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L)
			showRateDialog(context, prefs);
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_rate_this_app);
		dialog.setTitle("Rate " + context.getResources().getString(R.string.app_name));
		TextView go_to_button = (TextView) dialog.findViewById(R.id.b_go_to_button);
		TextView cancel_button = (TextView) dialog.findViewById(R.id.b_cancel_button);
		dialog.show();
		cancel_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		go_to_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				prefs.edit().putInt("is_app_rated", 1).putBoolean("dontshowagain", true).commit();
				String id = context.getPackageName();
				// The market: scheme needs a store app to handle it; when none is found,
				// ActivityNotFoundException is caught and the web page of the same listing is
				// opened instead.
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
				} catch (ActivityNotFoundException e) {
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=" + id)));
				}
			}
		});
	}
}
