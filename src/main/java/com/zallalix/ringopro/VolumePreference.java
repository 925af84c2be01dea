/*
 * Lets the user pick a volume for one audio stream on a dialog slider while hearing the tone at
 * that level. While the user drags, the stream's real volume is set to the slider position, and
 * the tone at mUri plays on that stream. On close, playback stops and the volume read when the
 * dialog opened is put back. Only a confirmed value that the change listener accepts is stored as
 * the preference's int. Set the stream type and uri before the dialog opens.
 */
package com.zallalix.ringopro;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A stream volume, chosen on a slider while the tone plays at that volume.
 */
public class VolumePreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	static final String TAG = "VolumePreference";

	private AudioManager mAudioManager;
	private int mStreamType;
	private Uri mUri;
	private String mCaption;
	private int mValue;
	private int mOldVolume;
	private SeekBar mSeekBar;
	private Ringtone mRingtone;

	public VolumePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.seek_bar_dialog_preference);
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void setStreamType(int streamType) {
		mStreamType = streamType;
	}

	public void setUri(Uri uri) {
		mUri = uri;
	}

	public void setCaption(String caption) {
		mCaption = caption;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		((TextView) view.findViewById(R.id.captionTextView)).setText(mCaption);
		// Saved here so onDialogClosed can restore it, whatever the user picked.
		mOldVolume = mAudioManager.getStreamVolume(mStreamType);
		mSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
		// Range 0 to the stream maximum, so progress is used directly as the volume index.
		mSeekBar.setMax(mAudioManager.getStreamMaxVolume(mStreamType));
		mSeekBar.setProgress(mValue);
		mSeekBar.setOnSeekBarChangeListener(this);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Skips changes not made by the user, such as setProgress during binding, so opening the
		// dialog neither changes the volume nor plays the tone.
		if (!fromUser) {
			return;
		}
		mAudioManager.setStreamVolume(mStreamType, progress, 0);
		if (mRingtone == null) {
			// Created on the first drag and kept until close. If none can be made, the volume
			// still changes, nothing plays, and the next move tries again.
			mRingtone = EPRingtone.getRealRingtoneSafe(getContext(), mUri);
			if (mRingtone == null) {
				return;
			}
			mRingtone.setStreamType(mStreamType);
		}
		// The tone is started only when it is not already playing, so each move during a drag does
		// not restart it.
		if (!mRingtone.isPlaying()) {
			mRingtone.play();
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
		}
		// Runs for both OK and Cancel, so the chosen level is only stored, never left set on the
		// stream.
		mAudioManager.setStreamVolume(mStreamType, mOldVolume, 0);
		int value = mSeekBar.getProgress();
		if (positiveResult && callChangeListener(value)) {
			mValue = value;
			persistInt(value);
			EPLog.d(TAG, getKey() + " set to " + value);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// Falls back to the current mValue (0 unless set earlier) when nothing is stored.
			mValue = getPersistedInt(mValue);
		} else {
			mValue = (Integer) defaultValue;
			persistInt(mValue);
		}
	}
}
