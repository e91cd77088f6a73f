/*
 * Downloads new articles into the local theory table and reports the result either as a dialog or
 * as a notification. Either constructor opens the database and at once runs the GetCaFromServer
 * task: the manual one with no server id bound, the push one with a server id taken from the
 * message extras. The task reads the highest local server_id and the last sync time on the UI
 * thread. In the background it fetches a topic list, inserts newer articles, and applies priority
 * updates and deletions. It then picks a message and closes the database, and it only downloads
 * when at least 12 hours have passed since the last recorded sync.
 */
package com.dravaza.content;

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

public class DownloadTheory {
	Context context;
	private SQLiteDatabase database;
	private NotificationManager mNotificationManager;
	/**
	 * online_server_id is the newest id the caller expects on the server;
	 * current_local_question_id is the highest server_id already stored (0 when the table is
	 * empty); total_article_download counts rows inserted in this run.
	 */
	private int online_server_id = 1000000, current_local_question_id = 0,total_article_download=0;
	/**
	 * Both timestamps use the yyyy/MM/dd HH:mm:ss form; the fixed default stands in whenever no
	 * earlier sync is recorded.
	 */
	String type = "theory",sync_start = "2014/08/11 20:59:34",last_sync="2014/08/11 20:59:34";
	/**
	 * Whole minutes between the last recorded sync and now, always non-negative.
	 */
	int time_difference=0;
	/**
	 * is_everything_ok is set only when the whole download finishes without an exception;
	 * is_cancalled is set when the user cancels the progress dialog; is_from_gcm chooses
	 * notification or dialog reporting.
	 */
	Boolean is_everything_ok = false, is_cancalled = false, is_from_gcm = false;
	public  DownloadTheory(Context localContext) {
		this.context = localContext;
		// With Integer.MAX_VALUE the server-newer check in doInBackground holds for any local id
		// below it, so a manual update downloads whenever the 12-hour gap has passed.
		this.online_server_id = Integer.MAX_VALUE;
		this.is_from_gcm = false;
		Log.d("Update Button Pressed", "Checking new Theory");
		try {
			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this.context,
					this.context.getResources().getString(R.string.database_name));
			this.database = dbOpenHelper.openDataBase();
			
			// Creating the object is enough to run a sync; the database opened just above is
			// closed in the task's onPostExecute.
			GetCaFromServer gatedata = new GetCaFromServer();
			gatedata.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public  DownloadTheory(Bundle extras,Context localContext) {
		this.context = localContext;
		// The extras must carry question_id as a numeric string; otherwise the cast or parse
		// throws out of the constructor before the database is opened, and no task starts.
		this.online_server_id = Integer.parseInt((String) extras.get("question_id"));
		Log.d("New Questions", "Checking new Theory");
		this.is_from_gcm = true;
		try {
			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this.context,
					this.context.getResources().getString(R.string.database_name));
			this.database = dbOpenHelper.openDataBase();
			GetCaFromServer gatedata = new GetCaFromServer();
			gatedata.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*
	 * Function to display dialog box
	 */
	private void open_dialog(String message)
	{
		// Shows the message in an untitled custom layout whose finish button only dismisses it.
		final Dialog dialog = new Dialog(this.context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_sync_complete);
		TextView cancel_button = (TextView) dialog.findViewById(R.id.tv_finish_button);
		TextView tv_sync_message = (TextView) dialog.findViewById(R.id.tv_sync_message);
		tv_sync_message.setText(message);
		dialog.show();
		cancel_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
			});
	}
	
