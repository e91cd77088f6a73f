/*
 * Checks a remote question bank and copies new categories and questions into the local SQLite
 * database, then deletes server-listed question ids locally. Either constructor opens the database
 * and starts GetDataFromServer at once; one serves a manual update and the other a push Bundle
 * carrying "question_id". onPreExecute reads the newest local question id and last sync time,
 * doInBackground downloads only when at least 720 minutes have passed, and onPostExecute reports
 * by notification on the push path or by dialog otherwise. The three task phases share state
 * through the outer fields, each reading what the earlier phase wrote.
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

public class DownloadQuestions {
	
	
	private NotificationManager mNotificationManager;
	
	
	/**
	 * Highest question id reported by the caller; downloading proceeds only when it exceeds
	 * current_local_question_id, and both constructors overwrite this default.
	 */
	private  int online_server_id = 1000000;
	/**
	 * Highest server_id stored locally, read in onPreExecute and then advanced after every
	 * inserted question, so later index entries and files are compared against the newest id.
	 */
	private  int current_local_question_id = 0;
	/**
	 * Stays 0 when the sync is skipped or fails before the question loop finishes.
	 */
	private int total_questions_downloaded=0;
	Context context;
	private SQLiteDatabase database;
	String type = "question";
	
	/**
	 * Replaced by the current time in onPreExecute; the same pattern as the SimpleDateFormat
	 * there, so the fallback values parse.
	 */
	String sync_start = "2014/08/11 20:59:34";
	String last_sync ="2014/08/11 20:59:34";
	/**
	 * Whole minutes between last_sync and now, made non-negative by onPreExecute.
	 */
	int time_difference = 0;
	/**
	 * Set true only when doInBackground reaches the end of its try block; onPostExecute uses it to
	 * choose the failure message.
	 */
	Boolean is_everything_ok = false ;
	/**
	 * When true, onPostExecute shows no result dialog, though the download itself is not stopped.
	 */
	Boolean is_cancalled = false ; 
	Boolean is_from_gcm = false ;

	public DownloadQuestions(Context localContext)
	{
		
		context = localContext;
		// MAX_VALUE makes the server comparison in doInBackground pass for any smaller local id,
		// so a manual update always checks the server files.
		online_server_id = Integer.MAX_VALUE;
		is_from_gcm = false ; 
		Log.d("Update Button Pressed", "Checking new Questions");
        try {

            // The database must be open before execute because onPreExecute queries it; if opening
            // throws, the task is never started.
            ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(context, context.getResources().getString(R.string.database_name));
            database = dbOpenHelper.openDataBase();
            
            
            
            GetDataFromServer gatedata = new GetDataFromServer();
            gatedata.execute();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
		
	}
	
	public DownloadQuestions(Bundle extras,Context localContext)
	{
		
		context = localContext;
		// The extra must be a String of decimal digits; a non-String value throws
		// ClassCastException and a bad number throws NumberFormatException, both outside the try.
		online_server_id = Integer.parseInt((String) extras.get("question_id"));
		
		Log.d("New Questions", "Checking new Questions "+online_server_id);
		is_from_gcm = true ; 
		
        try {

            ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(context, context.getResources().getString(R.string.database_name));
            database = dbOpenHelper.openDataBase();
            
            GetDataFromServer gatedata = new GetDataFromServer();
            gatedata.execute();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
		
	}
	
	
	/**
	 * Shows the sync result in the dialog_sync_complete layout; its finish button only dismisses
	 * the dialog.
	 */
	private void open_dialog(String message)
	{
		
		final Dialog dialog = new Dialog(context);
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
	
	/**
	 * Runs one sync: onPreExecute on the UI thread gathers local state, doInBackground does
	 * network and database work, and onPostExecute reports and closes the database.
	 */
	class GetDataFromServer extends AsyncTask<Void, Void, Void>
	{
		
		/**
		 * Created with the task on the constructing thread, but shown only for manual updates.
		 */
		ProgressDialog Asycdialog = new ProgressDialog(context);
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(is_from_gcm == false){
	        	Asycdialog.setMessage("Checking server for new Questions...\n\n Estimated Time : \n For 2G: 180 Seconds \n For 3G: 30 Seconds" );
				Asycdialog.setCancelable(true);
				Asycdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						is_cancalled = true;
					}
				});
				Asycdialog.show();
	        }
			// With an empty table the id stays 0, so every server question counts as new.
			String selectQuery = "Select server_id  FROM ssc_gk  ORDER BY server_id DESC LIMIT 1";
		       
    		
    		Cursor friendCursor = database.rawQuery(selectQuery, null);
    		friendCursor.moveToFirst();
    		if (!friendCursor.isAfterLast()) {
                do {
                  
                    current_local_question_id = friendCursor.getInt(0);
                } while (friendCursor.moveToNext());
            }
            friendCursor.close();
            
            // type is the field's constant value; LIMIT 1 makes the loop run at most once.
            selectQuery = "Select last_sync  FROM last_sync where type='"+type+"' ORDER BY id DESC LIMIT 1";
            
       	 	friendCursor = database.rawQuery(selectQuery, null);
       	 	friendCursor.moveToFirst();
       	 	
       	 	if (!friendCursor.isAfterLast()) {
                do {
                  
                	last_sync  = friendCursor.getString(0);
                	// getString returns null for a NULL column, so the fixed fallback time is used
                	// instead.
                	if(last_sync == null)
                	{
                		last_sync = "2014/08/11 20:59:34";
                	}
                } while (friendCursor.moveToNext());
            }
       	 	else
       	 	{
       	 		last_sync = "2014/08/11 20:59:34";
       	 	}
       	 	friendCursor.close();
       	 	try
       	 	{
                
                
                
       	 		// Formatting the current time and parsing it again drops milliseconds; for example
       	 		// a last sync at 10:00:00 and now 22:30:00 give 45,000,000 ms, 750 minutes, which
       	 		// is at least 720 so the sync runs.
       	 		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
       	 		Calendar cal = Calendar.getInstance();
       	 		sync_start = dateFormat.format(cal.getTime());
       	 		Date d1 = dateFormat.parse(last_sync);
       	 		Date d2 = dateFormat.parse(sync_start);
       	 		long diff = d2.getTime()-d1.getTime();
       	 		time_difference = (int) (diff/(60*1000));
       	 		// The double cast applies before multiplying, so the root of the square gives the
       	 		// absolute value without int overflow; a stored time 30 minutes in the future
       	 		// yields 30.
       	 		time_difference =(int) Math.sqrt(((double) time_difference*time_difference));
       	 		
       	 		Log.d("Time diffrence in last sync",String.valueOf(time_difference)+" Minutes");
       	 	}
       	 	catch (Exception e)
       	 	{
       	 		// On a parse failure time_difference keeps its earlier value, 0 on a new instance,
       	 		// so the sync is skipped and the dialog reports the bank as up to date.
       	 		e.printStackTrace();
       	 	}
			
		}
			
		@Override
		protected Void doInBackground(Void... arg0) {
      
      // Counts inserted questions across every downloaded file.
      int j = 0;
      // sync at most once every 12 hours
      if(time_difference >= 720)
      {

    	  
    	  // The sync time is stored before any download; if the fetches below fail it is removed
    	  // again, so the 12-hour window does not start.
    	  String query_raw = "INSERT INTO last_sync (last_sync,type) values ('"+sync_start+"','"+type+"')";
    	  // Runs outside the try below, so a failure here is not undone by the rollback in the
    	  // catch.
    	  database.execSQL(query_raw);
    	  System.out.println(query_raw);
    	  
    	  
    	  try
      {
    	  if(online_server_id > current_local_question_id )
    	  {
    		Log.e("Yup !!", "Everything is OK");
    		  
    		Log.d("Yup !!", "Checking category");
            int cat_server_id = 0;
            // Only server categories with an id above this local maximum are inserted.
            String selectQuery = "Select server_cat_id  FROM Category  ORDER BY server_cat_id DESC LIMIT 1";
		       
    		
    		Cursor friendCursor1 = database.rawQuery(selectQuery, null);
    		friendCursor1.moveToFirst();
    		if (!friendCursor1.isAfterLast()) {
                do {
                  
                    cat_server_id = friendCursor1.getInt(0);
                } while (friendCursor1.moveToNext());
            }
    		
    		friendCursor1.close();
    		 
    		 String url1 = "https://question-bank.example/"+context.getResources().getString(R.string.app_code)+"_"+"category.json";
		     System.out.println(url1);
		     JSONParser jParser1 = new JSONParser();
		     JSONObject json1 = jParser1.readJsonFromUrl(url1);
		     // A missing "details" array or bad response throws into the outer catch, which
		     // removes this attempt's last_sync row.
		     JSONArray details1= json1.getJSONArray("details");
		     
		     
		       
		       
		       String query21 = "INSERT INTO  Category ( category_name,subject,server_cat_id,language  ) VALUES (?, ?, ?, ?)";
		       // Compiled once and reused for every row; clearBindings resets the parameters
		       // between rows.
		       SQLiteStatement stmt1 = database.compileStatement(query21);
		       
		       
			    
		       for (int i = 0; i <details1.length(); i++) {
		    	   JSONObject c1 = details1.getJSONObject(i);
		        
		            if(cat_server_id < Integer.parseInt(c1.getString("id"))){
		            String subject = c1.getString("exam_name");
		            String category_name = c1.getString("tag");
		            String language=c1.getString("langauge");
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
    		  
    		Log.d("Yup !!", "Checking Questions");
    		String url11 = "https://question-bank.example/"+context.getResources().getString(R.string.app_code)+"_"+"question_list.json";
    		
            
            JSONParser jParser11 = new JSONParser();
            JSONObject json11 = jParser11.readJsonFromUrl(url11);
            JSONArray details11 = json11.getJSONArray("details");
            // Each index entry names a file url and its highest id "end"; with local id 1500, a
            // file ending at 1000 is skipped while files ending at 1500 and 2000 are fetched,
            // though the first adds nothing.
            for (int i = 0; i < details11.length(); i++) {
                JSONObject c = details11.getJSONObject(i);
                
                int question_end = Integer.parseInt(c.getString("end"));
                
                if(current_local_question_id <= question_end)
                {
                String url2 = c.getString("url");
                
                
               
                
                JSONParser jParser = new JSONParser();
                JSONObject json = jParser.readJsonFromUrl(url2);
                JSONArray details= json.getJSONArray("details");
                
                
                  
                  
                  String query2 = "INSERT INTO  ssc_gk ( question,option_a,option_b,option_c,option_d,ans,description,tag,is_read,exam_name,language,server_id,tag_id  ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				    SQLiteStatement stmt = database.compileStatement(query2);
				    
				    
				    for (int i1 = 0; i1 <details.length(); i1++) {
				    	JSONObject c1 = details.getJSONObject(i1);
				        
				        
				        
				            
				            // Because current_local_question_id rises after each insert, entries
				            // must come in ascending id order; a lower id after a higher one is
				            // skipped.
				            if(current_local_question_id < Integer.parseInt(c1.getString("id"))){
				            	j++;
				            String question = c1.getString("question");
				            String option_a = c1.getString("option_a");
				            String option_b = c1.getString("option_b");
				            String option_c = c1.getString("option_c");
				            String option_d = c1.getString("option_d");
				            String ans = c1.getString("ans");
				            String description = c1.getString("description");
				            // tag and exam_name are stored empty, is_read as 0, and language comes
				            // from the app's resource rather than the server.
				            String tag = "";
				            int is_read = 0;
				            String exam_name = "";
				            String language = context.getResources().getString(R.string.language_code) ;
				        	int server_id1 = Integer.parseInt(c1.getString("id"));
				        	current_local_question_id = server_id1;
				            // Logs progress on every id divisible by 300.
				            if( current_local_question_id %300 == 0)
				            {
				            	System.out.println(current_local_question_id);
				            }
				            int tag_id = Integer.parseInt(c1.getString("tag_id"));
				            stmt.bindString(1, question);
				            stmt.bindString(2, option_a);
				            stmt.bindString(3, option_b);
				            stmt.bindString(4, option_c);
				            stmt.bindString(5, option_d);
				            stmt.bindString(6, ans);
				           stmt.bindString(7, description);
				            stmt.bindString(8, tag);
				            stmt.bindDouble(9, is_read);
				            stmt.bindString(10, exam_name);
				            stmt.bindString(11, language);
				            stmt.bindDouble(12, server_id1);
				            stmt.bindDouble(13, tag_id);
				            stmt.execute(); 
				            stmt.clearBindings();
				            
				            
				            
				            }}
				    stmt.close();
				   
                }
                
                
            
    		
            }
    		// Reached only when every download and insert succeeded.
    		total_questions_downloaded = j;
			}
	         
	         
	         if(total_questions_downloaded >= 0)
	         {
	        	// Recounts questions per tag_id and writes each count to the Category whose
	        	// server_cat_id matches; categories with no questions keep their earlier total.
	        	String query = "SELECT tag_id,count(*) as num FROM ssc_gk  group by tag_id order by num desc";
	     		Cursor friendCursor = database.rawQuery(query, null);
	     		friendCursor.moveToFirst();
	     		int total = 0 ;
	     		int tag;
	     		if (!friendCursor.isAfterLast()) {
	                 do {
	                   
	                	 tag = friendCursor.getInt(0);
	                	 total = friendCursor.getInt(1);
	                	 String query11 = "UPDATE  Category SET total_questions =" + total + " where server_cat_id = " + tag;
	                	 database.execSQL(query11);
	                	 
	                 } while (friendCursor.moveToNext());
	             }
	     		 friendCursor.close();
	         }
			
    	  // A second database holding quiz questions; wrong ids are removed from both.
    	  ExternalDbOpenHelper dbOpenHelper2 = new ExternalDbOpenHelper(context, context.getResources().getString(R.string.online_quiz_db_name));
          SQLiteDatabase database2 = dbOpenHelper2.openDataBase();
          
    	
    	  Log.d("Yup !!", "Checking Wrong Questions");
      	String url111 = "https://question-bank.example/"+context.getResources().getString(R.string.app_code)+"_"+"wrong_questions.json";
      	
      	
      	
          JSONParser jParser111 = new JSONParser();
          JSONObject json111 = jParser111.readJsonFromUrl(url111);
          JSONArray details111= json111.getJSONArray("details");
          int server_id1 = 0 ;
          // Each listed id is deleted from ssc_gk and current_affairs_question; a failure on the
          // second database is ignored per row, while one on the first jumps to the outer catch.
          for (int i = 0; i <details111.length(); i++) {
        	  JSONObject c1 = details111.getJSONObject(i);
              
              server_id1 = Integer.parseInt(c1.getString("id"));
      	    
              String query211 = "DELETE FROM ssc_gk where server_id =" + server_id1 ;
               
              database.execSQL(query211);
              
              try {
            	  
                  String query_quiz = "DELETE FROM current_affairs_question where server_id =" + server_id1 ;
                  
                  database2.execSQL(query_quiz);
            	  
              }catch(Exception me){}
          }
          database2.close();
          is_everything_ok = true;
			
		}
      catch (Exception e)
      {
      e.printStackTrace();  
      // Deletes the row inserted before downloading by matching both sync_start and type, so the
      // next run does not treat this failed attempt as a sync.
      database.execSQL("DELETE FROM last_sync where last_sync = ? and type = ?", new Object[] {sync_start, type});
      
      
      
      }
      }
      
			return null;
		}
		
		
		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d("Total new questions",String.valueOf(total_questions_downloaded));
		      
			try
			{
		
			if(is_from_gcm)
			{
				// Stays 0, so no notification is posted, when the table has no new_questions row.
				int is_notification_enable = 0;
				String selectQuery = "Select value  FROM notification where type='new_questions' ORDER BY id DESC LIMIT 1";
	       	 	Cursor friendCursor1 = database.rawQuery(selectQuery, null);
	       	 	friendCursor1.moveToFirst();
	       	 	
	       	 	if (!friendCursor1.isAfterLast()) {
	                do {
	                  
	                	is_notification_enable  = friendCursor1.getInt(0);
	                	
	                	
	                } while (friendCursor1.moveToNext());
	            }
	       	 	
	       	 	friendCursor1.close();
				
	       	 	if(is_notification_enable == 1 && total_questions_downloaded > 0)
				{
					DisplayNewQuestionNotification();
				}
				else
				{
					System.out.println("Notification skipped");
				}
			}
			else if(is_cancalled == false)
			{
				 Asycdialog.dismiss();
		        	
		        // Checks run in order: sync skipped, sync failed, questions added, none added; the
		        // skip case wins because is_everything_ok is also false then.
		        if(time_difference < 720)
		        {
		        	open_dialog("Question Bank is up to date !! \n\n Last Sync "+String.valueOf(time_difference)+" Minutes Ago");
		        }
		        else if(is_everything_ok == false)
		        {
		        	open_dialog("Downloading Failed !! \n\n Please check your internet connection and try again");
		        }
		        else if(total_questions_downloaded > 0)
		        {
		        	open_dialog("Downloading Complete !! \n\n Dowloaded "+String.valueOf(total_questions_downloaded)+" New Questions !!");
		        }
		        else
		        {
		        	open_dialog("Downloading Complete !! \n\n No new Question Found");
		        }
			}
			}
			catch(Exception e)
			{}
			// Closes the database after both earlier phases finished, so this instance cannot run
			// another sync.
			database.close();
		}
	}
	
	
	/**
	 * Posts a notification counting the new questions that opens MainActivity when tapped.
	 */
	private void DisplayNewQuestionNotification() {
		
		mNotificationManager =
		        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
        String local_title = String.valueOf(total_questions_downloaded) + " New Questions Added";
		Intent intent = new Intent(context,  MainActivity.class);
        
        PendingIntent contentIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(local_title))
                .setContentText(local_title);
        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();
        
        // Hide the notification after its selected
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // A fixed id of 0 makes a new notification replace an earlier one with that id from this
        // app.
        mNotificationManager.notify(0, notification);
        Log.d("", "Notification sent successfully.");
	}
}
