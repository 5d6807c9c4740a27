/*
 * Each method only assigns static fields shared across the process or appends to a static list, so
 * the calls may come in any order, and both Context arguments go unused.
 */
package com.gameanalytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the old (v1) GameAnalytics SDK (com.gameanalytics.android.GameAnalytics), whose API
 * the game calls. It keeps in memory the keys, user id, session state, design events and errors,
 * and sends nothing.
 */
public final class GameAnalytics {
	public static final String ERROR_SEVERITY = "error";

	public static String gameKey = null;
	public static String secretKey = null;
	public static String build = null;
	public static int debugLogLevel = 0;
	public static String userId = null;
	private static boolean sessionStarted = false;
	/** Design events, in order. */
	public static final List<DesignEvent> designEvents = new ArrayList<DesignEvent>();
	/** Errors as "severity: message". */
	public static final List<String> errors = new ArrayList<String>();

	public static final class DesignEvent {
		public final String eventId;
		public final float value;
		public final String area;
		public final float x, y, z;

		DesignEvent(String eventId, float value, String area, float x, float y, float z) {
			this.eventId = eventId;
			this.value = value;
			this.area = area;
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	private GameAnalytics() {
	}

	public static void initialise(Context context, String secret, String game, String buildName) {
		secretKey = secret;
		gameKey = game;
		build = buildName;
	}

	public static void setDebugLogLevel(int level) {
		debugLogLevel = level;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static boolean isSessionStarted() {
		return sessionStarted;
	}

	public static void startSession(Context context) {
		sessionStarted = true;
	}

	public static void stopSession() {
		sessionStarted = false;
	}

	public static void newDesignEvent(String eventId, float value, String area, float x, float y, float z) {
		designEvents.add(new DesignEvent(eventId, value, area, x, y, z));
	}

	public static void newErrorEvent(String message, String severity) {
		errors.add(severity + ": " + message);
	}
}
