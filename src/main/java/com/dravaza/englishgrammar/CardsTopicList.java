/*
 * Lists the flash-card categories for the configured language from a local SQLite database, shows
 * each one's solved percentage, and opens the card screen for the category the user picks.
 * onCreate does the work in order: it records a screen view, attaches a banner ad that stays
 * hidden until it loads, opens the database, turns matching rows into maps for the list adapter,
 * and wires up item clicks. A click past the tenth row checks a shared preference flag, and the
 * rate dialog sets that flag to 1 before sending the user to the store listing. The database
 * opened in onCreate stays open until onDestroy closes it.
 */
package com.dravaza.englishgrammar;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dravaza.englishgrammar.helper.CustomTopicListViewAdapter;
import com.dravaza.englishgrammar.helper.ExternalDbOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class CardsTopicList extends ActionBarActivity {
	private SQLiteDatabase database;
	private ListView listView;
	/**
	 * One map per category that has at least one question, in query order. Click positions index
	 * straight into this list, so the adapter must be given this same instance.
	 */
	ArrayList<HashMap<String, String>> topic_data = new ArrayList<HashMap<String, String>>();
	HashMap<String, String> map = null;
	String topic;
	/**
	 * Only the click handler writes this field. The local of the same name inside the cursor loop
	 * hides it.
	 */
	int server_cat_id;
	CustomTopicListViewAdapter list_adapter;
	LinearLayout layout;
	RelativeLayout rl_questions, rl_discussion;
	TableLayout tl_navigation;
	private AdView adView;
	SharedPreferences sharepreference;
	Context context;
	String language = "";
	Boolean admob_bannerloded = false;

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_topic_list);
		this.context = this;
		sharepreference = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Get tracker.
		Tracker t = ((GoogleAnalyticsApp) this.getApplication())
				.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName(getResources().getString(R.string.app_name)
				+ " Flash Card Topic List");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

		/* adView */
		// Create the adView
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getResources().getString(R.string.AD_UNIT_ID));

		layout = (LinearLayout) findViewById(R.id.ll);

		// Add the adView to it
		layout.addView(adView);

		// Hidden until onAdLoaded shows it, so a slow or failed ad leaves no empty strip.
		layout.setVisibility(View.GONE);

		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder()
.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("AE757CC62D85F0227C81B69352CA6486").build();

		adView.loadAd(adRequest);

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				layout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				layout.setVisibility(View.GONE);
				super.onAdFailedToLoad(errorCode);
			}
		});

		/* adView end */

		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this,
				getResources().getString(R.string.database_name));
		// Held in a field for the activity's lifetime and closed in onDestroy.
		database = dbOpenHelper.openDataBase();

		getSupportActionBar().setTitle("Flash Cards");

		language = getResources().getString(R.string.language_code);

		// The language code from resources is placed into the SQL text. Sorting by total_questions
		// DESC puts the largest categories in the first ten rows, which are the free ones.
		String query1 = "SELECT category_name, total_questions, solved_questions , last_attampt,server_cat_id FROM cards_category where ( language = '"
				+ language + "') ORDER BY total_questions DESC";
		Cursor friendCursor1 = database.rawQuery(query1, null);
		// On an empty result moveToFirst leaves the cursor after the last row, so the else branch
		// shows the toast and the list stays empty.
		friendCursor1.moveToFirst();
		if (!friendCursor1.isAfterLast())

		{
			do {

				// Skips categories with zero questions, which also keeps the percent division from
				// dividing by zero. If every row is skipped, no toast appears and the list is
				// simply empty.
				if (friendCursor1.getInt(1) > 0) {
					String category = friendCursor1.getString(0);
					int total_qestion = friendCursor1.getInt(1);
					int solved = friendCursor1.getInt(2);
					String last_attampt = friendCursor1.getString(3);
					int server_cat_id = friendCursor1.getInt(4);
					// Integer division rounds down: 7 solved of 30 gives 700 / 30 = 23.
					String percent = String.valueOf((solved * 100)
							/ total_qestion);
					map = new HashMap<String, String>();

					map.put("category", category);
					map.put("total_question", String.valueOf(total_qestion));
					map.put("complete_question", String.valueOf(solved));
					map.put("complete", percent);
					map.put("last_attampt", last_attampt);
					// Stored as a string because the map holds only strings. The click handler
					// parses it back with Integer.parseInt.
					map.put("server_cat_id", "" + server_cat_id);
					topic_data.add(map);
				}

			} while (friendCursor1.moveToNext());
		} else {
			Toast.makeText(this,
					"No Question Available. Please select another category",
					Toast.LENGTH_SHORT).show();
		}

		friendCursor1.close();
		listView = (ListView) findViewById(R.id.list);

		list_adapter = new CustomTopicListViewAdapter(this, topic_data);

		listView.setAdapter(list_adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {

				// Defaults to 0 when the key was never written, so locked rows stay locked until
				// the rate dialog stores 1.
				int is_app_rated = sharepreference.getInt("is_app_rated", 0);

				// The first ten topics are free; the rest unlock after rating the app
				if (position < 10) {
					topic = topic_data.get(position).get("category");
					server_cat_id = Integer.parseInt(topic_data.get(position)
							.get("server_cat_id"));

					// Both branches send the same two extras: the category name and its server id.
					Intent i = new Intent(getApplicationContext(),
							CardsQuestion.class);

					i.putExtra("topic", topic);
					i.putExtra("server_cat_id", server_cat_id);
					startActivity(i);
				} else {
					if (is_app_rated == 1) {

						topic = topic_data.get(position).get("category");
						server_cat_id = Integer.parseInt(topic_data
								.get(position).get("server_cat_id"));

						Intent i = new Intent(getApplicationContext(),
								CardsQuestion.class);
						i.putExtra("topic", topic);
						i.putExtra("server_cat_id", server_cat_id);
						startActivity(i);
					} else {
						// Reached for row index 10 and above while the flag is not 1.
						rate_app_dialog();
					}
				}
			}
		});

	}

	private void rate_app_dialog() {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_rate_this_app);
		dialog.setTitle("This content is locked !");
		TextView go_to_button = (TextView) dialog
				.findViewById(R.id.b_go_to_button);
		TextView cancel_button = (TextView) dialog
				.findViewById(R.id.b_cancel_button);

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
				// The flag is committed before leaving for the store, so locked rows open on the
				// next tap whether or not the store page is used.
				SharedPreferences.Editor editor = sharepreference.edit();
				editor.putInt("is_app_rated", 1);
				editor.putBoolean("dontshowagain", true);
				editor.commit();
				// Tries the store app's market scheme first. If no activity handles it, it falls
				// back to the web page for the same listing.
				try {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.dravaza.englishgrammar")));
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=com.dravaza.englishgrammar")));
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		// The list reads only the topic_data maps, so closing the database here does not affect
		// what is shown.
		database.close();

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with reportActivityStop in onStop, so analytics sees when this screen starts and
		// stops.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

}
