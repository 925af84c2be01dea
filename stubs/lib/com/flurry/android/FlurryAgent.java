/*
 * Plain stand-in for the Flurry analytics service (com.flurry.android.FlurryAgent).
 * No served version has the members Ringo calls, and the service itself is not
 * rebuilt: events and sessions are only written to the Android log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.d(TAG, "event " + eventId + (parameters == null ? "" : " " + parameters));
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session start " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session end " + context.getClass().getSimpleName());
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
		Log.d(TAG, "capture uncaught exceptions " + capture);
	}
}
