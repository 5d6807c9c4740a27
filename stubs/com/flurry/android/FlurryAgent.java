package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent); the served version lacks
 * init(Context,String) and setLogEnabled. It keeps in memory what the game reports (key, version,
 * user id, session state, events with their parameters, errors) and sends nothing.
 */
public final class FlurryAgent {
	public static String apiKey = null;
	public static boolean logEnabled = false;
	public static String versionName = null;
	public static String userId = null;
	private static boolean sessionActive = false;
	/** Event names, in order, with their parameters at the same index. */
	public static final List<String> eventNames = new ArrayList<String>();
	public static final List<Map<String, String>> eventParams = new ArrayList<Map<String, String>>();
	/** Errors as "id: message". */
	public static final List<String> errors = new ArrayList<String>();

	private FlurryAgent() {
	}

	public static void init(Context context, String key) {
		apiKey = key;
	}

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void setVersionName(String name) {
		versionName = name;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static boolean isSessionActive() {
		return sessionActive;
	}

	public static void onStartSession(Context context) {
		sessionActive = true;
	}

	public static void onEndSession(Context context) {
		sessionActive = false;
	}

	public static void logEvent(String name, Map<String, String> params) {
		eventNames.add(name);
		eventParams.add(new HashMap<String, String>(params));
	}

	public static void onError(String errorId, String message, Throwable error) {
		errors.add(errorId + ": " + message);
	}
}
