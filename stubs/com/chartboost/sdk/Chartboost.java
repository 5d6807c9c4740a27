package com.chartboost.sdk;

import android.app.Activity;

/**
 * Stand-in for the Chartboost ad SDK (com.chartboost.sdk.Chartboost), which is not served here.
 * It shows no ad and caches nothing, and it never handles a back press. Only the calls the game
 * makes are present.
 */
public final class Chartboost {
	private Chartboost() {
	}

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
	}

	public static void onCreate(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	/** No ad is ever on screen, so the back press is left to the activity. */
	public static boolean onBackPressed() {
		return false;
	}

	public static void cacheInterstitial(String location) {
	}

	public static void showInterstitial(String location) {
	}
}
