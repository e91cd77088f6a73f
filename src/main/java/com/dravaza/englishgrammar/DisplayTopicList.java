/*
 * Lists the question categories of one subject, read from the bundled SQLite database, and opens
 * the chosen one in DisplayQuestionQuestionsTab. onCreate sets up a banner ad, opens the database
 * and reads the "subject" extra. It then logs a screen view and builds one map per category with
 * questions, which CustomTopicListViewAdapter displays. Taps past the first ten rows depend on the
 * "is_app_rated" preference, which rate_app_dialog sets to 1 before sending the user to the store
 * page. The database stays open for the activity's whole life and is closed in onDestroy.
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
import android.graphics.Color;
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

public class DisplayTopicList extends ActionBarActivity{

	CustomTopicListViewAdapter list_adapter;
	private AdView adView;
	LinearLayout layout;
	RelativeLayout rl_questions,rl_discussion;
	Context context;
	/**
	 * Scratch reference; a fresh map is created for every row, so entries already added to
	 * topic_data are never overwritten.
	 */
	HashMap<String, String> map = null;
	private ListView listView;
	/**
	 * One map per visible row, in display order, so a list position indexes it directly; every
	 * value is stored as a String and parsed back where needed.
	 */
	ArrayList<HashMap<String, String>> topic_data =  new ArrayList<HashMap<String, String>>();
	private SQLiteDatabase database;
	/**
	 * Hold the last tapped category's name and id; the loop in onCreate declares its own local
	 * server_cat_id, which shadows this field.
	 */
	String topic;
	int server_cat_id;
	TableLayout tl_navigation;
	/**
	 * Holds "is_app_rated", which the click handler reads and rate_app_dialog writes.
	 */
	SharedPreferences sharepreference;
	Boolean admob_bannerloded = false;
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_topic_list);
		
		context = this;
		RelativeLayout rl_display_topic_list = (RelativeLayout) findViewById(R.id.rl_display_topic_list);
		rl_display_topic_list.setBackgroundColor(Color.parseColor("#1BA1E2"));
		sharepreference = PreferenceManager.getDefaultSharedPreferences(this);
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getResources().getString(R.string.AD_UNIT_ID));
		layout  = (LinearLayout) findViewById(R.id.ll);
		layout.addView(adView);
		// The container starts hidden and is shown only by onAdLoaded, so no empty strip appears
		// while the ad loads or after it fails.
		layout.setVisibility(View.GONE);
		// Requests from the emulator and from the listed device ID receive test ads instead of
		// live ones.
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		.addTestDevice("AE757CC62D85F0227C81B69352CA6486")    
		.build();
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
		
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this,
				getResources().getString(R.string.database_name));
		// This connection is shared by the query below and closed in onDestroy.
		database = dbOpenHelper.openDataBase();
		
		// The launching intent must carry a "subject" extra, as DisplayTopicMode supplies;
		// getExtras is dereferenced directly.
		Bundle b = getIntent().getExtras();
		String subject= b.getString("subject");
		
		Tracker t = ((GoogleAnalyticsApp) getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
	    t.setScreenName(getResources().getString(R.string.app_name)+" "+subject+" Page");
	    t.send(new HitBuilders.AppViewBuilder().build());
		
		// Largest categories come first, so the ten free rows are the ten biggest; the subject is
		// bound through the ? placeholder rather than concatenated.
		String query1 = "SELECT category_name, total_questions, solved_questions , last_attampt,server_cat_id FROM Category where ( subject = ?) ORDER BY total_questions DESC";
		Cursor friendCursor1 = database.rawQuery(query1, new String[] { subject });
		// On an empty result, moveToFirst leaves the cursor after the last row, which sends
		// control to the toast branch instead of the do-while.
		friendCursor1.moveToFirst();
		if(!friendCursor1.isAfterLast())
		do {
			// Categories with no questions are skipped, which also keeps the percentage below from
			// dividing by zero; if every row is skipped the list is empty and no toast appears.
			if(friendCursor1.getInt(1) >  0){
				String category = friendCursor1.getString(0);
				int total_qestion = friendCursor1.getInt(1);
				int solved = friendCursor1.getInt(2);
				String last_attampt = friendCursor1.getString(3);
				int server_cat_id = friendCursor1.getInt(4);
				// Integer arithmetic truncates: 7 solved of 30 gives 700 / 30 = 23.
				String percent = String.valueOf((solved*100)/total_qestion);
			
				map = new HashMap<String, String>();
				map.put("category", category);
				map.put("total_question",String.valueOf(total_qestion));
				map.put("complete_question", String.valueOf(solved));
				map.put("complete", percent);
				map.put("last_attampt", last_attampt);
				// Stored as text and parsed back with Integer.parseInt when the row is tapped.
				map.put("server_cat_id", String.valueOf(server_cat_id));
				
				topic_data.add(map);
			}
		} while (friendCursor1.moveToNext());
		else
			Toast.makeText(this, "No Question Available. Please select another category", Toast.LENGTH_SHORT).show();
		
		friendCursor1.close();
		
		
		listView = (ListView) findViewById(R.id.list);
		list_adapter = new CustomTopicListViewAdapter(this,topic_data);
		listView.setAdapter(list_adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Defaults to 0 when the app has never been marked as rated.
				int is_app_rated = sharepreference.getInt("is_app_rated", 0);
				
				// The first ten topics are free, the rest unlock after rating the app
				if(position < 10){
    				topic = topic_data.get(position).get("category");
    				server_cat_id = Integer.parseInt(topic_data.get(position).get("server_cat_id"));
    				// Both branches launch the same screen with the same "topic" and
    				// "server_cat_id" extras; only the lock check differs.
    				Intent i = new Intent(getApplicationContext(), DisplayQuestionQuestionsTab.class);
    				i.putExtra("topic", topic);
    				i.putExtra("server_cat_id", server_cat_id);
    				startActivity(i);
				}
				else{
					if(is_app_rated == 1){
						topic = topic_data.get(position).get("category");
	    				server_cat_id = Integer.parseInt(topic_data.get(position).get("server_cat_id"));
	    				Intent i = new Intent(getApplicationContext(), DisplayQuestionQuestionsTab.class);
	    				i.putExtra("topic", topic);
	    				i.putExtra("server_cat_id", server_cat_id);
	    				startActivity(i);
					}
					else{
						// Tapping a locked row opens only the dialog; the topic opens on a later
						// tap once the flag is 1.
						rate_app_dialog();
					}
				}
			}
		});
		
	}
	
	/**
	 * Shows the lock dialog: cancel just dismisses it, while the store button records the unlock
	 * first and then leaves for the store page, so the unlock does not depend on the user actually
	 * rating.
	 */
	private void rate_app_dialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_rate_this_app);
		dialog.setTitle("This content is locked !");
		TextView go_to_button,cancel_button;
		go_to_button = (TextView) dialog.findViewById(R.id.b_go_to_button);
		cancel_button = (TextView) dialog.findViewById(R.id.b_cancel_button);
		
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
				
				SharedPreferences.Editor editor = sharepreference.edit();
				
				editor.putInt("is_app_rated", 1);
				editor.putBoolean("dontshowagain", true);
				
				// commit writes synchronously, so the next tap on a locked row already sees
				// "is_app_rated" as 1.
				editor.commit();
				
				try {
				    // A market: URI needs an installed store app to handle it; if none exists,
				    // ActivityNotFoundException triggers the web URL fallback below.
				    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.dravaza.englishgrammar")));
				} catch (ActivityNotFoundException anfe) {
				    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=com.dravaza.englishgrammar")));
				}
				
				// Records the unlock tap as its own named screen view.
				Tracker t = ((GoogleAnalyticsApp) getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
				t.setScreenName(getResources().getString(R.string.app_name)+" Unlock Rating Button");
				t.send(new HitBuilders.AppViewBuilder().build());
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		// Closes the connection opened in onCreate.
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
		// Paired with reportActivityStop in onStop so analytics can measure how long this screen
		// is visible.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}


	
}
