/*
 * Shows a list of subjects or topics chosen by the "type" extra, read from the bundled database,
 * and routes a tap to the next screen for that type. populate_list fills topic_data with one map
 * per row. "Question Bank" and "Flash Cards" give one row per subject from Category or
 * cards_category, while "General Awareness" gives a subject header row followed by its topic rows
 * from theory. The click handler passes each row to OnClickListner, which opens DisplayTopicList,
 * CardsTopicList, ReadGeneralAwareness or GeneralAwarenessArticleList. The options menu shows an
 * update action only for "General Awareness", and that action starts DownloadTheory when a Wi-Fi
 * or mobile network is connected.
 */
package com.dravaza.englishgrammar;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dravaza.content.DownloadTheory;
import com.dravaza.englishgrammar.helper.CustomAdapterTopicMode;
import com.dravaza.englishgrammar.helper.ExternalDbOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DisplayTopicMode extends ActionBarActivity{
	HashMap<String, String> map = null;
	private SQLiteDatabase database;
	private ListView listView;
	/**
	 * Row maps in display order; list positions index it directly, and every value is a String.
	 */
	ArrayList<HashMap<String, String>> topic_data =  new ArrayList<HashMap<String, String>>();
	CustomAdapterTopicMode list_adapter;
	/**
	 * Set from the "type" extra in onCreate and read by populate_list and onCreateOptionsMenu.
	 */
	String type ="";
	Context c;
	RelativeLayout rl_display_topic_list;
	private AdView adView;
	LinearLayout layout;
	Boolean admob_bannerloded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_topic_list);
		
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this,
				getResources().getString(R.string.database_name));
		// Opened before populate_list, which runs every query on it; closed in onDestroy.
		database = dbOpenHelper.openDataBase();
		
		// Must be looked up before populate_list, which sets its background per type.
		rl_display_topic_list = (RelativeLayout) findViewById(R.id.rl_display_topic_list);
		
		c = this;
		getSupportActionBar().setTitle("Select a Topic");
		
		Bundle b = getIntent().getExtras();
		// Has to be set before populate_list runs; a value matching none of the three types leaves
		// the list empty.
		type= b.getString("type");
		
		
		populate_list();
		
		Tracker t = ((GoogleAnalyticsApp) getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		t.setScreenName(getResources().getString(R.string.app_name)+" "+type+" Topic Mode");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getResources().getString(R.string.AD_UNIT_ID));
		layout  = (LinearLayout) findViewById(R.id.ll);
		layout.addView(adView);
		layout.setVisibility(View.GONE);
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
	}
	
	private void populate_list() {
		if(type.equals("Question Bank")){
			rl_display_topic_list.setBackgroundColor(0xFFFFBE1C);
			// Groups Category rows by subject with the most rows first; only the subject column is
			// used, and the count serves only for ordering.
			String query1 = "select count (*) as num, subject from Category group by subject order by num desc";
			Cursor friendCursor1 = database.rawQuery(query1, null);
			friendCursor1.moveToFirst();
			// row_id counts up from 4 per subject row, so the third subject gets 6.
			int row_id_temp = 4;
			if(!friendCursor1.isAfterLast())
			do {
				String category = friendCursor1.getString(1);
	            map = new HashMap<String, String>();
	            map.put("category", category);
	            map.put("type", type);
	            map.put("subject", category);
	            map.put("langauge", "hin");

	            map.put("row_id", String.valueOf(row_id_temp));
	            topic_data.add(map);
	            row_id_temp++;
			}while (friendCursor1.moveToNext());
			friendCursor1.close();
		}
		
		if(type.equals("Flash Cards")){
			rl_display_topic_list.setBackgroundColor(0xFFFFBE1C);
			// Same as the question bank branch, but reads the cards_category table.
			String query1 = "select count (*) as num, subject from cards_category group by subject order by num desc";
			Cursor friendCursor1 = database.rawQuery(query1, null);
			friendCursor1.moveToFirst();
			int row_id_temp = 4;
			if(!friendCursor1.isAfterLast())
			do {
				String category = friendCursor1.getString(1);
	            map = new HashMap<String, String>();
	            map.put("category", category);
	            map.put("type", type);
	            map.put("subject", category);
	            map.put("langauge", "hin");

	            map.put("row_id", String.valueOf(row_id_temp));
	            topic_data.add(map);
	            row_id_temp++;
			}while (friendCursor1.moveToNext());
			friendCursor1.close();
		}
		
		if(type.equals("General Awareness")){
			rl_display_topic_list.setBackgroundColor(0xFF2968C9);
			// row_id goes up only after a subject's topics are added, so a subject and its topics
			// share one id: the first subject and its topics get 1, the second group gets 2.
			int row_id_temp = 1;
			// Subjects are ordered by exam_pri, and the per-subject count is not read.
			String query2 = "SELECT  subject,count(*) as num from theory group by subject order by exam_pri asc";
			Cursor subjectCuresor =  database.rawQuery(query2, null);
			subjectCuresor.moveToFirst();
			if(!subjectCuresor.isAfterLast())
			do{
	            map = new HashMap<String, String>();
	            map.put("category", subjectCuresor.getString(0));
	            map.put("type", type);
	            map.put("subject", subjectCuresor.getString(0));
	            map.put("langauge", "hin");
	            map.put("row_type", "subject");
	            map.put("row_id", String.valueOf(row_id_temp));
	            topic_data.add(map);
	            
	            // Each subject row is followed by its topic rows
	            String query1 = "SELECT count(*) as num,topic,server_id FROM theory where subject = ? group by topic order by priority asc ";
				// The inner cursor is bound to the current subject and closed before the outer
				// cursor advances, so at most two cursors are open at once.
				Cursor friendCursor1 = database.rawQuery(query1, new String[] { subjectCuresor.getString(0) });
				friendCursor1.moveToFirst();
				if(!friendCursor1.isAfterLast())
				do {
					String topic = friendCursor1.getString(1);
					int total_subtopics = friendCursor1.getInt(0);
					int server_id = friendCursor1.getInt(2);
			        map = new HashMap<String, String>();
		            map.put("category", topic);
		            map.put("type", type);
		            map.put("subject", topic);
		            map.put("langauge", "hin");
		            map.put("row_type", "topic");
		            map.put("subtopics", String.valueOf(total_subtopics));
		            map.put("row_id", String.valueOf(row_id_temp));
		            map.put("server_id", String.valueOf(server_id));
		            topic_data.add(map);
				}while (friendCursor1.moveToNext());
				
				friendCursor1.close();
				row_id_temp++;
			}while (subjectCuresor.moveToNext());
			subjectCuresor.close();
		}
		
		listView = (ListView) findViewById(R.id.list);
		list_adapter = new CustomAdapterTopicMode(this,topic_data);
		listView.setAdapter(list_adapter);

		// The per-row "type" read here always equals the activity's type field, since every row is
		// stamped with it.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				String subject = topic_data.get(position).get("subject");
				String type = topic_data.get(position).get("type");
				int row_id = Integer.parseInt(topic_data.get(position).get("row_id"));
				
				OnClickListner(subject, type, row_id, position);
			}
		});
	}
	
	
	/**
	 * Routes a tap by type. General Awareness subject header rows match none of the branches, so
	 * tapping them does nothing. The type check comes first in the condition, so question bank and
	 * flash card rows, which have no "row_type" key, never reach the equals call on it.
	 */
	private void OnClickListner(String subject,String type,int row_id,int position) {
		if(type.equals("General Awareness") && topic_data.get(position).get("row_type").equals("topic")){
			Intent intent0;
			
			int server_id = Integer.parseInt(topic_data.get(position).get("server_id"));
			
			// A topic with exactly one theory row opens its reader directly at offset 0. Any other
			// count, for example 3, opens the article list keyed by server_id as "cat_id".
			if(Integer.parseInt(topic_data.get(position).get("subtopics")) == 1){
				intent0 = new Intent(getApplicationContext(),ReadGeneralAwareness.class);
				intent0.putExtra("subject", subject);
				intent0.putExtra("source", type);
				intent0.putExtra("server_id", server_id);
				intent0.putExtra("offeset", 0);
				startActivity(intent0);
			}
			else{
				intent0 = new Intent(getApplicationContext(),GeneralAwarenessArticleList.class);
				intent0.putExtra("cat_id", server_id);
				startActivity(intent0);
			}
		}

		if(type.equals("Question Bank")){
			Intent i = new Intent(getApplicationContext(), DisplayTopicList.class);
			i.putExtra("subject", subject);
			startActivity(i);
		}
		if(type.equals("Flash Cards")){
			Intent i = new Intent(getApplicationContext(), CardsTopicList.class);
			i.putExtra("subject", subject);
			startActivity(i);
		}
	}

	
	
	/**
	 * Returns true if any network reported by ConnectivityManager with type name WIFI or MOBILE is
	 * connected; other network types are ignored.
	 */
	private boolean haveNetworkConnection() 
	{
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;
	
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) 
	    {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.online_resiurces_actions, menu);
		
		MenuItem favourite = menu.findItem(R.id.add_website); 
		// add_website is always hidden on this screen.
		favourite.setVisible(false);
		
		// update_data stays visible only for "General Awareness", so the update case below is
		// reachable only from that mode.
		if(!type.equals("General Awareness")){
			MenuItem update_date = menu.findItem(R.id.update_data); 
			update_date.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem1) {
		switch (menuItem1.getItemId()) {
		
			case R.id.update_data:
				// Without a connection only a toast is shown, and no download object is created.
				if(haveNetworkConnection()){
					new DownloadTheory(this);
				}
				else{
					Toast.makeText(this, "You need to have a working internet !!", Toast.LENGTH_LONG).show();
				}
			break;
			
		default:
			return super.onOptionsItemSelected(menuItem1);
		}
		// Reached only by the update case, marking the item as handled.
		return true;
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
