/*
 * Synchronises detailed current-affairs articles from remote JSON feeds into the local SQLite
 * database, then reports the outcome. Either constructor opens the database and starts
 * GetCaFromServer. Its onPreExecute reads the highest local server_id and the last sync time. If
 * at least 720 minutes have passed, doInBackground inserts newer articles (only when
 * online_server_id is above the local maximum), then applies server deletions and rating totals.
 * onPostExecute recounts articles per topic, shows a dialog or a notification, and closes the
 * database. The instance fields carry state between these stages.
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

import com.dravaza.englishgrammar.DetailedCurrentAffairsTopic;
import com.dravaza.englishgrammar.R;
import com.dravaza.englishgrammar.helper.ExternalDbOpenHelper;
import com.dravaza.englishgrammar.helper.JSONParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadDetailCA {

	/**
	 * Articles are fetched only when this is above the highest local server_id. The manual
	 * constructor sets it to Integer.MAX_VALUE, so the check passes for any smaller local id.
	 */
	private int online_server_id = 1000000;
	/**
	 * Starts as the highest stored server_id and is raised on each insert, so later lists and rows
	 * skip ids already stored.
	 */
	private int current_local_question_id = 0;
	private NotificationManager mNotificationManager;
	/**
	 * Counts inserted rows; both the completion message and the decision to notify depend on it.
	 */
	private int total_article_download = 0;
	String type = "detailCA";
	/**
	 * Formatted current time, written into last_sync when a sync starts; the catch block uses it
	 * to delete that same row.
	 */
	String sync_start = "2014/08/11 20:59:34";
	String last_sync = "2014/08/11 20:59:34";
	
	/**
	 * Whole minutes between the last recorded sync and now; a sync runs only at 720 or more.
	 */
	int time_difference = 0;
	/**
	 * Becomes true only after downloads, deletions and rating updates all finish without an
	 * exception.
	 */
	Boolean is_everything_ok = false;
	/**
	 * Set by cancelling the progress dialog; it only suppresses the result dialog, while the
	 * background work continues.
	 */
	Boolean is_cancalled = false;
	Boolean is_from_gcm = false;

	private SQLiteDatabase database;

	Context context;
	
	/**
	 * Manual sync: shows a progress dialog and a result dialog. A failure opening the database or
	 * starting the task is printed and swallowed.
	 */
	public DownloadDetailCA(Context localContext){
		//Intialisations
		context = localContext;

		//new questions to fetch will start after this id,.
		this.online_server_id = Integer.MAX_VALUE;

		is_from_gcm = false;

		Log.d("Update Button Pressed","Checking new Questions");
		try{
			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(context, context.getResources().getString(R.string.database_name));
			database = dbOpenHelper.openDataBase();

			//Fetching new questions from server
			GetCaFromServer gatedata = new GetCaFromServer();   
			gatedata.execute();
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * Push-triggered sync: "question_id" is parsed outside the try, so a missing or non-numeric
	 * value throws before the database is opened.
	 */
	public DownloadDetailCA(Bundle extras, Context localContext){
		//Initialising
		context = localContext;
		online_server_id = Integer.parseInt((String)extras.get("question_id"));

		Log.d("New Questions","Checking new Current Affairs");

		is_from_gcm = true;

		try{
			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(context, context.getResources().getString(R.string.database_name));
			database = dbOpenHelper.openDataBase();

			//Fetching new questions from server
			GetCaFromServer gatedata = new GetCaFromServer();   
			gatedata.execute();

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds an untitled dialog from dialog_sync_complete showing the message; its finish button
	 * only dismisses it.
	 */
	private void open_dialog(String message){
		 final Dialog dialog = new Dialog(context);
 		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
 		dialog.setContentView(R.layout.dialog_sync_complete);
 		TextView cancel_button = (TextView) dialog.findViewById(R.id.tv_finish_button);
 		TextView tv_sync_message = (TextView) dialog.findViewById(R.id.tv_sync_message);
 		tv_sync_message.setText(message);
 		
 		dialog.show();
 		
 		// if button is clicked, close the custom dialog
 		cancel_button.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				
 				dialog.dismiss();
 				
 			}
 		});

	}
	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread;
	 * the three communicate only through the outer fields.
	 */
	class GetCaFromServer extends AsyncTask<Void, Void, Void> {
		/**
		 * Created with every task but shown only for manual syncs; onPostExecute dismisses it only
		 * on the uncancelled manual path.
		 */
		ProgressDialog Asycdialog = new ProgressDialog(context);
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//Fetching Max Question Id
			
			if(!is_from_gcm){
				Asycdialog.setMessage("Checking server for new Current Affairs...\n\n Estimated Time : \n For 2G: 90 Seconds \n For 3G: 15 Seconds");
				Asycdialog.setCancelable(true);
				Asycdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						is_cancalled = true;
					}
				});
				Asycdialog.show();
			}
			
			// LIMIT 1 yields at most one row; an empty table leaves current_local_question_id at
			// 0, so every article counts as new.
			String query5 = "Select server_id  FROM detailed_current_affairs_questions  ORDER BY server_id DESC LIMIT 1";
			Cursor friendCursor = database.rawQuery(query5, null);
			friendCursor.moveToFirst();
			if (!friendCursor.isAfterLast()) {
				do {

					current_local_question_id = friendCursor.getInt(0);

				} while (friendCursor.moveToNext());
			}
			
			
			friendCursor.close();
			//checking last sync.
			String query111 = "Select last_sync  FROM last_sync where type='"+type+"' ORDER BY id DESC LIMIT 1";
			// Takes the newest row for this type. A null or absent value falls back to the fixed
			// default timestamp, so a first run normally exceeds the 720-minute threshold.
			Cursor friendCursor11 = database.rawQuery(query111, null);
			friendCursor11.moveToFirst();
			if (!friendCursor11.isAfterLast()) {
				do {

					last_sync  = friendCursor11.getString(0);
					if (last_sync == null){
						last_sync = "2014/08/11 20:59:34";
					}

				} while (friendCursor11.moveToNext());
			} else{
				last_sync = "2014/08/11 20:59:34";
			}
			friendCursor11.close();
			//Last Sync block ends
			
			try{
				//getting current time
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				// Now is formatted and reparsed with the same pattern, so both dates lose
				// milliseconds; e.g. 12h30m apart gives 45,000,000 ms / 60,000 = 750 minutes.
				// Math.abs counts a clock set backwards as elapsed time. A parse failure leaves 0,
				// which skips the sync and reports "up to date".
				Calendar cal = Calendar.getInstance();
				sync_start = dateFormat.format(cal.getTime());

				Date d1 = dateFormat.parse(last_sync);
				Date d2 = dateFormat.parse(sync_start);
				long diff = d2.getTime() - d1.getTime();
				time_difference = (int) (diff / (60 * 1000));
				time_difference = Math.abs(time_difference);

				Log.d("Time diffrence in last sync",String.valueOf(time_difference)+" Minutes");


			}catch(Exception e){
				e.printStackTrace();
			}

		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// Everything below, including deletions and ratings, runs only when the 12-hour gap
			// has passed.
			if(time_difference>=720){
				//inserting sync start time
				String query_raw = "INSERT INTO last_sync (last_sync,type) values ('"+sync_start+"','"+type+"')";
				// The start time is recorded before downloading; on any failure the catch removes
				// it, so the failed attempt does not count as a sync.
				database.execSQL(query_raw);
				System.out.println(query_raw);

				//Starting Data download
				try{
					
					
					JSONArray details;

					// When the pushed id is not above the local maximum, article download is
					// skipped, but deletions and ratings still run.
					if(online_server_id>current_local_question_id){
						String url11 = "https://articles.example/"+context.getResources().getString(R.string.language_code)+"_detail_ca_list.json";
								JSONParser jParser11 = new JSONParser();

								// get JSON data from URL
								JSONObject json11 = jParser11.readJsonFromUrl(url11);
								JSONArray details11 = json11.getJSONArray("details");

								
								// Each index entry gives an "end" id and a list "url"; only lists
								// ending at or above the local maximum are fetched. E.g. with
								// local max 150, entries ending at 100 and 200 fetch only the
								// second.
								for(int i=0; i < details11.length(); i++){
									JSONObject c = details11.getJSONObject(i);
									String url;
									String question_end = c.getString("end");  
									int question_end_int = Integer.parseInt(question_end);

									if (current_local_question_id<=question_end_int){
										//Downloading the list that holds newer articles
										url = c.getString("url");
										System.out.println(url);
												JSONParser jParser = new JSONParser();

												// get JSON data from URL
												JSONObject json = jParser.readJsonFromUrl(url);
												details = json.getJSONArray("details");

												//Inserting in fast manner
												String query2 = "INSERT INTO  detailed_current_affairs_questions ( server_id, cat_id,language,heading,article,source,date,written_by) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
												// One compiled statement is reused for every row of
												// a list; clearBindings resets it between rows, and
												// it is closed after the list.
												SQLiteStatement stmt = database.compileStatement(query2);

												for(int i1=0; i1 < details.length(); i1++){
													JSONObject c1 = details.getJSONObject(i1);


													//Downloading only articles newer than the latest local one
													if(current_local_question_id < Integer.parseInt(c1.getString("id"))){

														total_article_download++;
														int server_id = Integer.parseInt(c1.getString("id"));
														current_local_question_id = server_id; 
														int cat_id = Integer.parseInt(c1.getString("cat_id"));
														String language = c1.getString("language");
														String heading = c1.getString("heading");
														String article = c1.getString("article");
														String source = c1.getString("source");
														String date = c1.getString("date");
														String written_by = c1.getString("written_by");

														// The integer ids are bound through bindDouble.
														stmt.bindDouble(1,server_id);
														stmt.bindDouble(2, cat_id);
														stmt.bindString(3, language);
														stmt.bindString(4, heading);
														stmt.bindString(5, article);
														stmt.bindString(6, source);
														stmt.bindString(7, date);
														stmt.bindString(8, written_by);

														stmt.execute();
														stmt.clearBindings();
													}


												}
												stmt.close();
											
									}

								}

				}
					
				//Deleting deleted Articles
				
				String url111 = "https://articles.example/"+context.getResources().getString(R.string.language_code)+"_deleted_articles.json";

				// The deletion feed lists ids to remove by server_id; an id not stored locally
				// deletes nothing.
				JSONParser jParser = new JSONParser();

				// get JSON data from URL
				JSONObject json = jParser.readJsonFromUrl(url111);
				details = json.getJSONArray("details");				

				for(int i1=0; i1 < details.length(); i1++){
					JSONObject c1 = details.getJSONObject(i1);
					int server_id = Integer.parseInt(c1.getString("id"));
					String query22 = "DELETE FROM detailed_current_affairs_questions where server_id ="+server_id;
										
										database.execSQL(query22);
				}
				
				
				//deletion ends
				
				//syncing rating code
				
				System.out.println("syncing Question Rating");
				//rating update for each questions based on questions id
				String url1111 = "https://articles.example/"+context.getResources().getString(R.string.language_code)+"_rating.json";
				
						// Rating feed entries carry an id, a rating total "r" and a vote count
						// "v". The average is integer total*10/votes, e.g. r=23, v=5 gives 230/5 =
						// 46. Zero votes gives 0 instead of dividing.
						JSONParser jParser1111 = new JSONParser();
				
						// get JSON data from URL
						JSONObject json1111 = jParser1111.readJsonFromUrl(url1111);
						JSONArray details1111 = json1111.getJSONArray("details");
						
										for(int i=0; i < details1111.length(); i++){
				
											JSONObject c = details1111.getJSONObject(i);
											
											//question details updated
											String server_id = c.getString("id");
											int online_id = Integer.parseInt(server_id);
											
											String rating = c.getString("r");
											int total_r = Integer.parseInt(rating);
											
											String votes = c.getString("v");
											int total_v = Integer.parseInt(votes);
											
											//Calculating average rating
											int average_rating = total_v == 0 ? 0 : total_r*10/total_v;
											
											//Updating rating details in the database
								        	String query2 = "UPDATE detailed_current_affairs_questions set total_rating = "+total_r+", total_votes = "+total_v+", average_rating = "+average_rating+" where server_id ="+online_id ;
								        	
								        	database.execSQL(query2);
								        	
										}
											
						//rating update ends
						is_everything_ok = true;

					
			} catch(Exception e){
				e.printStackTrace();
				// Any exception in the download, deletion or rating stage lands here and leaves
				// is_everything_ok false. Rows already inserted, deleted or updated before the
				// failure stay in place.
				database.execSQL("DELETE FROM last_sync where last_sync = ? and type = ?", new Object[] {sync_start, type});
			}
			}
			return null;
			}


		@Override
		protected void onPostExecute(Void result) {
			// Runs even when the sync was skipped. All topic counts are zeroed first, then set
			// from per-cat_id counts, so topics with no articles end at 0.
			super.onPostExecute(result);

			//updating articles in topics
			String query = "UPDATE  detailed_current_affairs_topics SET total_articles = 0";

			database.execSQL(query);


			String query11 = "SELECT cat_id,count(*) as num FROM detailed_current_affairs_questions  group by cat_id order by num desc";
			Cursor friendCursor11 = database.rawQuery(query11, null);
			friendCursor11.moveToFirst();
			if (!friendCursor11.isAfterLast()) {
				do {
					int tag =  friendCursor11.getInt(0);
					int Total_questions =  friendCursor11.getInt(1);

					String query111 = "UPDATE  detailed_current_affairs_topics SET total_articles =" + Total_questions + " where id = "+tag;

					database.execSQL(query111);


				} while (friendCursor11.moveToNext());
			}
			friendCursor11.close();
			//end updataing total questions

			Log.d("Total new Article", String.valueOf(total_article_download));

			try{
				// Push path: notifies only when the newest 'detail_ca' setting value is 1 and at
				// least one article was inserted.
				if(is_from_gcm){
					//checking if Notification is enabled..If enable..Display notification	  	
					//getting notification status

					int is_notification_enable = 0;

					String query1 = "Select value  FROM notification where type='detail_ca' ORDER BY id DESC LIMIT 1";
					Cursor friendCursor1 = database.rawQuery(query1, null);
					friendCursor1.moveToFirst();
					if (!friendCursor1.isAfterLast()) {
						do {
							is_notification_enable = friendCursor1.getInt(0);

						} while (friendCursor1.moveToNext());


					}
					friendCursor1.close();

					if(is_notification_enable==1 && total_article_download>0){

						DisplayNewArticlesNotification();


					}else{
						System.out.println("Notification skipped");
					}
				}


				else if(!is_cancalled){
						Asycdialog.dismiss();
						if(time_difference<720){
							open_dialog("Current Affairs are up to date !! \n\n Last Sync "+String.valueOf(time_difference)+" Minutes Ago");
						}
						else if(!is_everything_ok){
							open_dialog("Downloading Failed !! \n\n Please check your internet connection and try again");
						}
						else{
							if (total_article_download>0){
								open_dialog("Downloading Complete !! \n\n Dowloaded "+String.valueOf(total_article_download)+" New Current Affairs !!");
								
							} else {
								open_dialog("Downloading Complete !! \n\n No new Current Affairs Found");
								
							}
						}
					}

				} catch (Exception e){

				}
				// Closed on every path, after any exception from the block above is swallowed.
				database.close();

		}
	}

	/**
	 * Posts an auto-cancelling notification that opens DetailedCurrentAffairsTopic with source
	 * "notification". The fixed id 2 replaces any earlier notification with that id, and
	 * FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent.
	 */
	private void  DisplayNewArticlesNotification(){

		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		String local_title = String.valueOf(total_article_download)+" New  Detailed Current Affairs Added";

		Intent notificationIntent = new Intent(context, DetailedCurrentAffairsTopic.class);
		notificationIntent.putExtra("source", "notification");		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(context.getResources().getString(R.string.app_name))
		.setStyle(new NotificationCompat.BigTextStyle()
		.bigText(local_title))
		.setContentText(local_title);
		mBuilder.setContentIntent(contentIntent);
		android.app.Notification notification = mBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(2, notification);
		Log.d("", "Notification sent successfully.");
	}



} // Class ends
