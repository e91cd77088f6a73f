/*
 * Downloads flash-card categories and cards from remote JSON feeds into the local SQLite database,
 * then reports the result. Each constructor opens the database and starts the nested AsyncTask
 * straight away; they differ in whether the run is push-triggered and silent (is_from_gcm) or
 * user-started with a progress dialog. onPreExecute reads the highest stored card id and the last
 * sync time, doInBackground inserts new categories and cards, recounts per-category totals and
 * deletes listed cards, and onPostExecute shows a notification or dialog before closing the
 * database. Fields written in one stage are read in the next, relying on AsyncTask running these
 * callbacks in that order.
 */
package com.dravaza.content;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.dravaza.englishgrammar.MainActivity;
import com.dravaza.englishgrammar.R;
import com.dravaza.englishgrammar.helper.ExternalDbOpenHelper;
import com.dravaza.englishgrammar.helper.JSONParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadCard{
	/**
	 * Replaced in both constructors: Integer.MAX_VALUE for a manual check, the pushed question_id
	 * for a push-triggered one.
	 */
	private int online_server_id = 1000000;
	private int question_update_frequncy=720;//Every 720 minutes
	/**
	 * Highest card server_id already stored; only cards with a larger id are inserted, and it
	 * advances to each inserted id.
	 */
	private int current_local_question_id = 0;
	private int total_questions_downloaded = 0;
	private NotificationManager mNotificationManager;
	String type = "flash_card";
	Context context;
	/**
	 * Replaced with the current time in onPreExecute; that same string is written to and, on
	 * failure, deleted from last_sync.
	 */
	String sync_start = "2014/08/11 20:59:34";
	/**
	 * This default is used when last_sync has no row for the type or the stored value is null.
	 */
	String last_sync = "2014/08/11 20:59:34";
	private SQLiteDatabase database;
	/**
	 * Absolute minutes between last_sync and sync_start; if date parsing fails it stays 0, which
	 * is below 720, so no download runs.
	 */
	int time_difference = 0;
	Boolean is_everything_ok = false;
	/**
	 * Set when the user cancels the progress dialog; it only stops the result dialog, the
	 * background work still finishes.
	 */
	Boolean is_cancalled = false;
	Boolean is_from_gcm = false;
	/**
	 * Manual check. Any exception while opening the database is printed and swallowed, so no task
	 * starts and no dialog appears.
	 */
	public DownloadCard (Context localContext){
		context = localContext;
		online_server_id = Integer.MAX_VALUE;
		is_from_gcm =false;
		Log.d("Update Button Pressed", "Checking new Cards");
		try {
			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(
					context,context.getResources().getString(R.string.database_name));
			database = dbOpenHelper.openDataBase();
			GetDataFromServer gatedata = new GetDataFromServer();
			gatedata.execute();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	public DownloadCard (Bundle extras,Context localContext){
		context = localContext;
		// The push extras must hold question_id as a String with an integer; a missing or
		// non-numeric value throws here, outside the try, to the caller.
		online_server_id = Integer.parseInt((String) extras.get("question_id"));
		Log.d("New Questions", "Checking new Cards "+online_server_id);
		is_from_gcm =true;
		try {
			
			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(
					context,context.getResources().getString(R.string.database_name));
			database = dbOpenHelper.openDataBase();
			GetDataFromServer gatedata = new GetDataFromServer();
			gatedata.execute();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Shows a title-less dialog with the message; its finish button only dismisses it.
	 */
	private void open_dialog(String message){
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_sync_complete);
		TextView cancel_button = (TextView) dialog.findViewById(R.id.tv_finish_button);
		TextView tv_sync_message = (TextView) dialog.findViewById(R.id.tv_sync_message);
		tv_sync_message.setText(message);
		dialog.show();
		cancel_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Uses notification id 0, so a newer notification replaces an older one; tapping it opens
	 * MainActivity and FLAG_AUTO_CANCEL removes it.
	 */
	private void DisplayNewQuestionNotification(){
		
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String local_title= total_questions_downloaded+" New Cards Added";
		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getResources().getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(local_title))
				.setContentText(local_title);

		mBuilder.setContentIntent(contentIntent);

		Notification notification = mBuilder.build();
		notification.flags|=Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(0,notification);				
		Log.d("", "Notification sent successfully.");  


	}

	
	
	class GetDataFromServer extends AsyncTask<Void, Void, Void> {
		/**
		 * Built for every run but shown only for manual checks.
		 */
		ProgressDialog Asycdialog = new ProgressDialog(context);
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			if(!is_from_gcm){
				Asycdialog .setMessage("Checking server for new Cards...\n\n Estimated Time : \n For 2G: 180 Seconds \n For 3G: 30 Seconds");
				Asycdialog .setCancelable(true);
				Asycdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						is_cancalled = true;
					}
				});
				Asycdialog.show();
			}
			String query = "Select server_id  FROM cards  ORDER BY server_id DESC LIMIT 1";
			Cursor friendCursor = database.rawQuery(query, null);
			// With LIMIT 1 the loop reads at most one row, the highest id; on an empty table
			// current_local_question_id stays 0, so every card counts as new.
			friendCursor.moveToFirst();
			if( !friendCursor.isAfterLast() ){
				do {
					current_local_question_id=friendCursor.getInt(0);
				} while (friendCursor.moveToNext());
			}
			friendCursor.close();


			/////////////////////////////////////////////
			String query111 = "Select last_sync  FROM last_sync where type='"+type+"' ORDER BY id DESC LIMIT 1";
			Cursor friendCursor11 = database.rawQuery(query111, null);
			friendCursor11.moveToFirst();
			// As above, this keeps the newest last_sync row for the flash_card type.
			if( !friendCursor11.isAfterLast() ){
				do {
					last_sync =friendCursor11.getString(0);
					if(last_sync ==null)
						last_sync ="2014/08/11 20:59:34";
				} while (friendCursor11.moveToNext());
			}else{
				last_sync ="2014/08/11 20:59:34";
			}

			friendCursor11.close();
			/////////////////////////////////////////
			// Difference b/w last sync and current Time
			try {
				// Must match the format used for stored last_sync values, since sync_start is
				// written back and parsed on the next run.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				Calendar cal = Calendar.getInstance();
				sync_start = dateFormat.format(cal.getTime());

				Date d1 = dateFormat.parse(last_sync);
				Date d2 = dateFormat.parse(sync_start);

				//in milliseconds
				long diff = d2.getTime() - d1.getTime();
				// Example: last sync 2014/08/11 20:59:34 and now 2014/08/12 08:59:34 give
				// 43,200,000 ms, which is 720 minutes, enough to sync. Math.abs makes a last_sync
				// in the future count by its distance too.
				time_difference = (int) (diff/(60*1000));
				time_difference=Math.abs(time_difference);
				Log.d("Time diffrence in last sync", String.valueOf(time_difference)+" Minutes");
				
			} catch (Exception e) {
				e.printStackTrace();
			}



		}
		@Override
		protected Void doInBackground(Void... params) {

			// Counts cards inserted across all chunks in this run.
			int j=0;
			// A sync runs only when at least 720 minutes have passed since the last one. The sync
			// row is inserted before any download; a failed download removes it again, so the next
			// try need not wait another 720 minutes.
			if(time_difference>=question_update_frequncy){
				String query_raw = "INSERT INTO last_sync (last_sync,type) values ('"+ sync_start + "','"
						+type+"')";
				database.execSQL(query_raw);
				System.out.println(query_raw);
				try {

					Log.e("Yup !!", "Everything is OK");
					// Read card categories from the server
					Log.d("Yup !!", "Checking category");
					String query1 = "Select server_cat_id  FROM cards_category  ORDER BY server_cat_id DESC LIMIT 1";
					Cursor friendCursor1= database.rawQuery(query1, null);
					friendCursor1.moveToFirst();	   
                    int cat_server_id=0;
					// Highest stored category id, or 0 on an empty table; only categories with a
					// larger id are inserted below.
					if( !friendCursor1.isAfterLast() ){
						do {
							cat_server_id =friendCursor1.getInt(0);
						} while (friendCursor1.moveToNext());
					}
					friendCursor1.close();
					String url1 = "https://content-store.example/"+context.getResources().getString(R.string.app_code)+"_card_category.json";
					JSONParser jParser1 = new JSONParser();
					JSONObject json1 = jParser1.readJsonFromUrl(url1);
					JSONArray details1 = json1.getJSONArray("details");
					String query21 = "INSERT INTO  cards_category ( category_name,subject,server_cat_id,language  ) VALUES (?, ?, ?, ?)";
					SQLiteStatement stmt1 = database.compileStatement(query21);
					for(int i=0;i<details1.length();i++)
					{
						JSONObject c1 = details1.getJSONObject(i);
						// Ids arrive as strings and are compared as integers; a non-numeric id
						// throws and fails the whole sync.
						if(cat_server_id<Integer.parseInt(c1.getString("id"))){
							String subject = c1.getString("exam_name");
							String category_name = c1.getString("tag");
							String language = c1.getString("langauge");
							int server_id1 = Integer.parseInt(c1.getString("id"));
							stmt1.bindString(1, category_name);
							stmt1.bindString(2, subject);
							stmt1.bindDouble(3, server_id1);
							stmt1.bindString(4, language);
							stmt1.execute();
							stmt1.clearBindings();
						}
					}
					stmt1.close();

					Log.d("Yup !!", "Checking Cards");

					String url11 = "https://content-store.example/"+context.getResources().getString(R.string.app_code)+"_flash_card_list.json";

					JSONParser jParser11 = new JSONParser();
					JSONObject json11 = jParser11.readJsonFromUrl(url11);

					JSONArray details11 = json11.getJSONArray("details");
					// Each list entry names a chunk by its last id ("end") and its url. A chunk is
					// fetched only when end is at least the local id: with local id 300, a chunk
					// ending at 250 is skipped, one ending at 500 is fetched and only its ids
					// above 300 are inserted.
					for(int i=0;i<details11.length();i++)
					{
						JSONObject c = details11.getJSONObject(i);
						int question_end = Integer.parseInt(c.getString("end"));
						if(current_local_question_id <= question_end){
							String url = c.getString("url");
							JSONParser jParser = new JSONParser();
							JSONObject json = jParser.readJsonFromUrl(url);

							JSONArray details = json.getJSONArray("details");
							String query2 = "INSERT INTO  cards ( question,description,tag,exam_name,language,server_id,tag_id  ) VALUES ( ?,  ?, ?, ?, ?, ?, ?)";
							SQLiteStatement stmt = database.compileStatement(query2);
							for(int i11=0;i11<details.length();i11++)
							{
								JSONObject c11 = details.getJSONObject(i11);
								// Because current_local_question_id moves up to each inserted id,
								// entries must come in ascending id order; a lower id after a
								// higher one is skipped.
								if(current_local_question_id<Integer.parseInt(c11.getString("id"))){
									j++;
									String question = c11.getString("question");
									String description = c11.getString("description");
									// These columns are stored empty; the card's category comes
									// only from tag_id.
									String tag = "";
									String exam_name = "";
									String language = "";
									int server_id1 = Integer.parseInt(c11.getString("id"));
									current_local_question_id=server_id1;
									if(current_local_question_id%150==0){
										System.out.println(current_local_question_id);
									}
									int tag_id = Integer.parseInt(c11.getString("tag_id"));
									stmt.bindString(1, question);
									stmt.bindString(2, description);
									stmt.bindString(3, tag);
									stmt.bindString(4, exam_name);
									stmt.bindString(5, language);
									stmt.bindDouble(6, server_id1);
									stmt.bindDouble(7, tag_id);

									stmt.execute();
									stmt.clearBindings();
								}
							}
							stmt.close();

						}

						// Updated after every chunk entry, so after the loop it equals j.
						total_questions_downloaded=j;
					}
					if(total_questions_downloaded>=0){
						// Recounts cards per tag_id over the whole table, not just new cards, and
						// stores each count in the matching category; categories with no cards
						// keep their old total.
						String query11 = "SELECT tag_id,count(*) as num FROM cards  group by tag_id order by num desc";
						Cursor friendCursor11 = database.rawQuery(query11, null);
						friendCursor11.moveToFirst();
						if( !friendCursor11.isAfterLast() ){
							do {
								int tag =friendCursor11.getInt(0);
								int total =friendCursor11.getInt(1);
								String query111 = "UPDATE  cards_category SET total_questions ="+total+" where server_cat_id = "+tag;
								database.execSQL(query111);
							} while (friendCursor11.moveToNext());
						}
						friendCursor11.close();
					}
					String url111 = "https://content-store.example/"+context.getResources().getString(R.string.app_code)+"_wrong_cards.json";
					JSONParser jParser111 = new JSONParser();
					JSONObject json111 = jParser111.readJsonFromUrl(url111);
					JSONArray details111 = json111.getJSONArray("details");
					// Each listed server id removes that card, whether it was just downloaded or
					// stored earlier.
					for(int i=0;i<details111.length();i++){
						JSONObject c1 = details111.getJSONObject(i);
						int server_id1 = Integer.parseInt(c1.getString("id"));
						String query211 = "DELETE FROM cards where server_id ="+server_id1;
						database.execSQL(query211);
					}
					// Reached only after all three feeds were processed without an exception.
					is_everything_ok = true;
					return null;
				}catch (Exception e) {
					e.printStackTrace();
					// Any network, JSON or parse failure removes this run's sync row so the next
					// check retries; there is no transaction, so categories and cards inserted
					// before the failure stay.
					database.execSQL("DELETE FROM last_sync where last_sync = ? and type = ?",
							new Object[] {sync_start, type});
				}
			}

			return null;
		}


		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d("Total new questions", String.valueOf(total_questions_downloaded));

			try{
				// Push runs notify only when the newest new_cards notification setting is 1 and at
				// least one card was inserted.
				if(is_from_gcm){
					int is_notification_enable=0;
					String query1 = "Select value  FROM notification where type='new_cards' ORDER BY id DESC LIMIT 1";
					Cursor friendCursor1= database.rawQuery(query1, null);
					friendCursor1.moveToFirst();	    
					if( !friendCursor1.isAfterLast() ){
						do {
							is_notification_enable =friendCursor1.getInt(0);
						} while (friendCursor1.moveToNext());
					}
					friendCursor1.close();
					if(is_notification_enable==1 && total_questions_downloaded>0)
						DisplayNewQuestionNotification();
					else
						System.out.println("Notification skipped");
				}else if(!is_cancalled){
					Asycdialog.dismiss();
					// Checks run in order: too soon since last sync, then failure, then cards
					// found, then none found.
					if(time_difference<question_update_frequncy)
						open_dialog ("Flash cards are up to date !! \n\n Last Sync "+ String.valueOf(time_difference)+ " Minutes Ago");
					else if(!is_everything_ok)
						open_dialog ("Downloading Failed !! \n\n Please check your internet connection and try again");
					else if(total_questions_downloaded>0)
						open_dialog ("Downloading Complete !! \n\n Dowloaded "+ String.valueOf(total_questions_downloaded)+ " New Flash Cards !!");
					else
						open_dialog ("Downloading Complete !! \n\n No new Cards Found");
				}
			}
			catch (Exception e) {
			}
			// Closed on every path, since exceptions above are swallowed; a later check needs a
			// new DownloadCard to reopen it.
			database.close();
		}
	}
}