	class GetCaFromServer extends AsyncTask<Void, Void, Void> {
		/**
		 * Created on the thread that builds the task, but shown only for manual syncs.
		 */
		ProgressDialog Asycdialog = new ProgressDialog(context);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Push-triggered syncs run silently; only manual ones show this cancellable progress
			// dialog.
			if (!is_from_gcm) {
				Asycdialog.setMessage("Checking server for new Articles...\n\n Estimated Time : \n For 2G: 90 Seconds \n For 3G: 15 Seconds");
				Asycdialog.setCancelable(true);
				Asycdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling only suppresses the result dialog; the background download
						// keeps running and still writes to the database.
						is_cancalled = true;
					}
				});
				Asycdialog.show();
			}
			// With LIMIT 1 this loop runs at most once; on an empty table
			// current_local_question_id stays 0, so every downloaded article counts as new.
			String query = "Select server_id "
					+ " FROM theory"
					+ "  ORDER BY server_id"
					+ " DESC LIMIT 1";
			Cursor friendCursor = database.rawQuery(query, null);
			friendCursor.moveToFirst();
			if (!friendCursor.isAfterLast()) {
				do {
					current_local_question_id = friendCursor.getInt(0);
				} while (friendCursor.moveToNext());
			}
			friendCursor.close();
			
			// Takes the latest last_sync row for this type; a missing row or a null value falls
			// back to the default timestamp.
			String query111 = "Select last_sync "
					+ " FROM last_sync"
					+ " where type='" +type + "' ORDER BY id"
					+ " DESC LIMIT 1";
			Cursor friendCursor11 = database.rawQuery(query111, null);
			friendCursor11.moveToFirst();
			if (!friendCursor11.isAfterLast()) {
				do {
					last_sync = friendCursor11.getString(0);
					if(last_sync == null)
						last_sync = "2014/08/11 20:59:34";
					
				} while (friendCursor11.moveToNext());
			}
			else{
				last_sync = "2014/08/11 20:59:34";
			}
			friendCursor11.close();
			
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				Calendar cal = Calendar.getInstance();
				sync_start = dateFormat.format(cal.getTime());
				//compute difference between two dates
				Date d1 = dateFormat.parse(last_sync);
				Date d2 = dateFormat.parse(sync_start);
				long diff = d2.getTime() - d1.getTime();
				// Milliseconds divided by 60000 give whole minutes: a last sync at 08:00 and now
				// 20:30 on the same day give 750, which passes the 720-minute threshold. If either
				// parse throws, time_difference keeps its earlier value (0 for a new object), so
				// no download runs.
				time_difference = (int) (diff / (60 * 1000));
				// Makes a last sync recorded later than the current clock still count as elapsed
				// time.
				time_difference = Math.abs(time_difference);
				Log.d("Time diffrence in last sync", String.valueOf(time_difference)+ " Minutes");
			} catch (Exception e){
				e.printStackTrace();
			}
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			// 12*60 is 720 minutes; below that nothing is fetched and is_everything_ok stays
			// false, which onPostExecute reports as up to date.
			if(time_difference >= 12*60)
			{
			// The sync is recorded before downloading; a download that fails removes the record
			// again, so the next attempt is not blocked for 12 hours.
			String query_raw = "INSERT INTO last_sync"
					+ " (last_sync,"
					+ "type)" + " values ('"+sync_start+"','"+type+"')";
			database.execSQL(query_raw);
			System.out.println(query_raw);

			try {
				// For push syncs the download runs only if the announced id exceeds the highest
				// local one; the priority and deletion steps below are inside this check too.
				if (online_server_id > current_local_question_id) {
					
					//Topic List
					  
					  String url11 = "https://content-bucket.example/" + context.getResources().getString(R.string.app_code)+"_topic_list.json";
					
					  JSONParser jParser11 = new JSONParser();
					  JSONObject json11 = jParser11.readJsonFromUrl(url11);
					  
					  JSONArray details11 = json11.getJSONArray("details");
					 
					   // Each entry names a chunk url and its last id in "end". A chunk is fetched
					   // only if it may hold ids above the local maximum: with a local max of 150
					   // and ends of 100, 200 and 300, the first chunk is skipped and the other
					   // two are downloaded.
					   for (int i = 0; i < details11.length(); i++) {
						  
						  JSONObject c = details11.getJSONObject(i);
					 
						  int question_end = Integer.parseInt(c.getString("end"));
						  
						  if(current_local_question_id<=question_end)
						  {
							  String url = c.getString("url");
							  
							  JSONParser jParser = new JSONParser();
							  // getting JSON string from URL
							  JSONObject json = jParser.readJsonFromUrl(url);
							  
							  JSONArray details = json.getJSONArray("details");
							 
							  String query2 = "INSERT INTO  theory ( server_id, topic,subtopic,description,source,last_updated,written_by,priority,subject) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
							 
							  SQLiteStatement stmt = database.compileStatement(query2);
							  
							  for (int i1 = 0; i1 < details.length(); i1++) {
								  
								  JSONObject c1 = details.getJSONObject(i1);
								  
								  // Only ids above the local maximum are inserted, so rows 101 to
								  // 150 in a partly stored chunk are not written again.
								  if(current_local_question_id<Integer.parseInt(c1.getString("id")))
								  {
									  
									  // Storing each json item in variable
										int server_id = Integer.parseInt(c1.getString("id"));
										total_article_download=total_article_download+1;
										String topic = c1.getString("topic");
										String subtopic = c1.getString("subtopic");
										String description = c1.getString("description");
										String source = c1.getString("source");
										String last_updated = c1.getString("add_date");
										String written_by = c1.getString("written_by");
										String exam_name = c1.getString("exam_name");
										int priority = Integer.parseInt(c1.getString("priority"));
										
										
										// server_id and priority are bound through bindDouble; the
										// JSON field exam_name goes into the subject column.
										stmt.bindDouble(1, server_id);
										stmt.bindString(2, topic);
										stmt.bindString(3, subtopic);
										stmt.bindString(4, description);
										stmt.bindString(5, source);
										stmt.bindString(6, last_updated);
										stmt.bindString(7, written_by);
										stmt.bindDouble(8, priority);
										stmt.bindString(9,exam_name);
									
										stmt.execute();
										// Resets the parameters so the reused statement carries no
										// values over from the previous row.
										stmt.clearBindings();

								  }
							  
						  }
							  // One compiled statement per chunk, closed after that chunk's rows
							  // are written.
							  stmt.close();
						  
					  }
					   }
					   
					   //Topic Priority
					   {
							  String url111 = "https://content-bucket.example/" + context.getResources().getString(R.string.app_code)+"_topics_priority.json";
							 
							  JSONParser jParser111 = new JSONParser();
							  JSONObject json111 = jParser111.readJsonFromUrl(url111);
							  
							  JSONArray details111 = json111.getJSONArray("details");
							 
							  // Priority updates apply to every listed id, new or old; an id with
							  // no local row updates nothing.
							  for (int i = 0; i < details111.length(); i++) {
								  
								  JSONObject c = details111.getJSONObject(i);
								
								// Storing each json item in variable
									int server_id = Integer.parseInt(c.getString("id"));
									int priority = Integer.parseInt(c.getString("priority"));
									int exam_pri = Integer.parseInt(c.getString("exam_pri"));
									int topic_pri = Integer.parseInt(c.getString("topic_pri"));
									int sub_pri = Integer.parseInt(c.getString("sub_pri"));
									
									String query211 = "UPDATE theory set priority = "+priority
											+", exam_pri = "+exam_pri
											+", topic_pri = "+topic_pri
											+", sub_pri = "+sub_pri
											+" where server_id ="+server_id;
									
									database.execSQL(query211);
							  }
						   }
					  
					  //DELETE TOPIC 
					   {
							  String url1111 = "https://content-bucket.example/" + context.getResources().getString(R.string.app_code)+"_deleted_topics.json";
						 
							  JSONParser jParser1111 = new JSONParser();
							  JSONObject json1111 = jParser1111.readJsonFromUrl(url1111);
							  
							  JSONArray details1111 = json1111.getJSONArray("details");
							 
							  // Removes each server-listed id from the theory table; ids not
							  // stored locally delete nothing.
							  for (int i = 0; i < details1111.length(); i++) {
								  
								  JSONObject c = details1111.getJSONObject(i);
								 
								// Storing each json item in variable
									int server_id = Integer.parseInt(c.getString("id"));
									
									String query211 = "DELETE FROM theory where server_id ="+server_id;
									
									database.execSQL(query211);
								
							  }
						   }
					   
				}
				// Reached only if all three fetches and every write succeeded; an exception skips
				// to the catch, and rows already inserted stay in place.
				is_everything_ok = true;

			} catch (Exception e) {
				e.printStackTrace();
				database.execSQL("DELETE FROM last_sync where last_sync = ? and type = ?", new Object[] {sync_start, type});

			}
			
			}
			return null;

			}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d("Total new Article", String.valueOf(total_article_download));
			try {
				// Reads the latest new_theory setting; a notification needs both a value of 1 and
				// at least one inserted article.
				if (is_from_gcm) {
					int is_notification_enable=0;
					String query1 = "Select value "
							+ " FROM notification"
							+ " where type='new_theory' "
							+ "ORDER BY id"
							+ " DESC LIMIT 1";
					Cursor friendCursor1 = database.rawQuery(query1, null);
					friendCursor1.moveToFirst();
					if (!friendCursor1.isAfterLast()) {
						do {
							is_notification_enable=friendCursor1.getInt(0);
						} while (friendCursor1.moveToNext());
					}
					friendCursor1.close();
					if(is_notification_enable==1 && total_article_download>0)
					DisplayNewArticlesNotification();
					else
						System.out.println("Notification skipped");
					
				}
				else {
					
				// After a cancel no dialog appears. The throttle case is checked first because
				// is_everything_ok is also false when the download was skipped.
				if (!is_cancalled) {
					Asycdialog.dismiss();
					if(time_difference <12*60)
					{
						open_dialog("Theory Articles are up to date !! \n\n Last Sync "+String.valueOf(time_difference)+" Minutes Ago");
					}
					else if(!is_everything_ok)
					{
						open_dialog("Downloading Failed !! \n\n Please check your internet connection and try again");
					}
					else if(total_article_download>0 )
					{
						open_dialog("Downloading Complete !! \n\n Dowloaded "+String.valueOf(total_article_download)+" New Articles !!");
					}
					else
					{
						open_dialog("Downloading Complete !! \n\n No new Articles Found");
					}
				}
				
				}
			} catch (Exception e) {
			}
			// Runs after the try whatever the outcome, closing the database this object opened.
			database.close();
		}

	}
	private void DisplayNewArticlesNotification() {
		
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// For example, a count of 3 gives "3 New  Detailed Articles Added".
		String local_title= String.valueOf(total_article_download)+" New  Detailed Articles Added";
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("source", "notification");
		// FLAG_UPDATE_CURRENT with request code 0 reuses a matching pending intent and replaces
		// its extras; a tap opens MainActivity with source set to notification.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getResources().getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(local_title))
				.setContentText(local_title);
		mBuilder.setContentIntent(contentIntent);
		Notification notification = mBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The fixed id 2 makes a newer notification replace an earlier unread one;
		// FLAG_AUTO_CANCEL removes it once tapped.
		mNotificationManager.notify(2, notification);
		Log.d("",
				"Notification sent successfully.");
	}
}
