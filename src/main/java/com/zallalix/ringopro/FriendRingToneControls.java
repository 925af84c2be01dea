/*
 * Shows and edits one contact's custom ringtone. The current value is read from a people cursor to
 * label the pick button and set the play button's tone. A click opens the system ringtone picker,
 * preloaded with that tone. The chosen tone is written back to the target contact and its related
 * contacts, and the choice is recorded in the usage table. setPeopleCursor must run before any
 * click or refresh, since both requery that cursor, and setTargetUri must run before a save.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

public class FriendRingToneControls extends ToneControlButtons {
    static final String TAG = "FriendRingToneControls";

    static final boolean logThisFile = true;

    protected Uri mTargetUri;

    int mRingtoneColId;

    Context mContext;

    protected Cursor mPeopleCursor;

    public FriendRingToneControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initialise();
    }

    public FriendRingToneControls(Activity activity) {
        super(activity);
        mContext = activity;
        initialise();
    }
    
    private void initialise() {
        setLabelText("Ringtone");
        setToneType(RingtoneManager.TYPE_RINGTONE);
        setPickButtonOnClickListener(mChangeRingtoneListener);
    }

    /**
     * Caches the custom-ringtone column index and refreshes the label at once, so the cursor must
     * contain that column and be non-null.
     */
    public void setPeopleCursor(Cursor aCursor) {
        mPeopleCursor = aCursor;
        mRingtoneColId = mPeopleCursor.getColumnIndex(ContactAccessor.getInstance().People_CUSTOM_RINGTONE);
        updateRingtoneName();
    }

    public void setTargetUri(Uri targetUri) {
        mTargetUri = targetUri;
    }

    /**
     * Requeries so the label reflects the latest stored value; if the cursor has no rows, the
     * button text and play tone are left unchanged.
     */
    public void updateRingtoneName() {
        mPeopleCursor.requery();
        if ( mPeopleCursor.moveToFirst() ) {
            String ringtoneUriString = mPeopleCursor.getString( mRingtoneColId );
            Uri ringtoneUri = ringtoneUriString == null ? null : Uri.parse( ringtoneUriString );
            String ringtoneName = Utils.titleForRingtoneUri(mActivity, ringtoneUri, RingtoneManager.TYPE_RINGTONE, false);
            String log = "updateRingtoneName with uri ";
            log += ringtoneUri == null ? "null" : ringtoneUri.toString();
            log += " giving title ";
            log += ringtoneName;
            if(logThisFile) EPLog.i( TAG, log);
            setPickButtonText( ringtoneName );
            // A null column value means the contact uses the default, so the play button gets the
            // device's actual default ringtone rather than null, while the label comes from the
            // null URI.
            setPlayButtonUri(ringtoneUri == null ? RingtoneManager.getActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_RINGTONE) : ringtoneUri);
        }
    }

    public void OnPickResult(Intent data) {
        Uri newRingtoneUri = data.getParcelableExtra( RingtoneManager.EXTRA_RINGTONE_PICKED_URI );
        saveToneUri(newRingtoneUri);
    }

    @Override
    public void saveToneUri(Uri newRingtoneUri) {
        ContentValues values = new ContentValues();
        // Three outcomes: a null result is stored as an empty string, the default ringtone as a
        // database null, and any other tone as its string form after being flagged as a ringtone
        // and added to recent tones.
        Uri concreteRingtoneUri = Utils.MakeSilentUriConcrete(newRingtoneUri);
        if (concreteRingtoneUri == null)
        {
            values.put( ContactAccessor.getInstance().People_CUSTOM_RINGTONE, "");
        } else if (Utils.isDefaultRingtone(concreteRingtoneUri)) {
            values.putNull( ContactAccessor.getInstance().People_CUSTOM_RINGTONE);
        } else {
            if(!Utils.toneMarkedAs(getContext(), concreteRingtoneUri, "is_ringtone"))
                Utils.markToneAs(getContext(), concreteRingtoneUri, "is_ringtone");
            RecentTonesProvider.addRecentTone(getContext(), concreteRingtoneUri, RingtoneManager.TYPE_RINGTONE);
            values.put( ContactAccessor.getInstance().People_CUSTOM_RINGTONE, concreteRingtoneUri.toString());
        }

        // The contact update must come before updateRingtoneName, which requeries the cursor and
        // would otherwise show the old tone.
        ContactAccessor.getInstance().doUpdateForRelatedContacts(mActivity, mTargetUri, values, null, null);
        saveUsage(mContext, mTargetUri, concreteRingtoneUri);
        updateRingtoneName();
    }

    public static void saveUsage(Context context, Uri targetUri, Uri newToneUri) {
        // A null tone is recorded as an empty string, keyed by the target URI, which must be
        // non-null here.
        String uriString = newToneUri == null ? "" : newToneUri.toString();
        MediaUsageTable.putUsage(context, MediaUsageTable.TYPE_FRIEND_RING_TONE, targetUri.toString(), uriString);
    }

    View.OnClickListener mChangeRingtoneListener = new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
            
            // The picker only opens when handleExpiry returns false.
            if (!handleExpiry()) {
                Intent intent = new Intent( RingtoneManager.ACTION_RINGTONE_PICKER );
                mPeopleCursor.requery();

                //
                // Pre-set the ringtone player to play the current ringtone.
                //
                if ( mPeopleCursor.moveToFirst() ) {
                    String ringtoneUriAsString = mPeopleCursor.getString( mRingtoneColId );
                    // A null stored value becomes the default ringtone URI, then
                    // MakeSilentUriAbstract applies the counterpart of the MakeSilentUriConcrete
                    // step used when saving.
                    Uri ringtoneUri = ringtoneUriAsString == null ? Utils.getDefaultRingtoneUri( RingtoneManager.TYPE_RINGTONE ) : Uri.parse( ringtoneUriAsString );
                    ringtoneUri = Utils.MakeSilentUriAbstract(ringtoneUri);
                    intent.putExtra( RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri );
                    intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE );
                    intent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true );
                    intent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true );
    
                    // Only reached when the cursor has a row, so an empty cursor means the click
                    // does nothing.
                    launchTonePicker(intent, RingtoneManager.TYPE_RINGTONE);
                }
            }
        }
    };

}
