/*
 * Shows a splash layout for 1.5 seconds, then forwards to a screen chosen by the "type" extra. It
 * passes on the url, title, language and question_ids extras and marks "source" as "notification".
 * The types "news", "current_affair", "online_quiz" and "new_questions" open app screens,
 * "imp_link" opens the url with ACTION_VIEW, and any other type, including
 * "detail_current_affair", falls back to MainActivity. Pausing or pressing back cancels the timer
 * and finishes the activity.
 */
package com.dravaza.englishgrammar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBarActivity;

public class ExamGkSplashOther extends ActionBarActivity {
	CountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gkin_marathi_splash);
		
		getSupportActionBar().setTitle(this.getResources().getString(R.string.app_name));
		
		// Runs for 1500 ms in total; the 500 ms ticks do nothing, so only onFinish matters.
		timer = new CountDownTimer(1500,500) {
			
			@Override
			public void onTick(long millisUntilFinished) {

			}
			
			@Override
			public void onFinish() {
				// Extras are read only when the timer fires; the intent must carry them, and
				// "type" must be non-null for the equals checks below.
				String type = getIntent().getExtras().getString("type");
				String url = getIntent().getExtras().getString("url");
				String title = getIntent().getExtras().getString("title");
				String language = getIntent().getExtras().getString("language");
				String question_ids = getIntent().getExtras().getString("question_ids");
				
				System.out.println(type);
				Intent intent;
				
				// Default target, kept for "detail_current_affair" and for any unrecognised type.
				intent = new Intent(getApplicationContext(),MainActivity.class);
				
				if(type.equals("news")){
					intent = new Intent(getApplicationContext(),AnnouncementList.class);
					intent.putExtra("url", url);
					intent.putExtra("name", title);
					intent.putExtra("language", language);
					intent.putExtra("type", type);
					intent.putExtra("source", "notification");
				}
				else if(type.equals("current_affair")){
					intent = new Intent(getApplicationContext(),DailyCurrentAffairsList.class);
					intent.putExtra("url", url);
					intent.putExtra("name", title);
					intent.putExtra("question_ids", question_ids);
					intent.putExtra("language", language);
					intent.putExtra("type", type);
					intent.putExtra("source", "notification");
				}
				else if(type.equals("online_quiz")){
					intent = new Intent(getApplicationContext(),DailyQuizList.class);
					intent.putExtra("url", url);
					intent.putExtra("name", title);
					intent.putExtra("language", language);
					intent.putExtra("question_ids", question_ids);
					intent.putExtra("type", type);
					intent.putExtra("source", "notification");
				}
				else if(type.equals("detail_current_affair")){
					
				}
				else if(type.equals("imp_link")){
					Uri uri = Uri.parse(url);
					// Opens the url in whichever app handles ACTION_VIEW for it, rather than in an
					// app screen.
					intent = new Intent(Intent.ACTION_VIEW, uri);
				}
				else if(type.equals("new_questions")){
					intent = new Intent(getApplicationContext(),FetchOnlineData.class);
					intent.putExtra("url", url);
					intent.putExtra("name", title);
					intent.putExtra("language", language);
					intent.putExtra("type", type);
					intent.putExtra("source", "notification");
				}
				startActivity(intent);
			}
		};
		
		timer.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on every pause drops the splash from the back stack once the next screen
		// covers it; cancelling stops onFinish from pulling the app back after home is pressed.
		timer.cancel();
		finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Cancelling here keeps onFinish from launching the next screen after the user has backed
		// out.
		timer.cancel();
		finish();
	}
}
