/*
 * Announces an incoming caller or sender as a started service driven by two intent actions.
 * wrapStart packs the caller's details and the volumes into extras for ACTION_ANNOUNCE, and
 * wrapRingStopped sends ACTION_RING_STOPPED. onStartCommand hands the extras to the shared
 * TTSWrapper, with the service itself as its SpeechFinishedListener. The service stops itself at
 * once when announce reports no speech, or after TTS cleanup when speech finishes or the ring
 * stops.
 */
package com.zallalix.ringopro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/*
 * Speaks the name of a caller or sender through TTSWrapper and stops when the speech has finished
 * or the ringing stops.
 */
public class AnnouncerService extends Service implements Utils.SpeechFinishedListener {

	static final String TAG = "AnnouncerService";
	static final String ACTION_ANNOUNCE = "com.zallalix.ringopro.ANNOUNCE";
	static final String ACTION_RING_STOPPED = "com.zallalix.ringopro.RING_STOPPED";

	TTSWrapper mTTS;

	public static void wrapStart(Context context, String incomingNumber, String personName, int contactPriority,
			boolean isCall, boolean isPreview, boolean doVolControl, int volumeDuringRing, int oldRingerVolume,
			int oldSystemVolume) {
		// The extra keys set here must match the ones onStartCommand reads, or the values arrive
		// as their defaults.
		Intent i = new Intent(ACTION_ANNOUNCE);
		i.setClass(context, AnnouncerService.class);
		i.putExtra("incomingNumber", incomingNumber);
		i.putExtra("personName", personName);
		i.putExtra("contactPriority", contactPriority);
		i.putExtra("isCall", isCall);
		i.putExtra("isPreview", isPreview);
		i.putExtra("doVolControl", doVolControl);
		i.putExtra("volumeDuringRing", volumeDuringRing);
		i.putExtra("oldRingerVolume", oldRingerVolume);
		i.putExtra("oldSystemVolume", oldSystemVolume);
		context.startService(i);
	}

	public static void wrapRingStopped(Context context) {
		Intent i = new Intent(ACTION_RING_STOPPED);
		i.setClass(context, AnnouncerService.class);
		context.startService(i);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered; the service is only ever started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Each service instance takes its wrapper from TTSWrapper.getInstance once, when it is
		// created.
		mTTS = TTSWrapper.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Any intent other than ACTION_ANNOUNCE, a null one included, is treated as a stopped
		// ring.
		if (intent != null && ACTION_ANNOUNCE.equals(intent.getAction())) {
			EPLog.i(TAG, "announcing");
			// Missing volume extras default to -1, the priority to 0 and the flags to false.
			boolean speaking = mTTS.announce(this, this, intent.getStringExtra("incomingNumber"),
					intent.getStringExtra("personName"), intent.getIntExtra("contactPriority", 0),
					intent.getBooleanExtra("isCall", false), intent.getBooleanExtra("isPreview", false),
					intent.getBooleanExtra("doVolControl", false), intent.getIntExtra("volumeDuringRing", -1),
					intent.getIntExtra("oldRingerVolume", -1), intent.getIntExtra("oldSystemVolume", -1));
			// When announce reports no speech, the service stops at once without calling cleanup.
			if (!speaking)
				stopSelf();
		} else {
			EPLog.i(TAG, "ring stopped, ending speech");
			onSpeechFinished();
		}
		// Not sticky, so a killed service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	public void onSpeechFinished() {
		// This is also the stopped-ring path, so it can run while speech is still going.
		mTTS.cleanup();
		stopSelf();
	}
}
