/*
 * Drives the SMS-tone row, whose current tone lives in Prefs rather than in the system default.
 * updateSmsToneName reads that pref. When the pref holds the generic default-ringtone URI, the
 * method swaps in the real system notification tone and saves it back before showing its title. A
 * picked tone is marked as a notification, added to recent tones, stored in Prefs and in the usage
 * table, and the row is then refreshed.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

public class DefaultSMSToneControls extends ToneControlButtons {

	static final boolean logThisFile = false;
	
	public DefaultSMSToneControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}
		
	public DefaultSMSToneControls(Activity activity) {
		super(activity);
		initialise();
	}
	
	private void initialise() {	
		setLabelText("SMS Tone");
		setPickButtonOnClickListener(mChangeSmstoneListener);
		setToneType( RingtoneManager.TYPE_NOTIFICATION );
	}

	View.OnClickListener mChangeSmstoneListener = new View.OnClickListener() {    
		public void onClick(View v) {
			if ( handleExpiry() )
				return;
			// The picker opens here only when showSilentSmsReminder returns true.
			// DefaultTabControls also calls showDefaultSmsTonePicker from onActivityResult for
			// request code 0.
			if ( Utils.showSilentSmsReminder(v.getContext() ) )
				showDefaultSmsTonePicker(v.getContext());
		}
	};
	
	public void updateSmsToneName() {
		Uri defaultUri = Prefs.getSmsTonePref(mActivity);
		// Replacing the placeholder with the concrete notification URI and persisting it means
		// later reads, the title and the play button all see a real tone.
		if (Utils.isDefaultRingtone(defaultUri)) {
			defaultUri = Utils.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_NOTIFICATION);
			Prefs.setSmsTonePref(getContext(), defaultUri);
		}
		String title = Utils.titleForRingtoneUri( mActivity, defaultUri, RingtoneManager.TYPE_NOTIFICATION, false );
		setPickButtonText( title );
		setPlayButtonUri(defaultUri);
	}

	/**
	 * Order of steps: mark the tone, record it as recent, save the pref and usage, and only then
	 * refresh, so the refresh reads the new pref.
	 */
	public void OnPickResult(Intent data) {
		Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		if ( Utils.toneMarkedAs( getContext(), ringtoneUri, "is_notification" ) == false ) {
			Utils.markToneAs( getContext(), ringtoneUri, "is_notification" );
		} 
		RecentTonesProvider.addRecentTone(getContext(), ringtoneUri, RingtoneManager.TYPE_NOTIFICATION);
	
		Prefs.setSmsTonePref( mActivity, ringtoneUri );
		saveUsage(getContext(), ringtoneUri);
		updateSmsToneName();
	}
	
	/**
	 * Static, so other code can record the SMS tone usage without a row instance.
	 */
	public static void saveUsage(Context context, Uri newToneUri ) {
		String ringtoneUriString = Utils.normaliseDefaultRingtoneUriString( newToneUri );
		MediaUsageTable.putUsage( context, MediaUsageTable.TYPE_DEFAULT_SMS_TONE, null, ringtoneUriString );	    	
	}
	
	public void showDefaultSmsTonePicker( Context context ) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    	Uri defaultSMStoneUri = Prefs.getSmsTonePref( context );
		
		// The pref URI is passed as stored, with no silent-URI conversion. EXTRA_RINGTONE_TYPE
		// limits the picker to notification tones.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, defaultSMStoneUri );
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,  true );
		intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		launchTonePicker( intent , RingtoneManager.TYPE_NOTIFICATION );    		
	}

}
