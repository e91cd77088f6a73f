/*
 * Fetches current-affairs lists and their questions in the background, stores them in a local
 * SQLite database and may then post a notification. The constructor takes the list type, a title
 * and a JSON string of list entries from a Bundle. It opens the database kept in the database
 * field and starts GetCaFromServer. That task reads the newest stored list id on the main thread,
 * then in the background inserts newer lists, downloads questions for recent lists that have none,
 * deletes questions named in a remote removal list and updates ratings. Its last step checks a
 * setting in a second database, shows the notification if that setting is on, and closes the
 * database field.
 */
package com.dravaza.content;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dravaza.englishgrammar.DailyCurrentAffairsList;
import com.dravaza.englishgrammar.R;
import com.dravaza.englishgrammar.helper.ExternalDbOpenHelper;
import com.dravaza.englishgrammar.helper.JSONParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class DownloadDailyCA {
	/**
	 * The constructor overwrites this from the Bundle. It selects the list kind in every query,
	 * and the value "daily" also picks the daily list file and the short date format.
	 */
	String type = "daily";
	/**
	 * Holds JSON text with a "details" array of list entries. It is used in place of the remote
	 * list only when more than 5 lists of this type and language are already stored.
	 */
	String question_ids = "";
	String title = "";
	/**
	 * Set from each downloaded question's category id, so the last question processed leaves its
	 * value here.
	 */
	int server_id = 0;
	/**
	 * Opened in the constructor and closed at the end of onPostExecute. Every query in the task
	 * uses it, so a second run of the task on the same instance would find it closed.
	 */
	private SQLiteDatabase  database;
	Context context;
	private NotificationManager mNotificationManager;
	/**
	 * The extras are read by key with unchecked casts, so a missing key leaves that field null.
	 * Any exception while opening the database or starting the task is only printed, and no
	 * download happens.
	 */
	public DownloadDailyCA(Bundle extras, Context localContext) {
		context = localContext;
		question_ids = (String) extras.get("question_ids");
		type = (String) extras.get("list_type");
		title = (String) extras.get("title");
		Log.d("New Questions","Checking new daily current affairs");
		try {
			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(context, context.getResources().getString(R.string.ca_quiz_db_name));
			database = dbOpenHelper.openDataBase();
			
			GetCaFromServer gatedata = new GetCaFromServer();
			// AsyncTask requires execute to be called on the main thread, so this constructor has
			// to be called there too. onPreExecute runs before this call returns.
			gatedata.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void DisplayNewArticlesNotification(){	
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(context, DailyCurrentAffairsList.class);
		notificationIntent.putExtra("source", "notification");
		notificationIntent.putExtra("list_type", type);
		// With FLAG_UPDATE_CURRENT, an existing matching PendingIntent is kept but gets these new
		// extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);		

		NotificationCompat.Builder  mBuilder =
				new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(context.getResources().getString(R.string.app_name))
		.setStyle(new NotificationCompat.BigTextStyle()
		.bigText(title))
		.setContentText(title);

		mBuilder.setContentIntent(contentIntent);

		Notification n = mBuilder.build();
		// Auto-cancel removes the notification once the user taps it.
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		// Id 2 is also used by DownloadDailyQuiz, so a later post from either class replaces the
		// notification already shown.
		mNotificationManager.notify(2, n);

		Log.d("","Notification sent successfully.");
	}	

	

	@SuppressLint("SimpleDateFormat")
	class GetCaFromServer extends AsyncTask<Void, Void, Void> {
		ProgressDialog Asycdialog = new ProgressDialog(context);
		/**
		 * Highest server_id already stored for this type and language, or 0 if there is none. Only
		 * list entries with a larger id are inserted.
		 */
		private int current_server_question_id;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String query;

			// Sorting descending with LIMIT 1 yields the maximum server_id, so the do-while below
			// runs at most once.
			query = "Select server_id  FROM current_affairs_list  where (list_type = ? AND language = ?) " +
					" ORDER BY server_id DESC LIMIT 1"; 
			Cursor friendCursor = database.rawQuery(query, new String[] {type, context.getResources().getString(R.string.language_code)});
			friendCursor.moveToFirst();
			if (friendCursor.isAfterLast() == false) {
				do {
					current_server_question_id = friendCursor.getInt(0);

				} while (friendCursor.moveToNext());
			}else {
				// An empty table gives 0, so every incoming list entry counts as new.
				current_server_question_id = 0;
			}
			friendCursor.close();	
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				JSONObject json;
				JSONArray details;
				JSONObject c;
				int server_id;
				int total_questions;
				String date,language,url;
				int i;
				DateFormat originalFormat;
				DateFormat targetFormat ;
				Date convertedDate;
				String query;
				int total_days = 0;
				// count(*) returns exactly one row even when nothing matches, so an empty table
				// gives 0. ORDER BY and LIMIT leave that single row unchanged.
				query = "Select count(*) as num  FROM current_affairs_list  where (list_type = ? AND language = ?) " +
						" ORDER BY server_id DESC LIMIT 1"; 
				Cursor friendCursor = database.rawQuery(query, new String[] {type, context.getResources().getString(R.string.language_code)});
				friendCursor.moveToFirst();
				if (friendCursor.isAfterLast() == false) {
					do {
						total_days = friendCursor.getInt(0);

					} while (friendCursor.moveToNext());
				}
				friendCursor.close();	
				Log.d("Total days",String.valueOf(total_days));

				// With more than 5 stored lists, the entries come from the question_ids extra.
				// With 5 or fewer (0 on first use), the full list is fetched from a remote file
				// chosen by type, with the language code in its name.
				if (total_days>5) {
					json = new JSONObject(question_ids);
					details = json.getJSONArray("details");				
				}else {
					
					if (type.equals("daily")) {
						url = "https://mg-daily-ca.s3.amazonaws.com/"+context.getResources().getString(R.string.language_code)+"_list.json";
					}else {
						url = "https://mg-daily-ca.s3.amazonaws.com/monthly_"+context.getResources().getString(R.string.language_code)+"_list.json";	
					}
					/** Creating JSON Parser instance **/
					JSONParser jParser = new JSONParser();

					/** getting JSON string from URL **/
					json = jParser.readJsonFromUrl(url);
					details = json.getJSONArray("details");
				}


				/** looping through All quiz List **/
				for (i = 0; i < details.length(); i++) {
					c = details.getJSONObject(i);	

					if (type.equals("daily")) {
						date = c.getString("date");
						// Daily dates become short month, two-digit day and year. Monthly dates
						// further down become full month name and year.
						originalFormat = new SimpleDateFormat("yyyy-MM-dd");
						targetFormat = new SimpleDateFormat("MMM dd, yyyy");
						convertedDate = originalFormat.parse(date);
						date = targetFormat.format(convertedDate);	
					}else {
						date = c.getString("date");
						originalFormat = new SimpleDateFormat("yyyy-MM-dd");
						targetFormat = new SimpleDateFormat("MMMM, yyyy");
						convertedDate = originalFormat.parse(date);
						date = targetFormat.format(convertedDate);	
					}				
					language = c.getString("lan");
					server_id = Integer.parseInt(c.getString("id"));
					total_questions = Integer.parseInt(c.getString("t_q"));
					url = c.getString("url");

					// Ids are compared with the stored maximum rather than checked one by one. A
					// repeated run adds no duplicates, and an entry older than the newest stored
					// list is never added.
					if (server_id>current_server_question_id) {
						String http_question_insert_query;

						// server_id and total_questions are ints placed straight into the SQL; the
						// string values are bound. The formatted date fills both the name and date
						// columns.
						http_question_insert_query =  "INSERT INTO  current_affairs_list ( " +
								"server_id,language,name,date,total_questions,url,list_type)" +
								" VALUES "+
								"("+server_id+", ?, ?, ?, "+total_questions+"," +
								" ?, ?)";
						/**Write Query in Database**/
						database.execSQL(http_question_insert_query, new Object[] {language, date, date, url, type});	
					}


				}

				/** Downloading New Questions**/
				String url2="";	
				int j;
				// Only the 30 newest lists of this type and language are checked, so older lists
				// without questions are not filled here.
				String query1 = "Select url,server_id  FROM current_affairs_list  where (list_type = ? AND language = ? ) " +
						" ORDER BY server_id DESC LIMIT 30"; 

				System.out.println(query1);

				Cursor friendCursor1 = database.rawQuery(query1, new String[] {type, context.getResources().getString(R.string.language_code)});
				friendCursor1.moveToFirst();
				if (friendCursor1.isAfterLast() == false) {
					do {
						url = friendCursor1.getString(0);

						// Counts stored questions whose list_server_id equals this list's
						// server_id. A count of 0 or less triggers the download.
						String q2 = "Select count(*) as num  FROM current_affairs_question " +
								"where " + 
								"(list_server_id = "+friendCursor1.getInt(1)+" and list_type = ?)";
						int available_questions = 0;
						Cursor friendCursor2 = database.rawQuery(q2, new String[] {type});
						friendCursor2.moveToFirst();
						if (friendCursor2.isAfterLast() == false) {
							do {
								available_questions = friendCursor2.getInt(0);
							} while (friendCursor2.moveToNext());
						}
						friendCursor2.close();

						j=0;
						if (available_questions<=0) {
							// Errors here are caught per list, so a bad question file stops only
							// this list. Rows already inserted for it stay in the table.
							try {
								int local_id;
								/** Creating JSON Parser instance **/
								JSONParser jParser = new JSONParser();
								/** getting JSON string from URL **/
								json = jParser.readJsonFromUrl(url);
								details = json.getJSONArray("details");

								// local_id numbers the questions 1, 2, 3… in the order they appear
								// in the file.
								local_id = 0;
								String question,description, option_a,option_b,option_c,option_d,ans1;
								int ct,attampted,server_id1;
								SQLiteStatement stmt;
								String http_insert_Question_query =   "INSERT INTO  current_affairs_question ( "+
										"list_server_id,question,option_a," +
										"option_b,option_c,option_d," +
										"ans,description," +
										"attampted,server_id," +
										"local_id,list_type" +
										") values" +
										" (?, ?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";	
								stmt = database.compileStatement(http_insert_Question_query);	
								/** looping through All quiz List **/
								for (i = 0; i < details.length(); i++) {
									j++;
									local_id++;
									c = details.getJSONObject(i);		
									
									// Daily files give cat_id. When reading it throws,
									// month_cat_id is tried, and if that also fails the exception
									// reaches the per-list catch.
									try {
										ct =  Integer.parseInt(c.getString("cat_id"));	
									} catch (Exception e) {
										ct =  Integer.parseInt(c.getString("month_cat_id"));	
									}
									
									// The category id is stored as list_server_id. The count query
									// above matches on that column, so this list is seen as filled
									// only when the category id equals its server_id.
									server_id1 = ct;
									DownloadDailyCA.this.server_id = ct;
									// This assigns the method's local server_id, which holds the
									// question's own id for column 10. The wrong-question deletes
									// and the rating updates match on that column.
									server_id = Integer.parseInt(c.getString("id"));
									question = c.getString("question");
									option_a = c.getString("option_a");
									option_b = c.getString("option_b");
									option_c = c.getString("option_c");
									option_d = c.getString("option_d");
									ans1 = c.getString("ans");
									description = c.getString("description");							
									attampted =  0;

									// Integer values are bound with bindDouble. Bind positions
									// follow the column order of the INSERT above.
									stmt.bindDouble(1, server_id1);
									stmt.bindString(2, question);
									stmt.bindString(3, option_a);
									stmt.bindString(4, option_b);
									stmt.bindString(5, option_c);
									stmt.bindString(6, option_d);
									stmt.bindString(7, ans1);
									stmt.bindString(8, description);
									stmt.bindDouble(9, attampted);
									stmt.bindDouble(10, server_id);
									stmt.bindDouble(11, local_id);	
									stmt.bindString(12, type);	
									stmt.execute();
									// clearBindings resets the compiled statement so it can be
									// reused for the next question.
									stmt.clearBindings();

								}
								stmt.close();
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
						// j is 0 when the questions were already stored; that list keeps its count.
						if (j > 0) {
						String http_insert_Quiz_query =   "UPDATE current_affairs_list set downloaded_questions = "+j+"  where (server_id = " +friendCursor1.getInt(1)+" and list_type = ?)";	
						/**Write Query in Database**/
						database.execSQL(http_insert_Quiz_query, new Object[] {type});	
						}

					} while (friendCursor1.moveToNext());
				}
				friendCursor1.close();	

				
				/** Syncing Wrong Questions Ids **/  
				System.out.println("syncing wrong questions");
				// The removal file is chosen by language only, so it deletes daily and monthly
				// questions alike.
				url2 = "https://mg-daily-ca.s3.amazonaws.com/"+context.getResources().getString(R.string.language_code)+"_wrong_questions.json";
				/** Creating JSON Parser instance **/
				JSONParser jParser2 = new JSONParser();
				/** getting JSON string from URL **/
				json = jParser2.readJsonFromUrl(url2);
				details = json.getJSONArray("details");		


				/** looping through All quiz List **/
				String http_delete_Question_query;
				for (i = 0; i < details.length(); i++) {
					c = details.getJSONObject(i);

					/** Read question id from json and delete it from SQLITE database **/								
					server_id = Integer.parseInt(c.getString("id"));
					// Deletes by question server_id across all lists. An id that is not stored
					// deletes nothing.
					http_delete_Question_query =   "DELETE FROM current_affairs_question where server_id =" +server_id;	
					/**Write Query in Database**/
					database.execSQL(http_delete_Question_query);
				}

				/** Syncing Rating of all Quiz **/  
				System.out.println("syncing Question Rating");
				url2 = "https://mg-daily-ca.s3.amazonaws.com/"+context.getResources().getString(R.string.language_code)+"_rating.json";
				/** Creating JSON Parser instance **/
				JSONParser jParser3 = new JSONParser();
				/** getting JSON string from URL **/
				json = jParser3.readJsonFromUrl(url2);
				details = json.getJSONArray("details");		


				/** looping through All quiz List **/
				int t_r;
				int t_v;
				int avg_r;
				// Each entry needs id, r and v. Ids that are not stored update no rows.
				for (i = 0; i < details.length(); i++) {
					c = details.getJSONObject(i);

					server_id = Integer.parseInt(c.getString("id"));
					t_r =  Integer.parseInt(c.getString("r"));	
					t_v =  Integer.parseInt(c.getString("v"));
					// Rating is scaled by 10 with integer division: r=37, v=10 gives 37. A "v" of
					// 0 gives 0.
					avg_r = t_v == 0 ? 0 : (t_r*10)/t_v;
					String http_insert_Quiz_query =   "UPDATE current_affairs_question set " +
							"total_rating = "+t_r+", total_votes = "+t_v+"," +
							" average_rating = "+avg_r+" where server_id =" +server_id;	
					/**Write Query in Database**/
					database.execSQL(http_insert_Quiz_query);					

				}
				return null;	
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			/** Open Database**/ 
			try {
				// onPostExecute runs on the main thread after doInBackground, including after an
				// early return on error. The setting is read from the app's main database, not
				// from the content database.
				ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(context,context.getResources().getString(R.string.database_name));
				SQLiteDatabase database2 = dbOpenHelper.openDataBase();
				String query;
				int is_notification_enable = 0;
				// The newest 'daily_ca' row decides. If there is no row the value stays 0 and no
				// notification is shown.
				query = "Select value  FROM notification where type='daily_ca' ORDER BY id DESC LIMIT 1"; 
				Cursor friendCursor = database2.rawQuery(query, null);
				friendCursor.moveToFirst();
				if (friendCursor.isAfterLast() == false) {
					do {
						is_notification_enable = friendCursor.getInt(0);

					} while (friendCursor.moveToNext());
				}
				friendCursor.close();	
				database2.close();

				if (is_notification_enable==1) {
					DisplayNewArticlesNotification();
				}else {
					System.out.println("Notification skipped");
				}	
			} catch (Exception e) {
			}
			// This sits outside the try, so the content database is closed whether or not the
			// setting could be read.
			database.close();

		}		
	}

}
