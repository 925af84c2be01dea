/*
 * Lets the user pick one ringtone and write it to every contact matched by a group query. The host
 * first sets the target with setTargetUri. A click on the pick button opens the system ringtone
 * picker through launchTonePicker. OnPickResult then stores the choice in the contacts'
 * custom-ringtone column and refreshes the button title and play URI.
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

public class GroupRingToneControls extends ToneControlButtons {
	
	static final String TAG = "com.zallalix.ringopro.GroupRingToneControls";
	static final boolean logThisFile = false;


	
	
	
	Uri mRingtoneUri;

	
	int mRingtoneColId;
	
	/**
	 * These are set by setTargetUri and read by OnPickResult for the group update, so setTargetUri
	 * has to run before a pick result arrives.
	 */
	protected String mGroupFilterName;
	protected Uri mGroupUri;
	protected String mGroupWhere;
	protected String mPeopleIdCol;
				
	public GroupRingToneControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}

	
	public GroupRingToneControls(Activity activity) {
		super(activity);
		initialise();
	}

	
	private void initialise()
	{
		setLabelText("Ringtone");
		setPickButtonText("Pick tone");
		
		setToneType(RingtoneManager.TYPE_RINGTONE);

		
		setPickButtonOnClickListener(mChangeRingtoneListener);
		
		setGotAToneToPlay(false);

	}
	public void setTargetUri(Uri groupUri, StringBuilder where,
			String peopleIdCol, String groupFilterName) {
		mGroupUri = groupUri;
		// The builder is turned into a String here, so later edits to the caller's builder leave
		// the stored filter unchanged.
		if (where != null)
			mGroupWhere = where.toString();
		else
			mGroupWhere = null;
		
		mPeopleIdCol = peopleIdCol;
		mGroupFilterName = groupFilterName;
	}
	
	private void updateRingtoneName()
	{
		String title = Utils.titleForRingtoneUri(
				mActivity,
				mRingtoneUri,
				RingtoneManager.TYPE_RINGTONE, false);
		
		setPickButtonText(title);

		Uri uri = mRingtoneUri;
		
		// With no stored tone, the play button falls back to the phone's current default ringtone
		// instead of a null URI.
		if (mRingtoneUri == null)
			uri = RingtoneManager.getActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_RINGTONE);
		
		setPlayButtonUri(uri);

	}
	
    View.OnClickListener mChangeRingtoneListener = new View.OnClickListener(){
    	public void onClick(View v) {
    		
    		// The picker opens only when handleExpiry returns false.
    		if (!handleExpiry())
    		{
    		
	
				Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				Uri existingToneUri = null;
				if (mRingtoneUri == null)
					existingToneUri = null;
				else if (mRingtoneUri.equals(""))
					existingToneUri = Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE);				
				else
					existingToneUri = mRingtoneUri;
				
				// The URI goes through MakeSilentUriAbstract before reaching the picker, and
				// OnPickResult applies MakeSilentUriConcrete to the returned one.
				existingToneUri = Utils.MakeSilentUriAbstract(existingToneUri);

				i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingToneUri);
				i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        
        	
				launchTonePicker(i, RingtoneManager.TYPE_RINGTONE);
        	}

        }
    };
    		
		public void OnPickResult(Intent data)
		{		
			mRingtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			ContentValues values = new ContentValues();
				
			mRingtoneUri = Utils.MakeSilentUriConcrete(mRingtoneUri);
			
			// There are three outcomes: a null URI writes an empty string, a default-ringtone URI
			// writes null, and any other tone is flagged as a ringtone, added to recent tones and
			// stored as its URI string.
			if (mRingtoneUri == null)
			{ 
				values.put(ContactAccessor.getInstance().People_CUSTOM_RINGTONE, "");
			}
			else if (Utils.isDefaultRingtone(mRingtoneUri))
			{ 
				values.putNull(ContactAccessor.getInstance().People_CUSTOM_RINGTONE);
			}
	
	        else
	        {	
	        	if (!Utils.toneMarkedAs(getContext(), mRingtoneUri, "is_ringtone"))
	        	{
	        		Utils.markToneAs(getContext(), mRingtoneUri, "is_ringtone");
	        	}
	        	
		        	RecentTonesProvider.addRecentTone(
		        			getContext(), 
		        			mRingtoneUri, 
		        			RingtoneManager.TYPE_RINGTONE);

	        	values.put(ContactAccessor.getInstance().People_CUSTOM_RINGTONE,	mRingtoneUri.toString());				        	
	        }
	        
			ContactAccessor.doContactsUpdateViaGroupQuery(
						mActivity,	
				mGroupUri,
				mPeopleIdCol,
				values,
				mGroupWhere,
				null);  
			
			setGotAToneToPlay(true);
			// This must run before the toast is built, since the message reads the pick button
			// text that this call sets to the new tone's title.
			updateRingtoneName();
			
			String toastMessage;
			toastMessage = mPickButton.getText() + " has been set as the ringtone for all contacts in " + mGroupFilterName;
            Toast myToast = Toast.makeText(mActivity, 
            		toastMessage, 
            		Toast.LENGTH_LONG);
            myToast.show();
			
			

		}
}
