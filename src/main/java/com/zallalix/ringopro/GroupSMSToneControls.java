/*
 * Pick-tone control that sets one SMS notification tone for every contact in a group. The host
 * passes the group's URI, where clause, people-id column and name to setTargetUri before a pick. A
 * click opens the system ringtone picker, unless handleExpiry takes the click or the silent-SMS
 * reminder declines. OnPickResult then writes the chosen tone to every matched contact, refreshes
 * the buttons and shows a toast.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

public class GroupSMSToneControls extends ToneControlButtons {
	
	static final String TAG = "com.zallalix.ringopro.GroupSMSToneControls";
	static final boolean logThisFile = false;


	
	
	
	/**
	 * Last tone picked. It is preselected when the picker reopens and is what the play button
	 * plays.
	 */
	Uri mRingtoneUri;
	

	protected String mGroupFilterName;
	protected Uri mGroupUri;
	protected String mGroupWhere;
	protected String mPeopleIdCol;

	protected Uri mTargetUri;
	

	protected String mPhoneNumber;
	
				
	public GroupSMSToneControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}

	
	public GroupSMSToneControls(Activity activity) {
		super(activity);
		initialise();
	}

	
	private void initialise()
	{
		setLabelText("SMS Tone");
		setPickButtonText("Pick tone");
		
		// Notification type, matching the picker type and the recent-tones entry used after a
		// pick.
		setToneType(RingtoneManager.TYPE_NOTIFICATION);

		setPickButtonOnClickListener(mChangeSmstoneListener);
		
		setGotAToneToPlay(false);

	}
	/**
	 * Keeps the where builder as a string, or null when the builder is null, as
	 * GroupManager.getFilterWhere returns when no condition applies. It must be called before a
	 * pick result arrives, since OnPickResult uses these values.
	 */
	public void setTargetUri(Uri groupUri, StringBuilder where,
			String peopleIdCol, String groupFilterName) {
		mGroupUri = groupUri;
		if (where != null)
			mGroupWhere = where.toString();
		else
			mGroupWhere = null;
		
		mPeopleIdCol = peopleIdCol;
		mGroupFilterName = groupFilterName;
	}
	
	public void setTargetPhone(String phoneNumber)
	{
		mPhoneNumber = phoneNumber;
		setPlayButtonPhoneNumber(mPhoneNumber);

	}
	
	private void updateSmsToneName()
	{
		String title = Utils.titleForRingtoneUri(
				mActivity,
				mRingtoneUri,
				RingtoneManager.TYPE_NOTIFICATION, 
				false);
		
		setPickButtonText(title);
		
		setPlayButtonUri(mRingtoneUri);

	}
	
    View.OnClickListener mChangeSmstoneListener = new View.OnClickListener(){
    	public void onClick(View v) {
    		
    		// When handleExpiry returns true it has dealt with the click, so no picker opens.
    		if (!handleExpiry())
    		{
    			if (Utils.showSilentSmsReminder(v.getContext()))
    				showSmsTonePicker(v.getContext());
    		}
    		

        }
    };
    		
		public void OnPickResult(Intent data)
		{		
			// The picker also offers a silent entry, which comes back as a null URI.
			mRingtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

	        	
	        Utils.markToneAs(getContext(), mRingtoneUri, "is_notification"); 	
	        	
	        RecentTonesProvider.addRecentTone(
	        			getContext(), 
	        			mRingtoneUri, 
	        			RingtoneManager.TYPE_NOTIFICATION);


			ContentValues values  = 
				FriendSettingsWrapper.getContentValuesForToneUri(
					mRingtoneUri);
			
			// Applies the tone values to every contact that the group URI and where clause select,
			// keyed by the stored people-id column.
			ContactAccessor.doFriendsUpdateViaGroupQuery(
						mActivity,	
				mGroupUri,
				mPeopleIdCol,
				values,
				mGroupWhere,
				null);  
			
			setGotAToneToPlay(true);
			// Runs before the toast, so the pick button text the toast reads already holds the new
			// tone's title.
			updateSmsToneName();
				
			String toastMessage;
			toastMessage = mPickButton.getText() + " has been set as the SMS tone for all contacts in " + mGroupFilterName;
            Toast myToast = Toast.makeText(mActivity, 
            		toastMessage, 
            		Toast.LENGTH_LONG);
            myToast.show();

		}

		public void showSmsTonePicker(Context context)
		{
			Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			// Preselects the current tone; default and silent entries are offered as well.
			i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mRingtoneUri);
			i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);			
			i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
			
			launchTonePicker(i, RingtoneManager.TYPE_NOTIFICATION);
			
		}
}
