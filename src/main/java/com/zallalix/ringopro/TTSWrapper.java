/*
 * Chooses a text-to-speech implementation by platform level and turns a caller or message sender
 * into a spoken announcement. getInstance picks TTSWrapperCupcake below SDK 4 and TTSWrapperEclair
 * otherwise. It loads the class by name, instantiates it and calls setContext before returning it.
 * announce resolves a name, records it in history, prefixes the configured caller or message text
 * and hands it to the subclass's speak.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

/*
 * Wraps text-to-speech so that releases without it fall back to an implementation that does nothing.
 */

public abstract class TTSWrapper {

	int mSystemVolume;
	int mRingerVolume;
	int mVolumeDuringRing;

	public abstract void setContext(Context context);

	public abstract boolean hasTTS();

	public abstract void checkTTSDataSetup(Activity activity);
	
	public abstract void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data, int downloadDialogId);

	public abstract void goToMarket(Activity activity);

	/**
	 * Failure to load or instantiate the class is rethrown as IllegalStateException, so callers
	 * always get a set-up instance or an exception.
	 */
	public static TTSWrapper getInstance(Context context) {
		String className;
		if (Integer.parseInt(Build.VERSION.SDK) < 4) {
			className = "com.zallalix.ringopro.TTSWrapperCupcake";
		} else {
			className = "com.zallalix.ringopro.TTSWrapperEclair";
		}

		try {
			Class<? extends TTSWrapper> clazz = Class.forName(className).asSubclass(TTSWrapper.class);
			TTSWrapper instance = clazz.newInstance();
			instance.setContext(context);
			return instance;
		} catch (Exception e) {
		      throw new IllegalStateException(e);
		}
	}

	public abstract void speak(String message, final Utils.SpeechFinishedListener finishedListener, boolean alwaysLoud, boolean doVolControl, int volumeDuringRing, int oldRingerVolume, int oldSystemVolume);

	public abstract void stop();
	
	/**
	 * Returns false without speaking when hasTTS is false, and true once speak has been called. A
	 * null name is looked up from the number with FriendFinder. A name that is still empty falls
	 * back to the configured unknown-caller or unknown-sender text. History records the name
	 * before digit spacing. isCall is passed as speak's alwaysLoud flag.
	 */
	public boolean announce(Context context, final Utils.SpeechFinishedListener finishedListener, String incomingNumber, String name, int contactPriority, boolean isCall, boolean isPreview, boolean doVolControl, int volumeDuringRing, int oldRingerVolume, int oldSystemVolume) {
		
		if( !hasTTS() ) return false;

		if( name==null ) {
			FriendFinder ff = new FriendFinder(context, incomingNumber, true);
			name = ff.getPersonName();
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String callAnnText = pref.getString("announceCallsText", "Call from");
		String textAnnText = pref.getString("announceTextsText", "Message from");
		String unknownCallerText = pref.getString("announceCallsUnknownText", "unknown caller");
		String unknownNumberText = pref.getString("announceTextsUnknownText", "unknown sender");
		
		if( name == null || name.length() == 0 ) {
			if( isCall )
				name = unknownCallerText;
			else
				name = unknownNumberText;
		}
		
		if( name != null ) {
			Prefs.mHistory.addHistory(true, Prefs.HistoryRecord.ANNOUNCEMENT, "It was announced as \"" + name + "\".");
			name = fixNumbersForSpeech(name);
			if( isCall ) {
				name = callAnnText + " " + name;
			} else {
				name = textAnnText + " " + name;
			}
		}
		speak(name, finishedListener, isCall, doVolControl, volumeDuringRing, oldRingerVolume, oldSystemVolume);
		
		return true;
	}
	
	/**
	 * Puts a space after each digit so numbers are spoken digit by digit. For example, "555-12"
	 * becomes "5 5 5 -1 2 ".
	 */
	private String fixNumbersForSpeech(String s) {
		String fixed = "";
		for( int i=0; i<s.length(); i++) {
			char ch = s.charAt(i);
			fixed += ch;
			if( Character.isDigit(ch) )
				fixed += " ";
		}
		return fixed;
	}

	public abstract void onInit(int status);

	public abstract void onUtteranceCompleted(String utteranceId);

	public abstract void cleanup();

}
