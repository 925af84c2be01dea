/*
 * A compound control, built from a label, a pick button and a play button, that shows and changes
 * the SMS notification tone kept in one friend's settings. setTargetUri must run first, since it
 * creates the settings wrapper that every later read and write uses. A content observer watches
 * the settings and refreshes the button text and play URI whenever they change. Picking runs from
 * the click listener to showSmsTonePicker to launchTonePicker, and the chosen tone comes back
 * through OnPickResult into saveToneUri.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class FriendSMSToneControls extends ToneControlButtons {

    static final String TAG = "com.zallalix.ringopro.FriendSMSToneControls";

    static final boolean logThisFile = false;

    protected Uri mTargetUri;

    /**
     * Stays null until setTargetUri runs, so methods that read it fail if they are called before
     * that.
     */
    private FriendSettingsWrapper mFriendSettingsWrapper;

    /**
     * One instance is created per control, so the register and unregister calls act on the same
     * object.
     */
    FriendContentObserver mFriendContentObserver = null;

    /**
     * Created on the constructing thread, so onChange callbacks run on that thread's looper.
     */
    private Handler mHandler = new Handler();

    protected String mPhoneNumber;

    private Context mContext;

    private class FriendContentObserver extends ContentObserver {
        public FriendContentObserver(Handler handler) {
            super(handler);
        }
        
        public boolean deliverSelfNotifications() {
            return false;
        }

        /**
         * Runs for changes to the settings URI or any URI below it, because the observer is
         * registered with notifyForDescendants set to true.
         */
        public void onChange(boolean selfChange) {
            EPLog.i(TAG, "FriendContentObserver.onChange()");
            updateSmsToneName();
        }
    }

    public FriendSMSToneControls(Activity activity) {
        super(activity);
        mContext = activity;
        mFriendContentObserver = new FriendContentObserver(mHandler);
        initialise();
    }

    public FriendSMSToneControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mFriendContentObserver = new FriendContentObserver(mHandler);
        initialise();
    }

    /**
     * Setup shared by both constructors: the tone type is notification, and the pick button goes
     * through mChangeSmstoneListener.
     */
    private void initialise() {
        setLabelText("SMS Tone");
        setToneType(RingtoneManager.TYPE_NOTIFICATION);
        setPickButtonOnClickListener(mChangeSmstoneListener);
    }

    public void setTargetUri(Uri targetUri) {
        mTargetUri = targetUri;

        // The friend id is the last path segment, so a URI ending in /42 gives "42".
        String friendId = mTargetUri.getLastPathSegment();
        //
        // From here on, we're using the friends settings uri.
        //
        mFriendSettingsWrapper = new FriendSettingsWrapper( mActivity, mActivity, friendId, false, true );
    }

    /**
     * Refreshes once right away so the display is current before any change arrives. Each call
     * should be paired with stopObservingFriendChanges.
     */
    public void startObservingFriendChanges() {
        updateSmsToneName();
        //
        // Set up a content observer to catch changes made to the backing Friend Settings.
        //
        mContext.getContentResolver().registerContentObserver( mFriendSettingsWrapper.getSettingsUri(), true, mFriendContentObserver );
    }

    public void stopObservingFriendChanges() {
        //
        // Stop watching for changes.
        //
        mContext.getContentResolver().unregisterContentObserver( mFriendContentObserver );
    }

    public void setTargetPhone(String phone) {
        mPhoneNumber = phone;
        setPlayButtonPhoneNumber(mPhoneNumber);
    }

    private void updateSmsToneName() {
        // Requery runs before the read so that getToneUri returns the latest stored value rather
        // than a cached one.
        mFriendSettingsWrapper.requery();
        Uri uri = mFriendSettingsWrapper.getToneUri();
        String smstoneName = Utils.titleForRingtoneUri(mActivity, uri, RingtoneManager.TYPE_NOTIFICATION, false);
        setPickButtonText(smstoneName);
        setPlayButtonUri(uri);
    }

    public void OnPickResult(Intent data) {
        // The standard picker returns no URI when the user chooses silent, so this can be null.
        Uri newSmstoneUri = data.getParcelableExtra( RingtoneManager.EXTRA_RINGTONE_PICKED_URI );
        saveToneUri(newSmstoneUri);
    }

    @Override
    public void saveToneUri(Uri newSmstoneUri) {
        // The tone is marked as a notification only when it is not already marked. It is then
        // recorded in recent tones before being saved to the friend.
        if(!Utils.toneMarkedAs(getContext(), newSmstoneUri, "is_notification"))
            Utils.markToneAs(getContext(), newSmstoneUri, "is_notification");
        RecentTonesProvider.addRecentTone(getContext(), newSmstoneUri, RingtoneManager.TYPE_NOTIFICATION);
        mFriendSettingsWrapper.setToneUri(newSmstoneUri);
    }

    public void showSmsTonePicker( Context context ) {
        Intent intent = new Intent( RingtoneManager.ACTION_RINGTONE_PICKER );
        Uri smstoneUri = mFriendSettingsWrapper.getToneUri();
        intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION );
        // The current tone is preselected, and the picker also lists default and silent entries.
        intent.putExtra( RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, smstoneUri );
        intent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true );
        intent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true );

        launchTonePicker(intent, RingtoneManager.TYPE_NOTIFICATION);
    }

    View.OnClickListener mChangeSmstoneListener = new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
            //
            // Launch the ringtone picker if not expired and if the user dismisses the silent ringtone warning.
            //
            if (!handleExpiry() && Utils.showSilentSmsReminder(view.getContext()))
                showSmsTonePicker( view.getContext() );
        }
    };
}
