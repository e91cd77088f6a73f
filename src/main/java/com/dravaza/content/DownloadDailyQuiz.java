/*
 * Builds quiz lists from a JSON string passed in a Bundle, copying each list's questions out of
 * the app's main database into a separate quiz database, and may then post a notification. The
 * constructor stores the extras, opens the quiz database in the database field and starts
 * GetDataFromServer. On the main thread the task reads the newest stored list id. In the
 * background it inserts only entries with a larger id and copies their questions by id from the
 * ssc_gk table. Afterwards it checks the 'daily_quiz' setting and closes the quiz database.
 */
package com.dravaza.content;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dravaza.englishgrammar.DailyQuizList;
import com.dravaza.englishgrammar.R;
import com.dravaza.englishgrammar.helper.ExternalDbOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class DownloadDailyQuiz {
	String type = "daily";
	/**
	 * Holds JSON text with a "details" array, which doInBackground parses directly; this class
	 * makes no network request.
	 */
	String url = "";
	String title = "";
	/**
	 * Language code from resources, used to find the newest stored list. doInBackground declares
	 * its own local language, read from each entry.
	 */
	String language = "";
	int server_id = 0;
	private SQLiteDatabase  database;
	Context context;
	private NotificationManager mNotificationManager;
	public DownloadDailyQuiz(Bundle extras, Context localContext) {
		context = localContext;

		url = (String) extras.get("url");
		type = (String) extras.get("list_type");
		title = (String) extras.get("title");
		language = context.getResources().getString(R.string.language_code);
		Log.d("New Questions","Checking new daily current affairs");
		try {
			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(context, context.getResources().getString(R.string.online_quiz_db_name));
			database = dbOpenHelper.openDataBase();

			GetDataFromServer gatedata = new GetDataFromServer();
			gatedata.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void DisplayNewArticlesNotification(){	
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(context, DailyQuizList.class);
		notificationIntent.putExtra("source", "notification");
		notificationIntent.putExtra("list_type", type);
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
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		// Uses the same id 2 as the current-affairs notification, so each replaces the other.
		mNotificationManager.notify(2, n);

		Log.d("","Notification sent successfully.");
	}	



	@SuppressLint("SimpleDateFormat")
	class GetDataFromServer extends AsyncTask<Void, Void, Void> {
		/**
		 * Highest stored server_id for this type and language, or 0 when there is none. Only
		 * entries above it are imported.
		 */
		int current_server_question_id = 0;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String query = "Select server_id  FROM current_affairs_list  where (list_type = ? AND language = ?) " +
					" ORDER BY server_id DESC LIMIT 1"; 
			Cursor friendCursor = database.rawQuery(query, new String[] {type, language});
			friendCursor.moveToFirst();
			if (friendCursor.isAfterLast() == false) {
				do {
					current_server_question_id = friendCursor.getInt(0);

				} while (friendCursor.moveToNext());
			}else {
				current_server_question_id = 0;
			}
			friendCursor.close();	
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				
				JSONArray details;
				JSONObject c;
				int server_id;
				int total_questions;
				String date,quiz_name,language;


				/** Open External Databases**/ 
				ExternalDbOpenHelper dbOpenHelper1 = new ExternalDbOpenHelper(context,context.getResources().getString(R.string.database_name));
				// The main database supplies the question text and stays open until every entry
				// has been processed.
				SQLiteDatabase database1 = dbOpenHelper1.openDataBase();

				JSONObject json = new JSONObject(url);
				details = json.getJSONArray("details");

				// Each entry needs date, quiz_name, language, id, total_questions and q_ids. Any
				// failure jumps to the outer catch and ends the run, and lists inserted before it
				// stay.
				for (int i = 0; i < details.length(); i++) {
					Log.e("yes", "downloading questions");
					c = details.getJSONObject(i);

					date = c.getString("date");
					quiz_name = c.getString("quiz_name");
					language = c.getString("language");
					server_id = Integer.parseInt(c.getString("id"));
					total_questions = Integer.parseInt(c.getString("total_questions"));

					// Both counts start at total_questions and are corrected by the UPDATE that
					// runs after each copied id.
					if (server_id>current_server_question_id) {
						/** Creating http query for inserting data into local db. **/
						String http_question_insert_query = "INSERT INTO  current_affairs_list ( " +
								"server_id,language,name,date,total_questions,downloaded_questions,list_type)" +
								" VALUES "+
								"("+server_id+", ?, ?, ?, "+total_questions+
								", "+total_questions+", ?)";
						Log.e("List query", http_question_insert_query);
						/**Write Query in Database**/
						database.execSQL(http_question_insert_query, new Object[] {language, quiz_name, date, type});	


						/** GET Question Ids From current list of quiz  **/
						String question_ids = c.getString("q_ids");
						// q_ids is a comma-separated list of ssc_gk server ids.
						String [] questions = question_ids.split(",");

						/** Prepare Database Query **/
						String http_insert_Question_query =   "INSERT INTO  current_affairs_question ( "+
								"list_server_id,question,option_a," +
								"option_b,option_c,option_d," +
								"ans,description," +
								"attampted,server_id," +
								"local_id,list_type" +
								") values" +
								" (?, ?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";	
						SQLiteStatement stmt = database.compileStatement(http_insert_Question_query);	
						// int_i numbers the rows in the order they are copied. Because ids are
						// read backwards, for q_ids "11,12,13" with total 3, 13 gets local_id 1,
						// 12 gets 2 and 11 gets 3, provided all are found.
						int int_i = 0;
						int ques_count = 0;
						// Indexes run from total_questions-1 down to 0. For total 3, indexes 2, 1
						// and 0 are read. q_ids needs at least total_questions items, or the array
						// access throws and ends the whole run.
						for (int i1 = total_questions - 1; i1 >= 0; i1--) {	
							int question_server_id = Integer.parseInt(questions[i1]);
							// An id with no ssc_gk row gives an empty cursor and is skipped
							// without error. Every matching row is copied.
							String query1 = "SELECT question,option_a,option_b,option_c,option_d,ans,description,server_id from ssc_gk where server_id = "+question_server_id;
							Cursor friendCursor1 = database1.rawQuery(query1, null);
							friendCursor1.moveToFirst();
							if( friendCursor1.isAfterLast() == false)	{
								do {
									ques_count++;
									int_i++;

									/** binding feild in database **/
									stmt.bindDouble(1, server_id);
									stmt.bindString(2, friendCursor1.getString(0));
									stmt.bindString(3, friendCursor1.getString(1));
									stmt.bindString(4, friendCursor1.getString(2));
									stmt.bindString(5, friendCursor1.getString(3));
									stmt.bindString(6, friendCursor1.getString(4));
									stmt.bindString(7, friendCursor1.getString(5));
									stmt.bindString(8, friendCursor1.getString(6));
									stmt.bindDouble(9, 0);
									// Column 10 gets the question's own server_id as stored in
									// ssc_gk.
									stmt.bindDouble(10, friendCursor1.getInt(7));
									stmt.bindDouble(11, int_i);	
									stmt.bindString(12, type);	
									stmt.execute();
									stmt.clearBindings();	
								}while (friendCursor1.moveToNext());
							}
							friendCursor1.close();	
							// Runs after each id, so both totals end as the number of rows copied.
							// For example, 10 ids with 2 missing give 8. Only the list being filled
							// (its server_id and list type) is updated.
							http_question_insert_query = "UPDATE current_affairs_list set total_questions = "+ques_count+", downloaded_questions = "+ques_count+" where server_id = "+server_id+" AND list_type = ?";
							database.execSQL(http_question_insert_query, new Object[] {type});
						}
						stmt.close();


					}					
				}
				database1.close();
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
				ExternalDbOpenHelper dbOpenHelper1 = new ExternalDbOpenHelper(context,context.getResources().getString(R.string.database_name));
				SQLiteDatabase database1 = dbOpenHelper1.openDataBase();
				String query1;
				Cursor friendCursor1;
				int is_notification_enable = 0;
				query1 = "Select value  FROM notification where type='daily_quiz' ORDER BY id DESC LIMIT 1"; 
				friendCursor1 = database1.rawQuery(query1, null);
				friendCursor1.moveToFirst();
				if (friendCursor1.isAfterLast() == false) {
					do {
						is_notification_enable = friendCursor1.getInt(0);

					} while (friendCursor1.moveToNext());
				}
				friendCursor1.close();	
				database1.close();
				if (is_notification_enable==1) {
					DisplayNewArticlesNotification();
				}else {
					System.out.println("Notification skipped");
				}	
			} catch (Exception e) {
			}
			// Closed outside the try, so the quiz database is closed whether or not the setting
			// could be read.
			database.close();

		}		
	}
}
