/*
 * Takes over the ring stream while an incoming call rings: it saves the ring and system volumes,
 * ringer mode and vibrate setting, changes them by the caller's priority and the user's
 * preferences, and restores them when ringing stops or the call ends. onReceive posts each
 * phone-state broadcast to a Handler, and handleCallState routes it. Ringing goes to
 * handleRingStart, which looks up the caller, lets setBehaviours derive the flags and calls
 * startMinding; other states go to handleRingStop or handleCallEnd, which reach stopMinding.
 * startMinding applies the first changes and starts a two-second Timer driving handleMinderTimer.
 * All call state is static, so every receiver instance shares it.
 */
package com.zallalix.ringopro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Timer;
import java.util.TimerTask;

public class EscalatingRingMinder extends BroadcastReceiver {

	/**
	 * Instance fields that carry the broadcast's values into the posted Runnable, which reads them
	 * when it runs rather than when it is posted.
	 */
	private Handler mHandler;
	String mState;
	String mIncomingNumber;
	Context mContext;

	static final String TAG = "com.zallalix.ringo.EscalatingRingMinder";
	static final boolean logThisFile = true;


	static AudioManager m_audioManager;
	static Vibrator m_vibrator;
	static Timer m_timer;
	/**
	 * True from startMinding's changes until stopMinding; a repeated ringing broadcast checks it
	 * so the saved volumes and caller lookup are not redone.
	 */
	static boolean m_isMinding = false;
	/**
	 * Set together with m_isMinding but cleared only by handleCallEnd, so an idle broadcast still
	 * restores settings after a ring stop or the timer has already called stopMinding.
	 */
	static boolean m_wasMinding = false;
	static boolean m_escalatingRing;
	static boolean m_vibrateThenRing;
	static Ringtone mPlayingRingtone = null;

	/**
	 * Target ring volume for this call: the user's saved ring volume, or for a priority contact
	 * the never-silent volume from Prefs.
	 */
	static int m_volumeDuringRing;
	static int m_oldRingerVolume;
	static int m_oldSystemVolume;
	static int m_oldRingerMode;
	static int m_oldVibrateSetting;

	static int mContactPriority;
	
	static boolean m_doMinding;
	static boolean m_announcing;

	/**
	 * Timer tick counter compared with m_modeChangeCount, the tick at which the vibrate-only phase
	 * ends.
	 */
	static int m_counter;
	static int m_modeChangeCount = 4;
	
	static boolean mIgnoring = false;
	static boolean mPriority = false;
	static boolean mSilencingForQuietHours = false;
		
	static int mMinRingVolume = 1;
	static int m_escalateStart;
	static int m_escalateEnd;
	/**
	 * Number of setStreamMute(true) calls made for this call; mute requests stack, so unmute
	 * issues one unmute per recorded mute.
	 */
	static int mMutes;
	static String mRingtoneUri;

	//The number of milliseconds for alternate sections
	public static final long[] defaultRingPattern = {
		50, 500, 500};
	
