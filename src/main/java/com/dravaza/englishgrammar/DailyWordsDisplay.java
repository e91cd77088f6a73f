/*
 * Shows the words of one list from a local SQLite daily-words database, one card at a time, and
 * reveals a word's HTML detail only on request. onCreate takes the list id from the intent, stores
 * the list's row count in total and loads the card at offset 0 through fillFreinds. Buttons and
 * swipes move offset with wraparound after a slide animation, and the counter button opens a grid
 * for jumping to any position. Revealing a detail, by button or double tap, sets attampted = 1 on
 * that word. fillFreinds recounts those rows on each load and shows a finish dialog once every
 * word is read, and back press copies the read count into current_affairs_list.
 */
package com.dravaza.englishgrammar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dravaza.englishgrammar.helper.AppRater;
import com.dravaza.englishgrammar.helper.CustomAdapterNumbers;
import com.dravaza.englishgrammar.helper.ExternalDbOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DailyWordsDisplay extends ActionBarActivity implements SimpleGestureFilter.SimpleGestureListener {
	private InterstitialAd interstitial;
	LinearLayout layout;
	ImageButton back, next, show_ans, mark_favourite;
	TextView question;
	WebView wb_desciption;
	private SQLiteDatabase database;
	private SimpleGestureFilter detector;
	/**
	 * offset is the zero-based position of the shown card in the list sorted by word_id, and total
	 * is the list's row count set by CountTotal. total_attampt and total_unattampt are filled by
	 * display_numbers for the jump dialog.
	 */
	int offset = 0, total = 0, server_card_id = 0, total_question_display = 0, total_attampt = 0, total_unattampt = 0, my_user_id = 0;
	/**
	 * Number of rows in this list with attampted = 1, refreshed by count_completed_question at the
	 * start of each fillFreinds.
	 */
	private int completed_questions;
	Boolean admob_bannerloded = false;
	Button current_total;
	String share_question_text;
	/**
	 * HTML detail of the current word, kept here and loaded into the WebView only when
	 * display_answer runs.
	 */
	private String description;
	/**
	 * question_id is the word_id of the shown card and is what save_question_ans marks; cat_id is
	 * the list id every query filters on.
	 */
	private int question_id, cat_id;
	int current_font_size = 18;
	HashMap<String, String> map = null;
	private boolean is_night_enable = false;
	/**
	 * Rebuilt by display_numbers each time the jump dialog opens, with one map per word in word_id
	 * order.
	 */
	ArrayList<HashMap<String, String>> topic_data = new ArrayList<HashMap<String, String>>();
	SharedPreferences sharepreference;
	private AdView adView;
	Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so these two calls stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.display_top_word);
		// Get tracker.
		Tracker t = ((GoogleAnalyticsApp) this.getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName(getResources().getString(R.string.app_name) + " Display Flash card");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
		context = this;
		AppRater.app_launched(this);
		sharepreference = PreferenceManager.getDefaultSharedPreferences(this);
		my_user_id = sharepreference.getInt("user_id", 0);
		is_night_enable = sharepreference.getBoolean("is_night_enable", false);
		String color_code = sharepreference.getString("color_code", "#ffffff");
		// The background is only changed when the stored colour differs from the white default;
		// for example "#000000" makes the question area black.
		if (!color_code.equals("#ffffff")) {
			RelativeLayout rl_display_question = (RelativeLayout) findViewById(R.id.rl_display_question);
			rl_display_question.setBackgroundColor(Color.parseColor(color_code));
		}
		question = (TextView) findViewById(R.id.question);
		wb_desciption = (WebView) findViewById(R.id.description);
		question.setTextSize(20);
		current_total = (Button) findViewById(R.id.current_total);
		back = (ImageButton) findViewById(R.id.b_back_button);
		next = (ImageButton) findViewById(R.id.b_next_button);
		show_ans = (ImageButton) findViewById(R.id.b_show_ans_button);
		mark_favourite = (ImageButton) findViewById(R.id.mark_favourite);
		// started admob stuffs
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getResources().getString(R.string.AD_UNIT_ID));
		layout = (LinearLayout) findViewById(R.id.ll);
		layout.addView(adView);
		// The banner row starts hidden and is shown only by onAdLoaded, so no empty strip appears
		// when no ad arrives.
		layout.setVisibility(View.GONE);
		// Load ads into Interstitial Ads
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getResources().getString(R.string.Interstitial_AD_UNIT_ID));

		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("AE757CC62D85F0227C81B69352CA6486").build();

		// Begin loading the banner and the interstitial.
		adView.loadAd(adRequest);
		interstitial.loadAd(adRequest);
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
		// The launching intent must carry extras with an int cat_id; it selects rows by
		// list_server_id in every query of this screen.
		cat_id = getIntent().getExtras().getInt("cat_id");
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, getResources().getString(R.string.daily_word_db_name));
		// The database has to be open before CountTotal and fillFreinds run, and total must be set
		// first because fillFreinds compares against it and prints "offset+1 / total".
		database = dbOpenHelper.openDataBase();
		detector = new SimpleGestureFilter(this, this);
		offset = 0;
		this.CountTotal(cat_id);
		this.fillFreinds(cat_id, offset);
		next.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				next_question();
			}
		});
		back.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				previous_question();
			}
		});
		current_total.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(DailyWordsDisplay.this);
				dialog.setContentView(R.layout.dialog_go_to_numbers);
				dialog.setTitle("Go to question");
				final GridView gridView = (GridView) dialog.findViewById(R.id.grid_view);
				// display_numbers runs before the adapter is built, so the grid and the
				// attempted/new counts reflect marks made since the dialog was last opened.
				display_numbers();
				CustomAdapterNumbers adapter = new CustomAdapterNumbers(DailyWordsDisplay.this, topic_data);
				gridView.setAdapter(adapter);
				dialog.show();
				final TextView tv_attamp_text_value = (TextView) dialog.findViewById(R.id.tv_attamp_text_value);
				tv_attamp_text_value.setText(String.valueOf(total_attampt));
				final TextView tv_new_text_value = (TextView) dialog.findViewById(R.id.tv_new_text_value);
				tv_new_text_value.setText(String.valueOf(total_unattampt));
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View itemview, int position, long id) {
						// A grid position maps straight to offset because display_numbers and
						// fillFreinds both sort by word_id ascending; tapping the third cell gives
						// position 2, OFFSET 2 and the counter "3 / total".
						offset = position;
						dialog.cancel();
						fillFreinds(cat_id, offset);
					}

				});
				TextView tv_cancel_button = (TextView) dialog
						.findViewById(R.id.tv_cancel_button);
				tv_cancel_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				TextView tv_finish_button = (TextView) dialog
						.findViewById(R.id.tv_finish_button);
				// This screen offers no finish action in the jump dialog, so that button is
				// hidden.
				tv_finish_button.setVisibility(View.GONE);
			}
		});

		// The favourite button stays hidden here and is hidden again after every card load.
		mark_favourite.setVisibility(View.GONE);

		show_ans.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The word is marked before its detail is shown, so the next
				// count_completed_question already includes it.
				save_question_ans(question_id);
				display_answer();
			}
		});
	}

	/**
	 * Loads the current description into the WebView as UTF-8 HTML with JavaScript and DOM storage
	 * enabled, then installs a client that hides the view on a load error.
	 */
	private void display_answer() {
		wb_desciption.setVisibility(View.VISIBLE);
		wb_desciption.getSettings().setJavaScriptEnabled(true);
		wb_desciption.getSettings().setPluginState(WebSettings.PluginState.ON);
		wb_desciption.setWebViewClient(new WebViewClient());
		WebSettings webSettings = wb_desciption.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		wb_desciption.getSettings().setJavaScriptEnabled(true);
		wb_desciption.getSettings().setDomStorageEnabled(true);
		wb_desciption.getSettings().setDefaultTextEncodingName("utf-8");
		wb_desciption.loadData(description, "text/html; charset=utf-8", null);
		wb_desciption.reload();
		wb_desciption.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// On an error the WebView is hidden rather than left showing an error page.
				Log.i("WEB_VIEW_TEST", "error code:" + errorCode);
				super.onReceivedError(view, errorCode, description, failingUrl);
				wb_desciption.setVisibility(View.GONE);
			}

		});
	}

	/**
	 * Builds one map per word with Number as the 1-based position, que_id as word_id and is_attamp
	 * as "1" or "0", while tallying both kinds; three words with attampted 1,0,1 give Numbers 1 to
	 * 3, total_attampt 2 and total_unattampt 1.
	 */
	private void display_numbers() {
		total_attampt = 0;
		total_unattampt = 0;
		topic_data.clear();
		String query = "Select attampted,word_id FROM daily_words where list_server_id = " + cat_id + " ORDER BY word_id ASC";
		Cursor friendCursor = database.rawQuery(query, null);
		friendCursor.moveToFirst();
		int questions = 0;
		// isAfterLast right after moveToFirst means the list has no rows; topic_data then stays
		// empty and both counts stay zero.
		if (!friendCursor.isAfterLast()) {
			do {
				int is_attamp = 0;
				questions++;
				if (friendCursor.getInt(0) == 1) {
					is_attamp = 1;
					total_attampt++;
				} else {
					is_attamp = 0;
					total_unattampt++;
				}
				map = new HashMap<String, String>();
				map.put("Number", String.valueOf(questions));
				map.put("que_id", String.valueOf(friendCursor.getInt(1)));
				map.put("is_attamp", String.valueOf(is_attamp));
				topic_data.add(map);
			} while (friendCursor.moveToNext());
		}
		friendCursor.close();

	}

	/**
	 * Slides the card in from the left over 300 ms; offset changes only in onAnimationEnd, so the
	 * text swaps after the slide ends.
	 */
	private void previous_question() {
		RelativeLayout rl_question_content = (RelativeLayout) findViewById(R.id.rl_question_content);

		TranslateAnimation moveLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		moveLeft.setDuration(300);
		moveLeft.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				rl_question_content.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				offset--;
				// Going back from the first card wraps to the last; with total 10, offset 0
				// becomes 9 and the counter reads "10 / 10".
				if (offset < 0) {
					offset = total - 1;
				}
				fillFreinds(cat_id, offset);
				rl_question_content.setVisibility(View.VISIBLE);
			}
		});
		rl_question_content.startAnimation(moveLeft);
	}

	/**
	 * Mirror of previous_question, sliding in from the right and moving offset forward.
	 */
	private void next_question() {
		RelativeLayout rl_question_content = (RelativeLayout) findViewById(R.id.rl_question_content);
		TranslateAnimation moveRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		moveRight.setDuration(300);
		moveRight.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				rl_question_content.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// display the next word
				offset++;
				// check if there are more words in the list
				if (offset > (total - 1)) {
					// If not it will wrap to the first word
					offset = 0;

				}

				fillFreinds(cat_id, offset);
				rl_question_content.setVisibility(View.VISIBLE);
			}
		});
		rl_question_content.startAnimation(moveRight);
	}

	/**
	 * COUNT(*) always yields exactly one row, so the loop runs once and total gets the list size.
	 */
	private void CountTotal(int tag_id) {
		String query;

		query = "Select COUNT(*) as num FROM daily_words WHERE  list_server_id = " + tag_id;
		Cursor friendCursor = database.rawQuery(query, null);
		friendCursor.moveToFirst();
		if (!friendCursor.isAfterLast()) {
			do {
				this.total = friendCursor.getInt(0);
			} while (friendCursor.moveToNext());
		}
		friendCursor.close();
		// finish() only closes the activity after the current callback, so this method returns
		// normally and onCreate carries on.
		if (this.total == 0) {
			finish();
			Toast.makeText(this, "No Question Available", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The offset parameter shadows the field and callers pass the field value. LIMIT 1 OFFSET
	 * selects one row; offset 4 loads the fifth word by word_id and sets the counter to "5 /
	 * total".
	 */
	private void fillFreinds(int tag_id, int offset) {
		this.count_completed_question();
		// Once every word has been revealed, for example 12 of 12, this dialog appears on every
		// later card load, including plain navigation.
		if (completed_questions >= total) {
			display_finish_dialog();
		}
		// Each new card starts with its detail hidden until it is revealed again.
		wb_desciption.setVisibility(View.GONE);
		String query;

		query = "Select word,deatil,word_id FROM daily_words WHERE  list_server_id = " + tag_id
				+ " ORDER BY word_id ASC LIMIT 1 OFFSET " + offset;
		Cursor friendCursor = database.rawQuery(query, null);
		friendCursor.moveToFirst();
		if (!friendCursor.isAfterLast()) {
			do {
				question.setText(friendCursor.getString(0));
				this.description = friendCursor.getString(1);
				this.question_id = friendCursor.getInt(2);
				// The share text is built as HTML and flattened by Html.fromHtml, so the br tags
				// become line breaks and markup inside description is stripped.
				this.share_question_text = "Question:<br>" + friendCursor.getString(0) + "<br><br> Answer:<br>" + description
						+ "<br><br> To Get more interesting Cards, download this app:<br> http://share.example/app.php?u=" + my_user_id;
				share_question_text = Html.fromHtml(share_question_text).toString();
			} while (friendCursor.moveToNext());
		} else {
			// An empty result here means offset is at or past the number of rows in the list.
			Toast.makeText(this, "No cards is available to display", Toast.LENGTH_SHORT).show();
		}
		friendCursor.close();
		int current = offset + 1;
		current_total.setText(String.valueOf(current) + " / " + this.total);
		mark_favourite.setVisibility(View.GONE);

	}

	/**
	 * Every touch goes to the gesture filter before normal dispatch, so swipes and double taps are
	 * seen even over child views; returning super's result keeps the buttons working.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// Call onTouchEvent of SimpleGestureFilter class
		this.detector.onTouchEvent(me);
		return super.dispatchTouchEvent(me);
	}

	@Override
	public void onSwipe(int direction) {
		// Code 3 advances and code 4 goes back; every other direction code is ignored.
		switch (direction) {

			case 3:
				next_question();
				break;
			case 4:
				previous_question();
				break;
			default:
				break;

		}
	}

	/**
	 * The OK button only dismisses the dialog, and the user stays on the current card.
	 */
	private void display_finish_dialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Thank You !!");
		alertDialog.setMessage("You have read all words, That's it for today !!");
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.cancel();
			}
		});
		alertDialog.show();

	}

	/**
	 * A double tap does the same as the show-answer button: it marks the word and reveals its
	 * detail.
	 */
	@Override
	public void onDoubleTap() {
		save_question_ans(question_id);
		this.display_answer();

	}

	/**
	 * Sets the flag by word_id alone; marking a word twice leaves it at 1, so the read count does
	 * not grow.
	 */
	private void save_question_ans(int question_id) {
		String query;
		query = "UPDATE daily_words set attampted = 1  where word_id = "+ question_id;
		database.execSQL(query);
	}

	/**
	 * Stores the number of read words in this list in completed_questions; COUNT(*) returns one
	 * row even when the list is empty, giving 0.
	 */
	private void count_completed_question() {
		String query;
		query = "Select COUNT(*) as num FROM daily_words WHERE  ( list_server_id = " + this.cat_id + " AND attampted = 1)";
		Cursor friendCursor = database.rawQuery(query, null);
		friendCursor.moveToFirst();
		if (!friendCursor.isAfterLast()) {
			do {
				this.completed_questions = friendCursor.getInt(0);
			} while (friendCursor.moveToNext());
		}
		friendCursor.close();
	}

	/**
	 * Counts the read words of the given list and writes that number into the current_affairs_list
	 * row whose server_id is the same id; the single COUNT row means one UPDATE.
	 */
	private void save_attampt_questions(int cat_id2) {
		String query;
		query = "Select COUNT(*) as num FROM daily_words WHERE  ( list_server_id = " + cat_id2 + " AND attampted = 1)";
		Cursor friendCursor = database.rawQuery(query, null);
		friendCursor.moveToFirst();
		if (!friendCursor.isAfterLast()) {
			do {
				String query1;
				query1 = "UPDATE current_affairs_list SET  completed_questions = " + friendCursor.getInt(0) + " WHERE   server_id = "
						+ cat_id2;
				database.execSQL(query1);
				System.out.println(query1);

			} while (friendCursor.moveToNext());
		}
		friendCursor.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onBackPressed() {
		// The count is saved before super.onBackPressed so the write happens while this activity
		// still holds the database.
		save_attampt_questions(cat_id);
		super.onBackPressed();
		finish();
	}

	/**
	 * Shows the interstitial only when its load has finished; otherwise the call does nothing.
	 */
	public void displayInterstitial() {
		// If Ads are loaded, show Interstitial else show nothing.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	/** Called when leaving the activity */
	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/** Called before the activity is destroyed */
	@Override
	public void onDestroy() {
		// Destroy the AdView.

		if (adView != null) {
			adView.destroy();
		}
		// The database opened once in onCreate is closed here, after which none of the query
		// methods can run.
		database.close();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics start and stop reports are paired with onStart and onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

}
