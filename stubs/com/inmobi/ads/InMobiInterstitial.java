/*
 * Stand-in for InMobi's interstitial ad. Ad services are not rebuilt here: no ad ever loads, so
 * load reports a failure, isReady is false and show does nothing.
 */
package com.inmobi.ads;

import android.content.Context;

import java.util.Map;

public class InMobiInterstitial {
	private final InterstitialAdListener listener;

	public InMobiInterstitial(Context context, long placementId, InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		listener.onAdLoadFailed(this, new InMobiAdRequestStatus("No ads in this build"));
	}

	public boolean isReady() {
		return false;
	}

	public void show() {
	}

	public interface InterstitialAdListener {
		void onAdLoadSucceeded(InMobiInterstitial ad);

		void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

		void onAdDisplayed(InMobiInterstitial ad);

		void onAdDismissed(InMobiInterstitial ad);

		void onAdInteraction(InMobiInterstitial ad, Map params);

		void onUserLeftApplication(InMobiInterstitial ad);

		void onAdRewardActionCompleted(InMobiInterstitial ad, Map rewards);
	}
}