	/**
	 * Caches the first AudioManager obtained in a static field; later calls ignore their context
	 * argument.
	 */
	static AudioManager getAudioManager(Context context)
	{
		if (m_audioManager == null){
			m_audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		return m_audioManager;
	}

	public EscalatingRingMinder() {
	}

	/**
	 * Sets the static vibrator that startMinding and stopMinding use; onReceive sets it as well.
	 */
	public EscalatingRingMinder(Context context) {
		m_vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only phone-state broadcasts are handled; any other action is ignored.
		if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
			m_vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

			EPLog.i(TAG, "onReceive - state "+state);

			// The Handler binds to the looper of the thread running onReceive, so handleCallState
			// runs on that thread after onReceive returns.
			mHandler = new Handler();
			mState = state;
			mContext = context;
			mIncomingNumber = incomingNumber;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					handleCallState(mContext, mState, mIncomingNumber);
				}
			});

		}
	}


	private void handleCallState(Context context, String state, String incomingNumber)
	{
		// Ringing starts or continues minding, idle ends the call, and any other state, such as
		// off-hook, only stops the ringing.
		if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			// a second ringing broadcast of the call finds the volumes already changed by the minding
			if (!m_isMinding) {
				m_oldRingerVolume = getAudioManager(context).getStreamVolume(AudioManager.STREAM_RING);
				m_oldSystemVolume = getAudioManager(context).getStreamVolume(AudioManager.STREAM_SYSTEM);
			}

			EPLog.i(TAG, "onReceive - EXTRA_STATE_RINGING - starting");
			EPLog.i(TAG, String.format("onReceive() - ringer volume is %d",m_oldRingerVolume));
			handleRingStart(context, incomingNumber);
		} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			EPLog.i(TAG, "onReceive - EXTRA_STATE_IDLE - stopping");
			handleCallEnd(context);
		} else {
			EPLog.i(TAG, "onReceive - not EXTRA_STATE_RINGING - stopping");
			handleRingStop(context);
		}
	}

	/**
	 * Derives this call's behaviour flags from mContactPriority, quiet hours or time-out, and the
	 * preferences; callers set mContactPriority and the saved volumes first. Example: an ordinary
	 * contact with ring volume 0 gets no announcing, escalation or vibrate-then-ring, so
	 * m_doMinding is false unless quiet hours or time-out apply.
	 */
	private void setBehaviours(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		mIgnoring = mContactPriority == FriendSettingsProvider.FriendSettings.CONTACT_PRIORITY_IGNORE;
		mPriority = mContactPriority == FriendSettingsProvider.FriendSettings.CONTACT_PRIORITY_PRIORITY;
		// A priority caller is never silenced for quiet hours or time-out.
		mSilencingForQuietHours = !mPriority && (Prefs.isQuietHours(context, RingtoneManager.TYPE_RINGTONE)
				            ||
				            Prefs.isTimeOut(context)
						);
		
		if (mPriority)
			m_volumeDuringRing = Prefs.neverSilentVolume(context, AudioManager.STREAM_RING);
		else
			m_volumeDuringRing = m_oldRingerVolume;

		m_announcing = prefs.getBoolean("announceCalls", false)
				&& TTSWrapper.getInstance(context).hasTTS()
				&& !mIgnoring
				&& !mSilencingForQuietHours
				&& m_volumeDuringRing > 0;
		
		// A priority call that is being announced does not escalate.
		m_escalatingRing = !mIgnoring
				&& !mSilencingForQuietHours
				&& !(mPriority && m_announcing)
				&& prefs.getBoolean("escalatingRing", false)
				&& m_volumeDuringRing > 0;

		m_vibrateThenRing = !mIgnoring
				&& !mSilencingForQuietHours
				&& prefs.getBoolean("vibrateThenRing", false)
				&& m_volumeDuringRing > 0;

		// Control whether we run the minding timer code.
		m_doMinding = m_escalatingRing || m_vibrateThenRing || mIgnoring || mSilencingForQuietHours || mPriority;
	}

	/**
	 * Runs the same flow as a real call for a chosen contact priority, announcing through
	 * TTSWrapper directly instead of AnnouncerService and passing the current stream volumes. Any
	 * minding in progress is stopped first so the volumes read next are the restored ones, not the
	 * altered ones.
	 */
	public void previewRingStart(Context context, Utils.SpeechFinishedListener finishedListener, String personName, int contactPriority) {
		EPLog.i(TAG, "previewRingStart - entering");


		// If we used to be minding, clean up that mess.
		if (m_isMinding) {
			EPLog.i(TAG, "previewRingStart - about to call stopMinding()");
			stopMinding(context);
		}
		
		m_oldRingerVolume = getAudioManager(context).getStreamVolume(AudioManager.STREAM_RING);
		m_oldSystemVolume = getAudioManager(context).getStreamVolume(AudioManager.STREAM_SYSTEM);

		mContactPriority = contactPriority;
		
		setBehaviours(context);
		
		if (m_announcing) {
			TTSWrapper.getInstance(context).announce(context, finishedListener, null, personName, contactPriority, 
								true, true, !m_escalatingRing && !m_vibrateThenRing,
								m_volumeDuringRing, 
								getAudioManager(context).getStreamVolume(AudioManager.STREAM_RING),
								getAudioManager(context).getStreamVolume(AudioManager.STREAM_SYSTEM));
		}

		if (m_doMinding) {
			EPLog.i(TAG, "previewRingStart - about to call startMinding()");
			startMinding(context);
		}

	}
	
	/**
	 * Logs the call to history on every ringing broadcast, but looks up the caller, sets the flags
	 * and starts minding only when not already minding, so repeated ringing broadcasts for one
	 * call do not restart it.
	 */
	public void handleRingStart(final Context context, final String incomingNumber) {
		EPLog.i(TAG, "handleRingStart - entering");
		
		String niceNumber = incomingNumber;
		// A null or empty number is shown as an unknown number in the history text.
		if (niceNumber == null || niceNumber.length() == 0)
			niceNumber = "an unknown number";
		Prefs.mHistory.addHistory(true, Prefs.HistoryRecord.SENDER, "You received a call from " + niceNumber + ".\n");
		
		if (!m_isMinding) {
			EPLog.i(TAG, "handleRingStart - not currently minding");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			FriendFinder friend = new FriendFinder(false, context, incomingNumber, false);
			String personName;
			
			personName = friend.getPersonName();
			
			mContactPriority = friend.getContactPriority();
			
			// Kept statically for startMinding, which plays this ringtone for a priority caller
			// when the phone was not in normal ringer mode.
			mRingtoneUri = friend.getRingtoneUri();
			
			EPLog.i(TAG, "Call from friend " + personName + " priority " + String.valueOf(mContactPriority));
			
			
			setBehaviours(context);

			if (m_announcing) {
				EPLog.i(TAG, "handleRingStart - about to call AnnouncerService.wrapStart()");
				AnnouncerService.wrapStart(context, incomingNumber, personName, mContactPriority, 
										true, false, !m_escalatingRing && !m_vibrateThenRing,
										m_volumeDuringRing, 
										m_oldRingerVolume,
										m_oldSystemVolume);
			}
			if (m_doMinding) {
				EPLog.i(TAG, "handleRingStart - startMinding");
				startMinding(context);
			}
		} else {
			EPLog.i(TAG, "handleRingStart - already minding, ignoring");
		}
	}

	/**
	 * Tells the announcer the ringing stopped even when not minding, then restores settings only
	 * if minding is active.
	 */
	public void handleRingStop(Context context) {
		AnnouncerService.wrapRingStopped(context);
		if (m_isMinding) {
			EPLog.i(TAG, "handleRingStop calling stopMinding");
			stopMinding(context);
		} else {
			EPLog.i(TAG, "handleRingStop - not minding, not calling stopMinding");
		}
	}

	/**
	 * Restores settings at idle if minding is active or was started for this call, clearing
	 * m_wasMinding so a later idle does nothing.
	 */
	public void handleCallEnd(Context context) {
		if (m_isMinding || m_wasMinding) {
			EPLog.i(TAG, "handleCallEnd calling stopMinding");
			m_wasMinding = false;
			stopMinding(context);
		} else {
			EPLog.i(TAG, "handleCallEnd - not minding, not calling stopMinding");			
		}
			
	}

	public void handlePause(Context context) {
		EPLog.i(TAG, "handlePause");
		AnnouncerService.wrapRingStopped(context);
	}

	/**
	 * Captures the current ringer mode and vibrate setting, computes the escalation range, applies
	 * the first changes for ignoring, quiet hours, priority or vibrate-then-ring, and starts the
	 * repeating timer. It relies on m_oldRingerVolume and the behaviour flags already being set by
	 * the caller.
	 */
	private void startMinding(final Context context) {
		int ringerMode = getAudioManager(context).getRingerMode();
		int vibrateSetting = getAudioManager(context).getVibrateSetting(
				AudioManager.VIBRATE_TYPE_RINGER);
		EPLog.i(TAG, "startMinding - volume " + m_oldRingerVolume
				+ " mode " + ringerMode
				+ " vibrate " + vibrateSetting);

		int maxVolume = getAudioManager(context).getStreamMaxVolume(
				AudioManager.STREAM_RING);

		EPLog.i(TAG, "Initial ringerVolume: "+m_oldRingerVolume+", maxVolume: "+maxVolume);

		// Escalate from half the current volume up to midway between it and the maximum

		m_escalateStart = Math.max(1, m_oldRingerVolume / 2);
		// Example: saved volume 4 with maximum 7 gives a range of 2 to 5; saved volume 1 gives
		// max(1, 0) = 1 up to 4.
		m_escalateEnd = Math.min(maxVolume, (m_oldRingerVolume + maxVolume)/2);
		// An already silent phone needs no change for an ignored or silenced call, so nothing is
		// saved or changed and m_isMinding stays false.
		if (ringerMode == AudioManager.RINGER_MODE_SILENT && 
			(mIgnoring || mSilencingForQuietHours)) {
			EPLog.i(TAG,
					"RINGER_MODE_SILENT - not processing");
		} else {
			EPLog.i(TAG,
					"RINGER_MODE_NORMAL - startMinding");
			m_isMinding = true;
			m_wasMinding = true;
			// Saved before any change below; stopMinding restores exactly these values.
			m_oldRingerMode = ringerMode;
			m_oldVibrateSetting = vibrateSetting;

			EPLog.i(TAG, "m_oldRingerMode is "+m_oldRingerMode);
			
			if (m_escalatingRing) {
				EPLog.i(TAG, "startMinding - escalating - setting volume to mMinRingVolume");
				getAudioManager(context).setStreamVolume(AudioManager.STREAM_RING,
					mMinRingVolume, 0);
			}
			mMutes = 0;
			
			if (mIgnoring || mSilencingForQuietHours) {
				if (mIgnoring) {
					EPLog.i(TAG, "startMinding - ignoring ");
				}
				if (mSilencingForQuietHours) {
					EPLog.i(TAG, "startMinding - mSilencingForQuietHours ");

				}
				// Silent mode and the minimum volume take effect at once; the mute follows 10 ms
				// later on a one-shot timer that cancels itself, and mMutes records it for unmute.
				getAudioManager(context).setRingerMode(AudioManager.RINGER_MODE_SILENT);
				getAudioManager(context).setStreamVolume(AudioManager.STREAM_RING, mMinRingVolume, 0);
				Timer muteTimer = new Timer();
				muteTimer.schedule(new TimerTask() {
					public void run() {
						EPLog.i(TAG, "startMinding muting");

						getAudioManager(context).setStreamMute(
								AudioManager.STREAM_RING, true);
						mMutes++;
						muteTimer.cancel();
					}
				}, 10);
			} else if (mPriority) {
				EPLog.i(TAG, "startMinding - priority");

					// Switch to normal ringer mode so the priority call is heard
					getAudioManager(context).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					EPLog.i(TAG, "startMinding - priority - - starting vibrate");
					m_vibrator.vibrate(defaultRingPattern, 1);
					getAudioManager(context).setStreamVolume(AudioManager.STREAM_RING,
							m_volumeDuringRing, 0);
					// When the phone was not in normal ringer mode, the contact's ringtone, or the
					// default one, is played here directly, and stopMinding stops it.
					if (m_oldRingerMode != AudioManager.RINGER_MODE_NORMAL) {
						if (mRingtoneUri != null) {
							Uri personRing = Uri.parse(mRingtoneUri);
							mPlayingRingtone = RingtoneManager
									.getRingtone(context, personRing);
						} else {
							mPlayingRingtone = RingtoneManager
									.getRingtone(
											context,
											Settings.System.DEFAULT_RINGTONE_URI);
						}
						if (mPlayingRingtone != null) {
							mPlayingRingtone.play();
						}
					}
			} else if (m_vibrateThenRing) {
				// With an announcement the ring stream is only lowered to the minimum; without one
				// it is muted 100 ms later and the mute is counted in mMutes.
				if (m_announcing) {
					EPLog.i(TAG, "startMinding - v then r - setting volume to mMinRingVolume");
					getAudioManager(context).setStreamVolume(
							AudioManager.STREAM_RING,
							mMinRingVolume, 0);
				} else { // not announcing, mute the ringer while vibrating
					Timer muteTimer = new Timer();
					muteTimer.schedule(new TimerTask() {
						public void run() {
							EPLog.i(TAG, "startMinding muting");

							getAudioManager(context).setStreamMute(
									AudioManager.STREAM_RING, true);
							mMutes++;
							muteTimer.cancel();
						}
					}, 100);
				}
			}

			if (m_escalatingRing) {
				EPLog.i(TAG, "m_escalatingRing is set");
			}
			else {
				EPLog.i(TAG, "m_escalatingRing is not set");
			}
			
			
			if (m_vibrateThenRing) {
				EPLog.i(TAG,
						"m_vibrateThenRing is set - starting vibrate");
				// With repeat index 1 the pattern loops from its second entry, so vibration
				// continues until cancelled at the mode change or in stopMinding.
				m_vibrator.vibrate(defaultRingPattern, 1);
				// Starting at 0, the mode change comes on the fifth tick, about 10 s in;
				// escalation alone starts at m_modeChangeCount, so the first tick, at 2 s, sets
				// the start volume.
				m_counter = 0;
			} else if (m_escalatingRing) {
				EPLog.i(TAG,
						"m_vibrateThenRing is not set");
				m_counter = m_modeChangeCount;

				getAudioManager(context).setVibrateSetting(
						AudioManager.VIBRATE_TYPE_RINGER,
						AudioManager.VIBRATE_SETTING_OFF);
				getAudioManager(context).setRingerMode(
						AudioManager.RINGER_MODE_NORMAL);
			}

			// Holds the same lock as stopMinding so replacing and cancelling the timer cannot
			// interleave; any earlier timer is cancelled so only one ticks.
			synchronized (EscalatingRingMinder.class) {
				if (m_timer != null) {
					m_timer.cancel();
				}
				m_timer = new Timer();

				// Starts after 2000 ms (= 2 secs)
				// Repeats every 2000 ms (= 2 secs)
				m_timer.schedule(new TimerTask() {
					public void run() {
						// Runs on the Timer's own thread, not the Handler's; the counter is bumped
						// after each call, so the first tick sees the starting value.
						handleMinderTimer(context);
						m_counter++;
					}
				}, 2000, 2000);
			}

		}
	}

	/**
	 * Each tick while minding: before m_modeChangeCount it does nothing; at it, it ends vibration,
	 * unmutes and either sets m_escalateStart or, for a plain vibrate-then-ring call, stops
	 * minding; after it, it raises the ring volume one step per tick until m_escalateEnd. Example:
	 * a range of 2 to 5 gives 2, 3, 4, 5 on successive ticks, then holds.
	 */
	@SuppressWarnings("unused")
	private void handleMinderTimer(Context context) {
		if (logThisFile)
			EPLog.i(TAG, "handleMinderTimer flashCount = " + String.valueOf(m_counter));
		if (m_isMinding) {

			if (m_counter < m_modeChangeCount) {
				// Still in the initial period - do nothing
			} else if (m_counter == m_modeChangeCount) {
				EPLog.i(TAG, "handleMinderTimer mode change - cancelling vibrate, unmuting");
				m_vibrator.cancel();
				unmute(context);
				if (m_escalatingRing) {
					getAudioManager(context).setStreamVolume(
							AudioManager.STREAM_RING,
							m_escalateStart, 0);
					EPLog.i(TAG,
							"Counter == modeChangeCount, set to start volume " + m_escalateStart);
				} else {
					// Not escalating: the vibrate phase is over, so stop minding
					// unless the call is being ignored, prioritized or silenced.
					if (!mIgnoring && !mPriority && !mSilencingForQuietHours) {
						EPLog.i(TAG, "timer done its work, calling stopMinding");

						stopMinding(context);
					}
				}
			} else {
				// Unmutes again on every later tick, clearing any mute recorded since the mode
				// change.
				unmute(context);
				if (m_escalatingRing) {
					int ringVolume = getAudioManager(context).getStreamVolume(
						AudioManager.STREAM_RING);
					if (ringVolume < m_escalateEnd) {
						if (EscalatingRingMinder.logThisFile)
							EPLog.i(TAG,
									"Counter > 1, escalating volume");
						getAudioManager(context).adjustStreamVolume(
								AudioManager.STREAM_RING,
								AudioManager.ADJUST_RAISE, 0);
					}
				}
			}
		}
	}

	private void unmute(Context context) {
		while (mMutes > 0) {
			EPLog.i(TAG, "  unmuting once");
			getAudioManager(context).setStreamMute(AudioManager.STREAM_RING,
					false);
			mMutes--;
		}
	}

	/**
	 * Clears m_isMinding first so a tick that starts afterwards does nothing, then stops the
	 * ringtone, timer and vibration and restores the saved volume, ringer mode and vibrate
	 * setting. It can run more than once per call, for example on ring stop and again at idle, and
	 * each run reapplies the same saved values.
	 */
	@SuppressWarnings("unused")
	private void stopMinding(Context context) {
		m_isMinding = false;

		EPLog.i(TAG, "stopMinding");
		if (mPlayingRingtone != null) {
			mPlayingRingtone.stop();
			mPlayingRingtone = null;
		}
		
		synchronized (EscalatingRingMinder.class) {
			if (m_timer != null) {
				if (logThisFile)
					EPLog.i(TAG, "cancelling timer: " + m_timer.toString());
				m_timer.cancel();
				m_timer = null;
			}
		}

		EPLog.i(TAG, "stopMinding cancelling vibrate");

		m_vibrator.cancel();

		EPLog.i(TAG, "stopMinding restoring saved volume "
				+ m_oldRingerVolume
				+ " ringer mode " + m_oldRingerMode);
		
		// Unmuting comes before the volume restore so no mute from startMinding outlives it.
		unmute(context);
		getAudioManager(context)
				.setStreamVolume(AudioManager.STREAM_RING, m_oldRingerVolume, 0);

		getAudioManager(context).setRingerMode(m_oldRingerMode);

		getAudioManager(context).setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,m_oldVibrateSetting);

		// Read back only for the log line.
		int ringVolume = getAudioManager(context).getStreamVolume(AudioManager.STREAM_RING);
		int mode = getAudioManager(context).getRingerMode();
		int vibrateSetting = getAudioManager(context).getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		EPLog.i(TAG, "stopMinding after restore - volume " + ringVolume
				+ " mode " + mode
				+ " vibrate " + vibrateSetting);
		

	}
}
