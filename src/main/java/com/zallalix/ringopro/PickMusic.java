/*
 * Plays and picks one tone from a cursor over the intent's data uri. The single-choice checked row
 * and the playing row are tracked separately. A tap toggles playback of that row while the list
 * checks it, and the okay, done and delete buttons act on the checked row. mPlayingPos links the
 * player to row binding, which draws the play indicator on that row; each stop resets it and
 * redraws the list.
 */
package com.zallalix.ringopro;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.nullwire.trace.ExceptionHandler;

import com.zallalix.ringopro.RecentTonesProvider.RecentTones;

// Lists the tones of the intent's data (the recent tones); a row tap selects and plays it, okay/done return it.
public class PickMusic extends ListActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener {

	static final String TAG = "PickMusic";

	/**
	 * This is a managed query, so the activity handles the cursor's lifecycle; the delete button
	 * requeries it.
	 */
	private Cursor mCursor;
	private MediaPlayer mMediaPlayer;
	/**
	 * -1 when nothing is playing; it is set only after a start has succeeded.
	 */
	private int mPlayingPos = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionHandler.register(this);
		setContentView(R.layout.music_picker);
		setTitle(getIntent().getStringExtra("PickerTitle"));

		for (int id : new int[] { R.id.okayButton, R.id.cancelButton, R.id.deleteButton, R.id.doneButton })
			findViewById(id).setOnClickListener(this);

		// The projection is null, so bindView and uriAt look up column indexes by name.
		mCursor = managedQuery(getIntent().getData(), null, null, null, null);
		setListAdapter(new ResourceCursorAdapter(this, R.layout.track_list_item, mCursor) {
			@Override
			public void bindView(View view, Context context, Cursor c) {
				// Rows of notification type are SMS tones; every other type is labelled as a
				// ringtone.
				boolean sms = c.getInt(c.getColumnIndex(RecentTones.TONE_TYPE_ID)) == RingtoneManager.TYPE_NOTIFICATION;
				Uri uri = Uri.parse(c.getString(c.getColumnIndex(RecentTones.MEDIA_URI_ID)));
				((TextView) view.findViewById(R.id.line1)).setText(Utils.titleForRingtone(context, uri, sms, false));
				((TextView) view.findViewById(R.id.line2)).setText(sms ? "SMS Tone" : "Ringtone");
				view.findViewById(R.id.play_indicator).setVisibility(c.getPosition() == mPlayingPos ? View.VISIBLE : View.GONE);
			}
		});
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		enableButtons();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback does not carry on behind another screen.
		stopMediaPlayer();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Tapping the playing row stops it. Any other row stops the old tone and starts its own.
		if (position == mPlayingPos)
			stopMediaPlayer();
		else
			startMediaPlayer(position, uriAt(position));
		getListView().invalidateViews();
		enableButtons();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.okayButton:
		case R.id.doneButton:
			// Okay and done both return the checked row's uri; enableButtons keeps them disabled
			// until a row is checked.
			setResult(RESULT_OK, new Intent().setData(uriAt(getListView().getCheckedItemPosition())));
			finish();
			break;
		case R.id.cancelButton:
			finish();
			break;
		case R.id.deleteButton:
			stopMediaPlayer();
			// Playback stops first. The tone is then removed, the check cleared and the cursor
			// requeried, so the row and the enabled buttons go away.
			RecentTonesProvider.removeRecentTone(this, uriAt(getListView().getCheckedItemPosition()));
			getListView().clearChoices();
			mCursor.requery();
			enableButtons();
			break;
		}
	}

	public void onCompletion(MediaPlayer mp) {
		// Ignores a completion from a player that has already been replaced.
		if (mp == mMediaPlayer)
			stopMediaPlayer();
	}

	private Uri uriAt(int position) {
		// Moves the shared cursor; an invalid position such as -1 gives null.
		return mCursor.moveToPosition(position) ? Uri.parse(mCursor.getString(mCursor.getColumnIndex(RecentTones.MEDIA_URI_ID))) : null;
	}

	private void enableButtons() {
		boolean picked = getListView().getCheckedItemPosition() != ListView.INVALID_POSITION;
		for (int id : new int[] { R.id.okayButton, R.id.deleteButton, R.id.doneButton })
			findViewById(id).setEnabled(picked);
	}

	private void startMediaPlayer(int position, Uri uri) {
		// The old player is released first, so at most one tone plays.
		stopMediaPlayer();
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(this, uri);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mPlayingPos = position;
		} catch (Exception e) {
			// Any failure is logged, then the half-made player is released and the playing row
			// cleared.
			EPLog.e(TAG, "Unable to play " + uri, e);
			stopMediaPlayer();
		}
	}

	private void stopMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mPlayingPos = -1;
		getListView().invalidateViews();
	}
}
