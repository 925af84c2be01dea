/*
 * Provides the do-nothing speech implementation that TTSWrapper.getInstance picks below SDK 4.
 * Every method is empty, and hasTTS reports false, so announce returns false before any name
 * lookup or speech.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class TTSWrapperCupcake extends TTSWrapper {

	public void setContext(Context context) {
	}

	public boolean hasTTS() {
		return false;
	}

	public void checkTTSDataSetup(Activity activity) {
	}

	public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data, int downloadDialogId) {
	}

	public void goToMarket(Activity context) {
	}

	public void speak(String message, final Utils.SpeechFinishedListener finishedListener, boolean alwaysLoud, boolean doVolControl, int volumeDuringRing, int oldRingerVolume, int oldSystemVolume) {
	}

	public void stop() {	}

	public void onInit(int status) {}

	public void onUtteranceCompleted(String utteranceId) {}

	public void cleanup() {}

}
