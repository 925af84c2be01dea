/*
 * A vertical view that holds a picker button, a play/stop preview button and a label for one tone.
 * A play click first passes checkSettingsForPreview, which shows a dialog for silent mode, zero
 * volume, quiet hours or time out; the click then stops the host activity's other tones. In the
 * Play state it previews the tone: an SMS tone gets a history entry, an optional spoken
 * announcement and a preview notification, while a ringtone gets vibration, escalating-ring
 * handling and playback. mTimerTask polls every TONE_STOP_DELAY ms until playback ends and then
 * resets the button; stopTone ends a preview early, and unbind drops the held references.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToneControlButtons extends LinearLayout {
	static final String TAG = "com.zallalix.ringopro.ToneControlButtons";

	static final boolean logThisFile = false;

	public PickerButton mPickButton;
	private EpImageButton mPlayButton;
	private String mPhoneNumber = "";
	protected String mPersonName = null;
	int mContactPriority = 0;
	private TextView mLabel;

	private Handler mHandler = new Handler();

	int mToneType;

	EscalatingRingMinder m_escalatingRingMinder;
	/**
	 * Starts true in initialise; togglePlayStopButton flips it, and it is true while the button
	 * shows Play.
	 */
	boolean mButtonInPlayState = false;// true while the button shows Play
	boolean mEnabled = true;
	/**
	 * Non-null while a preview is running; mTimerTask and stopTone both use that to decide whether
	 * to reset.
	 */
	EPRingtone mRingtone;

	Vibrator mVibrator;

	TTSWrapper mTTS;

	Activity mActivity;

	private Uri mUri;

	/**
	 * Supplied through setPickButtonOnClickListener; it must be set before the picker is clicked,
	 * because mPickClickListenerLocal calls it without a null check.
	 */
	View.OnClickListener mPickClickListenerRemote;

	protected RingtoneManager mManager;

	boolean mGotAToneToPlay = true;

	// ----------------------------------------------------------------------
	//

	View.OnClickListener mPlayClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			// When a dialog is shown, the click ends here; some dialog buttons re-run this
			// listener with a null view.
			if (checkSettingsForPreview()) {

				// Captures the state at the moment of the click, before stopTones runs.
				boolean bPlaybackStarting = mButtonInPlayState;

				// turn off other previewing
				if (mActivity != null)
					((ActivityWithToneControls) mActivity).stopTones();

				// When the button shows Stop, the stopTones call above is the whole effect of the
				// click.
				if (bPlaybackStarting) {

					// tone type 2 is an SMS tone
					if (mToneType == RingtoneManager.TYPE_NOTIFICATION) {
						Prefs.mHistory.addHistory(
								true,
								Prefs.HistoryRecord.SENDER,
								"You previewed an SMS tone.\n");

						// announce the sender if text announcements are on

						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

						boolean announceTexts = prefs.getBoolean("announceTexts", false);
						if (announceTexts) {

							// Created lazily from the application context, and only when an
							// announcement is needed.
							if (mTTS == null)
								mTTS = TTSWrapper.getInstance(getContext().getApplicationContext());

							mTTS.announce(
									getContext(),
									null,
									null,
									mPersonName,
									mContactPriority,
									false, true, true,
									((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE))
											.getStreamVolume(AudioManager.STREAM_RING),
									((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE))
											.getStreamVolume(AudioManager.STREAM_RING),
									((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE))
											.getStreamVolume(AudioManager.STREAM_SYSTEM));

						}

						// show the preview notification
						Prefs.previewNotification(mActivity, mPhoneNumber, null);

					}

					if (mUri != null) {
						mRingtone = Utils.getRingtoneSafe(mActivity, mUri);

						if (mRingtone != null) {

							// If the tone cannot be made playable, nothing plays and the button
							// keeps its Play state.
							if (mRingtone.makePlayable(mActivity)) {
								// if it's a ringtone then preview it!
								if (mToneType != RingtoneManager.TYPE_NOTIFICATION) {
									Prefs.mHistory.addHistory(true,
											Prefs.HistoryRecord.SENDER,
											"You previewed a ringtone.\n");

									// vibrate if the ringer vibrate setting is
									// on or vibrate-then-ring is chosen
									if ((AudioManager.VIBRATE_SETTING_ON == ((AudioManager) mActivity
											.getSystemService(Context.AUDIO_SERVICE))
											.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER))
											|| Prefs.getVibrateThenRingPref(getContext())) {

										mVibrator = (Vibrator) getContext().getSystemService(
												Context.VIBRATOR_SERVICE);
										// Repeat index 1 loops the pattern from its second entry
										// until cancel is called.
										mVibrator.vibrate(Prefs.defaultRingPattern, 1);

									}

									if (m_escalatingRingMinder == null) {
										m_escalatingRingMinder = new EscalatingRingMinder(getContext());
									}

									m_escalatingRingMinder.previewRingStart(getContext().getApplicationContext(),
											null, mPersonName, mContactPriority);

									mRingtone.play();

									// Starts the poll that resets the button once playback ends.
									mHandler.postDelayed(mTimerTask, TONE_STOP_DELAY);
								}

								// Runs for SMS tones as well, so the button shows Stop even though
								// nothing plays in this method.
								togglePlayStopButton();
							}
						}
					}
				}
			}
		}
	};

	// ----------------------------------------------------------------------

	View.OnClickListener mPickClickListenerLocal = new View.OnClickListener() {
		public void onClick(View v) {
			// turn off other media
			if (mActivity != null)
				((ActivityWithToneControls) mActivity).stopTones();

			// Other previews are stopped before the caller's picker handler runs.
			mPickClickListenerRemote.onClick(v);
		}
	};

	// ----------------------------------------------------------------------

	public ToneControlButtons(Activity activity) {
		super(activity);
		initialise(activity);
	}

	public ToneControlButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast requires this view to be inflated with an Activity context.
		initialise((Activity) context);
	}

	private void initialise(Activity activity) {

		mActivity = activity;

		setOrientation(LinearLayout.VERTICAL);

		// The inflated layout must contain the PreviewButton, PickerButton and Label ids, because
		// they are looked up without null checks.
		activity.getLayoutInflater().inflate(R.layout.picker_button_layout, this, true);

		mPlayButton = (EpImageButton) findViewById(R.id.PreviewButton);
		mPickButton = (PickerButton) findViewById(R.id.PickerButton);

		mPlayButton.setOnClickListener(mPlayClickListener);

		mPickButton.setOnClickListener(mPickClickListenerLocal);

		mLabel = (TextView) findViewById(R.id.Label);

		// Starts in the Play state so that the first click previews the tone.
		mButtonInPlayState = true;
		setPlayStopButtonImage();

	}

	// override this in subclasses to make sure ALL the objects are actually
	// unbound

	public void unbind() {

		mActivity = null;
		mRingtone = null;
		mVibrator = null;
		m_escalatingRingMinder = null;

		mTTS = null;

		// Because mTimerTask checks mHandler for null, a pending poll stops rescheduling itself
		// after this.
		mHandler = null;
		mManager = null;

	}

	public boolean handleExpiry() {
		boolean handled = false;
		if (Prefs.isExpired(getContext())) {

			Utils.showUnlockRingo(getContext());

			handled = true;

		}

		return handled;

	}

	// override if you need it
	public void launchTonePicker(Intent intent, int code) {
		// Sets the explicit picker component in this package on the caller's intent.
		intent.setClassName("com.zallalix.ringopro",
				"com.zallalix.ringopro.PickRingtone");

		mActivity.startActivityForResult(intent, code);
	}

	/**
	 * Poll period in milliseconds; for example, a 3-second ringtone is checked about 30 times.
	 */
	static final private int TONE_STOP_DELAY = 100;

	private Runnable mTimerTask = new Runnable() {

		public void run() {

			// Resets only when the button shows Stop, a ringtone exists, and it has finished; in
			// every other case the task reschedules itself.
			if (!mButtonInPlayState && (mRingtone != null) && !mRingtone.isPlaying()) {

				if (m_escalatingRingMinder != null) {
					m_escalatingRingMinder.handleRingStop(getContext());
					m_escalatingRingMinder.handlePause(getContext());

				}
				m_escalatingRingMinder = null;

				if (mVibrator != null)
					mVibrator.cancel();
				mVibrator = null;

				mRingtone = null;

				togglePlayStopButton();

			} else {
				// keep waiting
				if (mHandler != null)
					mHandler.postDelayed(mTimerTask, TONE_STOP_DELAY);

			}

		}
	};

	// ---------------------------------------------------------------------

	public void stopTone() {

		if (mRingtone != null) {

			EPLog.i(TAG, "stopTone - stopping preview notification");

			Prefs.stopPreviewNotification(getContext());

			// Removes the pending poll so that it cannot toggle the button a second time.
			mHandler.removeCallbacks(mTimerTask);

			if (mRingtone.isPlaying()) {
				mRingtone.stop();
			}

			if (mVibrator != null)
				mVibrator.cancel();

			mRingtone = null;
			mVibrator = null;

			togglePlayStopButton();
		}

		// Escalation is paused even when no ringtone was held.
		if (m_escalatingRingMinder != null) {
			EPLog.i(TAG, "stopTone - stopping escalation");
			m_escalatingRingMinder.handlePause(getContext());
			m_escalatingRingMinder = null;
		}

		if (mTTS != null) {
			mTTS.cleanup();
		}
	}

	// ---------------------------------------------------------------------

	public void setToneType(int toneType) {
		mToneType = toneType;
	}

	public void setPickButtonOnClickListener(View.OnClickListener listener) {
		mPickClickListenerRemote = listener;
	}

	// override this in the Picker Buttons to make stuff happen
	public void saveToneUri(Uri newToneUri) {
		EPLog.e(TAG,
				"base saveToneUri called! Perhaps we need another overrride?");
	}

	public void setLabelText(String Text) {
		mLabel.setText(Text);
	}

	public void setPickButtonText(String Text) {
		mPickButton.setText(Text);
	}

	public void setPlayButtonText(String Text) {
		mPlayButton.setContentDescription(Text);
	}

	public void setPlayButtonPhoneNumber(String number) {
		mPhoneNumber = number;
	}

	public void setPersonName(String personName) {
		mPersonName = personName;// needed for escalating ring
	}

	public void setContactPriority(int contactPriority) {
		mContactPriority = contactPriority;// needed for escalating ring
	}

	// Use this for ALL Uris
	public void setPlayButtonUri(Uri uri) {
		mUri = uri;
		updateEnables();
	}

	public void setGotAToneToPlay(boolean bGot) {
		mGotAToneToPlay = bGot;
		updateEnables();
	}

	public void updateEnables() {

		if (mEnabled) {
			mPickButton.setEnabled(true);

			mPlayButton.setEnabled(mGotAToneToPlay);

		} else {
			mPickButton.setEnabled(false);
			mPlayButton.setEnabled(false);
		}

		// Runs after the enables because the image depends on isEnabled.
		setPlayStopButtonImage();

	}

	// ---------------------------------------------------------------------
	//

	@Override
	public void setEnabled(boolean enabled) {

		mEnabled = enabled;

		updateEnables();
	}

	// ---------------------------------------------------------------------
	//

	boolean checkSettingsForPreview() {
		boolean allowPlay = true;

		AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = am.getRingerMode();

		// contact priority 2 skips these checks
		if (mContactPriority != FriendSettingsProvider.FriendSettings.CONTACT_PRIORITY_PRIORITY) {

			// try to clear up any problems

			if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {

				AlertDialog.Builder b = new AlertDialog.Builder(mActivity).setTitle("Phone is Silent");
				b.setMessage(
						"Your phone is set to silent or vibrate, so tones can't preview.\n\nTo continue with your preview, press the \"Set to Ring\" button, which set your phone to Ring mode...")
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
							}
						})
						.setPositiveButton("Set to Ring", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								((AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE))
										.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

								// After the ringer mode is set to normal, the click is re-run; the
								// listener ignores its view argument, so passing null is fine.
								mPlayClickListener.onClick(null);// re-trigger
																	// the
																	// function
							}
						})

						.show();

				allowPlay = false;
			} else {

				// SMS tones are checked against the notification stream and all other tones
				// against the ring stream.
				int stream = (mToneType == RingtoneManager.TYPE_NOTIFICATION) ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_RING;

				int streamVol = am.getStreamVolume(stream);

				if (streamVol == 0) {
					AlertDialog.Builder b = new AlertDialog.Builder(mActivity).setTitle("Volume is zero");
					b.setMessage("Your volume is set to zero, so tones can't preview.")
							.setNegativeButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
								}
							}).show();
					allowPlay = false;
				} else if (Prefs.isQuietHours(getContext(), mToneType)) {
					AlertDialog.Builder b = new AlertDialog.Builder(mActivity).setTitle("You're in Quiet Hours");
					b.setMessage("You are in the Quiet Hours you've set up, so tones can't preview.")
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
								}
							})
							.setPositiveButton("Edit", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									getContext().startActivity(
											new Intent(getContext(), NotificationSettings.class));

								}
							}).show();
					allowPlay = false;
				} else if (Prefs.isTimeOut(getContext())) {
					AlertDialog.Builder b = new AlertDialog.Builder(mActivity).setTitle("You're in Time Out");
					b.setMessage("You are in the Time Out you've set up, so tones can't preview.")
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
								}
							})
							.setPositiveButton("Turn Off", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									// Setting the time out to 0 ends it, and the preview is then
									// retried.
									Prefs.setTimeOut(getContext(), 0L);
									mPlayClickListener.onClick(null);// re-trigger
																		// the
																		// function
								}
							}).show();
					allowPlay = false;
				}
			}
		}

		// False whenever one of the dialogs above was shown.
		return allowPlay;
	}

	private void togglePlayStopButton() {// just changes the play/stop button
											// image accordingly

		mButtonInPlayState = !mButtonInPlayState;

		setPlayStopButtonImage();

	}

	private void setPlayStopButtonImage() {

		// A disabled button always gets the disabled image, whatever its play state.
		if (!mPlayButton.isEnabled()) {
			mPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button_disabled));
			mPlayButton.setContentDescription("Play button disabled");
		} else {
			if (!mButtonInPlayState) {
				mPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_button_up));
				mPlayButton.setContentDescription("Stop");
			} else {
				mPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button_up));
				mPlayButton.setContentDescription("Play");
			}
		}

	}

}
