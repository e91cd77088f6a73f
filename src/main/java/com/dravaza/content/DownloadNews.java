/*
 * Stores one news item delivered in push extras into the imp_news table and, if news notifications
 * are enabled, announces it. All work happens in the constructor in this order: open the database,
 * read and reformat the extras, insert the row, read the newest 'news' notification setting, maybe
 * notify, then close the database.
 */
package com.dravaza.content;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dravaza.englishgrammar.AnnouncementList;
import com.dravaza.englishgrammar.R;
import com.dravaza.englishgrammar.helper.ExternalDbOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DownloadNews {

	private int online_server_id = 1000000;
	private int total_questions_downloaded = 0;
	String type = "flash_card";
	String sync_start = "2014/08/11 20:59:34";
	String last_sync = "2014/08/11 20:59:34";
	private String title;
	private String news_type;
	
	int time_difference = 0;
	Boolean is_cancalled = false;
	Boolean is_from_gcm = false;

	private SQLiteDatabase database;

		Context context;
	
	
	private NotificationManager mNotificationManager;
	
	/**
	 * Every extra is read as a String; no_expiry and news_id are parsed as ints. A missing or
	 * malformed value jumps to the catch, which skips the insert, while the notification check
	 * after it still runs.
	 */
	public DownloadNews(Bundle extras, Context localContext){
		
		
		//Initialising
		context = localContext;
		
	
		is_from_gcm = true;

		
		try{
			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(context, context.getResources().getString(R.string.database_name));
			database = dbOpenHelper.openDataBase();
			
			
			String language = context.getResources().getString(R.string.language_code);
			
			title = (String) extras.get("title");
			String url = (String) extras.get("url");
			String article = (String) extras.get("article");
			String date = (String) extras.get("date");
			String is_browser = (String) extras.get("is_browser");
			
			
			news_type = (String) extras.get("news_type");
			String expiry = (String) extras.get("expiry");
			int no_expiry = Integer.parseInt((String) extras.get("no_expiry"));
			int server_id = Integer.parseInt((String) extras.get("news_id"));
			
			Log.e("News type",news_type);
			
			// A "yyyy-MM-dd" date is rewritten as "MMM dd, yyyy". If parsing fails, the original
			// string is stored unchanged.
			try {
				DateFormat formatter ; 
				DateFormat output_formatter ; 
				Date news_date ; 
				formatter = new SimpleDateFormat("yyyy-MM-dd");
				output_formatter = new SimpleDateFormat("MMM dd, yyyy");
				
					news_date = formatter.parse(date);
					date = output_formatter.format(news_date);
			}catch(Exception e){
				
			}
				String query2 = "INSERT INTO  imp_news ( is_notification,news_title,news_link,language,date,article,is_browser,news_type,expiry,no_expiry,server_id ) VALUES (?, ?, ?, ?, ?,?,?,?,?,?,?)";
	      	
	      	// bindString throws on a null argument, so any missing string extra aborts the insert;
	      	// is_notification is always bound as 1.
	      	SQLiteStatement stmt = database.compileStatement(query2);
    	
					      	stmt.bindDouble(1, 1);
							stmt.bindString(2,title);
							stmt.bindString(3,url); 
							stmt.bindString(4, language);
							stmt.bindString(5, date);
							stmt.bindString(6, article);
							stmt.bindString(7, is_browser);
							stmt.bindString(8, news_type);
							stmt.bindString(9, expiry);
							stmt.bindDouble(10, no_expiry);
							stmt.bindDouble(11, server_id);
							stmt.execute();
							stmt.clearBindings();
							stmt.close();

		}catch(Exception e){
			e.printStackTrace();
		}
		
		int is_notification_enable = 0;

		String query1 = "Select value  FROM notification where type='news' ORDER BY id DESC LIMIT 1";
		Cursor friendCursor1 = database.rawQuery(query1, null);
		friendCursor1.moveToFirst();
		if (!friendCursor1.isAfterLast()) {
			do {
				is_notification_enable = friendCursor1.getInt(0);

			} while (friendCursor1.moveToNext());


		}
		friendCursor1.close();

		// The notification depends only on the setting being 1, not on whether the insert
		// succeeded.
		if(is_notification_enable==1){

			DisplayNewsNotification();


		}else{
			System.out.println("Notification skipped");
		}
		database.close();

	}
	
	
	/**
	 * Opens AnnouncementList filtered by news_type. The fixed id 0 makes each news notification
	 * replace the previous one without touching the article notification's id 2.
	 */
	private void  DisplayNewsNotification(){

		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		String local_title = title;

		Intent notificationIntent = new Intent(context, AnnouncementList.class);
		notificationIntent.putExtra("list_type", news_type);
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
		Notification notification = mBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(0, notification);
		Log.d("", "Notification sent successfully.");
	}


	
} // Class ends
