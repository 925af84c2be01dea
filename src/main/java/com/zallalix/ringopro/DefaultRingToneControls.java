/*
 * Drives the default-ringtone row: its pick button opens the system ringtone picker preset to the
 * current default, and a picked tone is applied through setDefaultRingtoneUri. That method marks
 * the tone as a ringtone, adds it to recent tones, records it in the usage table and then sets the
 * system default. updateRingtoneName then rereads the system default to refresh the button title
 * and play URI, and resyncs the usage table if it has drifted. The picker is started through the
 * inherited launchTonePicker, and the hosting activity hands the result back by calling
 * OnPickResult.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

public class DefaultRingToneControls extends ToneControlButtons  {

	Context			mContext;
	int				mRingtoneColId;
	final  public static String 	TAG = "DefaultRingToneControls";
	final static boolean logThisFile = true;
	
	public DefaultRingToneControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}
	public DefaultRingToneControls(Activity act) {
		super( act );
		initialise();
	}	
	private void initialise( ) {
		setLabelText("Ringtone");
		setPickButtonOnClickListener(mChangeRingtoneListener);
		setToneType(RingtoneManager.TYPE_RINGTONE);
	}
	
	/**
	 * Does nothing when handleExpiry returns true. The current default passes through
	 * MakeSilentUriAbstract before going to the picker, mirroring the MakeSilentUriConcrete step
	 * applied to the result. The "default" entry is hidden and "silent" is shown.
	 */
	View.OnClickListener mChangeRingtoneListener = new View.OnClickListener() {
	 
		public void onClick(View v) {
			if ( handleExpiry() )
				return;
			
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			
			Uri selectedUri = Utils.getActualDefaultRingtoneUri( mActivity, RingtoneManager.TYPE_RINGTONE );
			
			
			
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Utils.MakeSilentUriAbstract(selectedUri) );
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
			launchTonePicker( 
				intent, RingtoneManager.TYPE_RINGTONE );      
		}
	};	
	
	public void updateRingtoneName() {			
		Uri currentDefaultRingtoneUri = Utils.getActualDefaultRingtoneUri( mActivity, RingtoneManager.TYPE_RINGTONE );

		// ensure that the Ringtone Usage is synchronized with the Ringtone Manager's setting
		Uri defaultRingtoneUriFromUsage = MediaUsageTable.getMediaUriForDefaultRingtone(mActivity);
		// The usage row is rewritten only when the system default is non-null and the stored usage
		// is missing or names a different URI. A null system default leaves the usage table as it
		// is.
		if ( currentDefaultRingtoneUri != null && ( defaultRingtoneUriFromUsage == null || ! defaultRingtoneUriFromUsage.equals( currentDefaultRingtoneUri ) ) ) {
			EPLog.d( "DefaultRingToneControls", String.format("updateRingtoneName() - setting defaultRingtonUSage to match currentDefaultRingtoneUri of %s", currentDefaultRingtoneUri.toString()));
			Utils.setDefaultRingtoneUsage(mActivity,currentDefaultRingtoneUri);
		}
		
		String title = Utils.titleForRingtone( mActivity, currentDefaultRingtoneUri, false, false );		
		String msg = "updateRingtoneName with content uri ";
		if ( currentDefaultRingtoneUri != null )
			msg += currentDefaultRingtoneUri.toString();
		else
			msg += "null";
		msg += " giving title ";
		msg += title;
		EPLog.i( TAG, msg );
		
		setPickButtonText( title );
		setPlayButtonUri( currentDefaultRingtoneUri );
	}
	
	public void OnPickResult(Intent data) {	  
		Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		ringtoneUri = Utils.MakeSilentUriConcrete(ringtoneUri);	   
		// A result that is still null after conversion is ignored, so nothing is saved and the row
		// is not refreshed.
		if ( ringtoneUri != null ) {	    
			String msg = "OnPickResult with uri " + ringtoneUri.toString();
			EPLog.i( TAG, msg );
			setDefaultRingtoneUri( mActivity, ringtoneUri );	    	
			updateRingtoneName();
		}
	}	
	
	/**
	 * Static, so it can be called without a view instance. The usage table gets the normalised URI
	 * string under the default-ringtone type with a null second key, and the system default is set
	 * last.
	 */
	static public void setDefaultRingtoneUri(Context context, Uri ringtoneUri ) {
		if ( Utils.toneMarkedAs( context, ringtoneUri, "is_ringtone" ) == false ) {
			Utils.markToneAs( context, ringtoneUri, "is_ringtone" );
		}
		
		RecentTonesProvider.addRecentTone(context, ringtoneUri, RingtoneManager.TYPE_RINGTONE);

		String noQuote = String.format("" );
		EPLog.i( TAG, noQuote  );
		
		String ringtoneUriString = Utils.normaliseDefaultRingtoneUriString( ringtoneUri );
		MediaUsageTable.putUsage( context, MediaUsageTable.TYPE_DEFAULT_RINGTONE, null, ringtoneUriString );

		Utils.setActualDefaultRingtone(context,ringtoneUri);
	}	
}
