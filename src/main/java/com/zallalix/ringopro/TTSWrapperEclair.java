/*
 * Wraps the platform TextToSpeech engine in two modes, chosen by mIsDataCheck. In the data-check
 * mode, checkTTSDataSetup creates an engine and launches the engine's data-check activity;
 * handleActivityResult and requestDownload then offer a voice-data download when the check fails.
 * In the speaking mode, speak stores the text and volume settings and creates an engine; onInit
 * calls doSpeak, which lowers volumes, starts a call-watcher thread and speaks;
 * onUtteranceCompleted restores the volumes and then either notifies the listener or calls
 * cleanup. A non-null mTts means an engine is in use, and only cleanup sets it back to null.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

public class TTSWrapperEclair extends TTSWrapper implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

	/**
	 * Held weakly so that this wrapper does not keep the activity alive; it is only stored here.
	 */
	WeakReference<Activity> mActivity;

	Context mContext;
	AudioManager m_audioManager;

	Utils.SpeechFinishedListener mFinishedListener;

	static final String TAG = "TTSWrapperEclair";
	private TextToSpeech mTts;
	private String mText;
	boolean mIsCall;
	boolean mDoVolControl;

	/**
	 * Request code that handleActivityResult uses to recognise the reply from the data check.
	 */
	static final int MY_DATA_CHECK_CODE = 123;

	@Override
	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public boolean hasTTS() {
		return true;
	}

	/**
	 * Set when the engine exists only for the data check, so that onInit does not start speaking;
	 * speak clears it.
	 */
	boolean mIsDataCheck;

	@Override
	public void checkTTSDataSetup(Activity activity) {
		// hasTTS always returns true here, so the preference flags alone decide whether the check
		// runs.
		if (hasTTS() && Prefs.anySpeechFlags(activity)) {
			mIsDataCheck = true;

			mActivity = new WeakReference<Activity>(activity);

			// The engine is kept after the check so that testCurrentLocaleData can later query
			// language availability.
			mTts = new TextToSpeech(activity.getApplicationContext(), this);
			startActionCheck(activity);
		}

	}

	/**
	 * Returns true only for the three "available" codes from isLanguageAvailable; for example
	 * LANG_MISSING_DATA or LANG_NOT_SUPPORTED gives false, and so does a null engine.
	 */
	private boolean testCurrentLocaleData(Activity activity) {

		boolean success = false;

		if (mTts != null) {
			Locale currentLocale = Locale.getDefault();
			int resultCode = mTts.isLanguageAvailable(currentLocale);

			EPLog.i(TAG, "isLanguageAvailable for " + currentLocale.getDisplayName(currentLocale) + " : "
					+ String.valueOf(resultCode));

			success = ((resultCode == TextToSpeech.LANG_COUNTRY_AVAILABLE) || (resultCode == TextToSpeech.LANG_AVAILABLE) || (resultCode == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE));

		}

		return success;
	}

	/** Check for the respective TTS data */
	public void startActionCheck(Activity activity) {
		try {
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			activity.startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);

		} catch (ActivityNotFoundException e) {
			EPLog.e(TAG, "checkTTSDataSetup ", e);
		}

	}

	/**
	 * Logs a failed TTS data check and then offers the voice data download.
	 */
	@Override
	public void handleActivityResult(final Activity activity, int requestCode, int resultCode, Intent data,
			final int downloadDialogId) {
		if (hasTTS()) {
			if (requestCode == MY_DATA_CHECK_CODE) {
				// CHECK_VOICE_DATA_PASS needs no action; every other code, including ones not
				// listed in the switch, leads to the download offer.
				if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
					// missing data, install it
					EPLog.e(TAG, "handleActivityResult for MY_DATA_CHECK_CODE - ACTION_CHECK_TTS_DATA has failed with "
							+ String.valueOf(resultCode));

					switch (resultCode) {
					case TextToSpeech.Engine.CHECK_VOICE_DATA_BAD_DATA:
						EPLog.e(TAG, "CHECK_VOICE_DATA_BAD_DATA");
						break;
					case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA:
						EPLog.e(TAG, "CHECK_VOICE_DATA_MISSING_DATA");
						break;
					case TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL:
						EPLog.e(TAG, "CHECK_VOICE_DATA_FAIL");
						break;
					case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_VOLUME:
						EPLog.e(TAG, "CHECK_VOICE_DATA_MISSING_VOLUME");
						break;
					}

					// offer the download shortly afterwards on the main thread
					Handler h = new Handler();
					// The Handler is bound to the looper of the calling thread, so the offer runs
					// on that thread after the current result handling has returned.
					h.postDelayed(new Runnable() {
						public void run() {
							requestDownload(activity, downloadDialogId);
						}
					}, 1);

				}
			}
		}
	}

	/**
	 * Shows the download dialog unless voice data for the current locale is
	 * already available.
	 */
	public void requestDownload(final Activity activity, int downloadDialogId) {
		// must test Locale.getDefault() here

		if (testCurrentLocaleData(activity)) {
			// Voice data already exists for the locale, so no dialog is shown and the nag delay is
			// set to -1 instead.
			Prefs.setNextSpeechNagDelay(activity, -1L);// don't show the dialog
														// but just
			// remember we done this once
		} else {
			activity.showDialog(downloadDialogId);
		}
	}

	@Override
	public void goToMarket(Activity activity) {

		Intent installIntent = new Intent();
		installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		try {
			activity.startActivity(installIntent);
		} catch (ActivityNotFoundException e) {
			EPLog.i(TAG, "goToMarket - failed to find ACTION_INSTALL_TTS_DATA", e);
		}

	}

	@Override
	public void speak(String text, Utils.SpeechFinishedListener finishedListener, boolean isCall, boolean doVolControl,
			int volumeDuringRing, int oldRingerVolume, int oldSystemVolume) {
		if (hasTTS()) {
			// Any existing engine, including one left over from a data check, makes this call a
			// no-op until cleanup clears mTts.
			if (mTts != null) {
				EPLog.i(TAG, "speak: " + text + " ignored - already speaking!");
			} else {

				EPLog.i(TAG, "speak: " + text);

				mText = text;
				mFinishedListener = finishedListener;
				mIsCall = isCall;
				mDoVolControl = doVolControl;

				mIsDataCheck = false;

				// -1 in these inherited fields means "leave this stream alone". For an SMS all
				// three are -1, so doSpeak and onUtteranceCompleted change no volume.
				if (mIsCall) {// only do these in a call - not SMSes
					mVolumeDuringRing = volumeDuringRing;

					if (mDoVolControl) {
						mRingerVolume = oldRingerVolume;
						mSystemVolume = oldSystemVolume;
					} else {
						mRingerVolume = -1;
						mSystemVolume = -1;
					}
				} else {
					mVolumeDuringRing = -1;
					mRingerVolume = -1;
					mSystemVolume = -1;
				}

				// speech starts from onInit once the engine is ready
				EPLog.i(TAG, "speak() making new TTS");

				// Engine start-up is asynchronous, so speech begins in onInit and not here.
				mTts = new TextToSpeech(mContext, this);
			}
		}
	}

	@Override
	public void stop() {
		// This only halts the current speech; the engine stays allocated until cleanup.
		if (mTts != null) {
			EPLog.i(TAG, "stop() stopping TTS");
			mTts.stop();
		}
	}

	@Override
	public void onInit(int status) {// start up the TTS
		EPLog.i(TAG, "onInit start");
		if (!mIsDataCheck) {
			doSpeak();
		}
		EPLog.i(TAG, "onInit end");
	}

	private void doSpeak() {
		EPLog.i(TAG, "doSpeak");

		// mTts may have been cleaned up already, so check
		if (mTts == null) {
			EPLog.i(TAG, "doSpeak - null TTS!");
		} else {

			// The AudioManager is stored because onUtteranceCompleted uses it to restore the
			// volumes.
			m_audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

			if (mRingerVolume != -1) {
				// Halves the saved ringer volume, with a floor of 1: 7 becomes 3, and 1 becomes 0
				// and is then raised to 1.
				int lowRingVolume = mRingerVolume / 2;// we need really low
															// vol here

				if (lowRingVolume < 1) {// don't do below 1
					lowRingVolume = 1;
				}

				m_audioManager.setStreamVolume(AudioManager.STREAM_RING, lowRingVolume, 0);

				// restored in onUtteranceCompleted

				EPLog.i(TAG, "doSpeak set ring volume to " + String.valueOf(lowRingVolume));
			}

			if (mVolumeDuringRing != -1) {
				m_audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, mVolumeDuringRing, 0);

				EPLog.i(TAG, "doSpeak set announce vol to " + String.valueOf(mVolumeDuringRing));
			}

			// set the callback handler
			mTts.setOnUtteranceCompletedListener(this);

			startCallWatcher();// so we can stop speaking if the phone is
								// answered

			HashMap<String, String> speakParams = new HashMap<String, String>();

			// The stream is passed as the string parameter "streamType": the system stream for
			// calls and the notification stream for SMSes.
			if (mIsCall)
				speakParams.put("streamType", String.valueOf(AudioManager.STREAM_SYSTEM));
			else
				speakParams.put("streamType", String.valueOf(AudioManager.STREAM_NOTIFICATION));

			// The completion listener is only invoked for utterances that carry an utterance id,
			// so without this onUtteranceCompleted would never run.
			speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "caller name ID");
			EPLog.i(TAG, "doSpeak calling TTS speak");
			// QUEUE_FLUSH drops anything still queued on this engine before speaking.
			mTts.speak(mText, TextToSpeech.QUEUE_FLUSH, speakParams);
		}
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {

		// The watcher is stopped first so that it cannot call stop on an engine that has already
		// finished.
		stopCallWatcher();

		EPLog.i(TAG, "onUtteranceCompleted");

		if (mRingerVolume != -1) {

			int volToRestoreTo;

			// Example: saved ringer 6 and volumeDuringRing 4; while the call still rings the ring
			// stream goes to 4, and after it stops ringing it goes back to 6.
			if (Utils.callIsRinging(mContext)) {
				EPLog.i(TAG,
						"onUtteranceCompleted - call is ringing, restoring to mVolumeDuringRing "
								+ String.valueOf(mVolumeDuringRing));

				volToRestoreTo = mVolumeDuringRing;
			} else {
				EPLog.i(TAG,
						"onUtteranceCompleted - call is not ringing, restoring to mRingerVolume "
								+ String.valueOf(mRingerVolume));

				volToRestoreTo = mRingerVolume;
			}

			m_audioManager.setStreamVolume(AudioManager.STREAM_RING, volToRestoreTo, 0);
		} else {
			EPLog.i(TAG, "onUtteranceCompleted - no ringer volume, not restoring");
		}

		if (mSystemVolume != -1) {
			m_audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, mSystemVolume, 0);
		}

		// With a listener, the engine is left for it to dispose of; without one, cleanup frees
		// mTts so that the next speak is accepted.
		if (mFinishedListener != null) {
			EPLog.i(TAG, "onUtteranceCompleted calling listener");
			mFinishedListener.onSpeechFinished();
		} else {
			cleanup();
		}

	}

	/**
	 * Shuts down and releases the TTS engine.
	 */
	@Override
	public synchronized void cleanup() {
		EPLog.i(TAG, "cleanup");
		if (mTts != null) {
			EPLog.i(TAG, "cleanup calling shutdown");
			mTts.shutdown();
			mTts = null;
		}
	}

	/**
	 * Current watcher thread; it is replaced on each doSpeak and cleared by stopCallWatcher.
	 */
	Thread mCallWatcher = null;

	/**
	 * starts a thread that stops speech once the call is answered
	 * */
	private void startCallWatcher() {

		mCallWatcher = new Thread() {

			public void run() {
				callWatcher();
			}

		};

		mCallWatcher.start();

	}

	private void callWatcher() {
		try {

			// Polls every 500 ms until the phone is off-hook and no longer ringing, or until the
			// thread is interrupted.
			while (true) // die if interrupted
			{
				if (Thread.interrupted())
					return;

				// An interrupt during the sleep throws InterruptedException, which ends the thread
				// through the catch below.
				Thread.sleep(500L);

				if (Utils.callIsUpNotRinging(mContext)) {
					break;
				}
			}

			EPLog.i(TAG, "callWatcher calling stop()");

			// Runs on the watcher thread, so mTts may have been set to null by cleanup in the
			// meantime.
			if (mTts != null)
				mTts.stop();

		} catch (InterruptedException e) {
			EPLog.i(TAG, "callWatcher interrupted");
		}

	}

	private void stopCallWatcher() {
		if (mCallWatcher != null) {
			if (mCallWatcher.isAlive())
				mCallWatcher.interrupt();
		}

		// Cleared even when the thread has already ended, so that the next doSpeak starts a fresh
		// watcher.
		mCallWatcher = null;
	}
}
