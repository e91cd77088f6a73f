/*
 * Shows the result of a current-affairs quiz in three tabs, Result, Answers and Analysis. Each tab
 * hosts its own activity, and each receives the same four extras copied from this activity's
 * launching intent. Before building the tabs, it starts the InMobi SDK and begins loading an
 * interstitial. The interstitial's listener callbacks are all empty, so only the isReady check in
 * onBackPressed decides whether the ad appears. The launching intent must carry extras, since
 * every value is read through getExtras().
 */
package com.dravaza.englishgrammar;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

public class CurrentAffairsResultMain extends TabActivity {

	private InMobiInterstitial interstitial;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, because requesting it after
		// content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.display_question_main);

		/* InMobi Interstitial */

		InMobiSdk.init(this,
				getResources().getString(R.string.InMobi_property_id));
		// The placement id is kept as a string resource and converted with Long.valueOf, so a
		// non-numeric value fails here when the screen is created.
		interstitial = new InMobiInterstitial(this, Long.valueOf(getResources()
				.getString(R.string.InMobi_interstitial_placement_id)),

				new InMobiInterstitial.InterstitialAdListener() {
					@Override
					public void onAdLoadSucceeded(InMobiInterstitial ad) {
					}

					@Override
					public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus requestStatus) {
					}

					@Override
					public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {

					}

					@Override
					public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {

					}

					@Override
					public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map map) {

					}

					@Override
					public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {

					}

					@Override
					public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map map) {

					}
				});

		// Loading starts now, so an ad has the whole time the user spends on the tabs to become
		// ready before back is pressed.
		interstitial.load();

		/* InMobi intersitial end */

		TabHost tabHost = getTabHost();
		// These key names, including elepsed_time spelled as it is, must match both the sender and
		// the three tab activities exactly. Elapsed time is read as a long.
		int server_cat_id = getIntent().getExtras().getInt("list_server_id");
		long elapsed_time = getIntent().getExtras().getLong("elepsed_time");
		String list_type = getIntent().getExtras().getString("list_type");
		String type = getIntent().getExtras().getString("type");

		// Tab for Result
		TabHost.TabSpec Resullt = tabHost.newTabSpec("Result");
		// setting Title for the Tab
		Resullt.setIndicator("Result");
		// Each tab's content is an Intent, so the TabHost starts the named activity inside that
		// tab.
		Intent ResulltIntent = new Intent(this,

		DailyCurrentAffairsResult.class);

		ResulltIntent.putExtra("elepsed_time", elapsed_time);
		ResulltIntent.putExtra("list_server_id", server_cat_id);
		ResulltIntent.putExtra("list_type", list_type);
		ResulltIntent.putExtra("type", type);

		Resullt.setContent(ResulltIntent);

		// Tab for Analysis
		TabHost.TabSpec Analysis = tabHost.newTabSpec("Analysis");
		Analysis.setIndicator("Analysis");
		Intent AnalysisIntent = new Intent(this,

		DailyCurrentAffairsAnalysis.class);

		AnalysisIntent.putExtra("elepsed_time", elapsed_time);
		AnalysisIntent.putExtra("list_server_id", server_cat_id);
		AnalysisIntent.putExtra("list_type", list_type);
		AnalysisIntent.putExtra("type", type);

		Analysis.setContent(AnalysisIntent);

		// Tab for Answer
		TabHost.TabSpec Answers = tabHost.newTabSpec("Answers");
		Answers.setIndicator("Answers");
		Intent AnswersIntent = new Intent(this,

		DailyCurrentAffairsResultAnswers.class);

		AnswersIntent.putExtra("elepsed_time", elapsed_time);
		AnswersIntent.putExtra("list_server_id", server_cat_id);
		AnswersIntent.putExtra("list_type", list_type);
		AnswersIntent.putExtra("type", type);

		Answers.setContent(AnswersIntent);

		/** Add the tabs to TabHost to display. */
		tabHost.addTab(Resullt);
		tabHost.addTab(Answers);
		tabHost.addTab(Analysis);
	}

	@Override
	public void onBackPressed() {
		// An ad is shown only if one has finished loading; back then leaves the screen.
		if (interstitial.isReady()) {
			// Back handling continues right after show, so this activity finishes while the
			// interstitial is on screen.
			interstitial.show();
		}
		super.onBackPressed();

		System.out.println("back pressed");
	}

}
