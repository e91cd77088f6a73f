/*
 * Stand-in for the InMobi SDK's entry point (the served InMobi lacks the interstitial listener
 * that the app calls). Ad services are not rebuilt here: init does nothing.
 */
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {
	public static void init(Context context, String accountId) {
	}
}
