/*
 * Main tab screen. It switches the ringer between silent, vibrate and normal, toggles the time-out
 * and quiet-hours prefs, and hosts the ringtone and SMS-tone rows inflated from its layout. Three
 * receivers are created in onCreate, registered in onResume and unregistered in onPause. The
 * ringer-mode change receiver resyncs the toggles, and the two custom actions make the matching
 * tone row reread its tone. onActivityResult hands each result to the TTS wrapper first, then
 * routes picker results by request code. The wrapper is obtained in onResume, released in onStop,
 * and may bring up the speech-data dialog that onCreateDialog builds.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import java.util.Calendar;

public class DefaultTabControls extends Activity implements ActivityWithToneControls {
	
	AudioManager			mAudioManager;
	EpToggleButton 			mSilentButton;
	EpToggleButton 			mVibrateButton;
	EpToggleButton 			mNormalButton;
	EpToggleButton 			mTimeOutButton;
	EpToggleButton  		mQuietHoursButton;
	IntentFilter 			mIntentFilter;
	BroadcastReceiver 		mBroadcastRx;
	IntentFilter    		mDefaultRingToneUriChangeBroadcastIntentFilter;
	BroadcastReceiver   	mDefaultRingToneUriChangeBroadcastRx;
	IntentFilter    		mDefaultSMSToneUriChangeBroadcastIntentFilter;
	BroadcastReceiver   	mDefaultSMSToneUriChangeBroadcastRx;
	Context					mContext;
	TTSWrapper				mTTS;
	
	public static final String TAG = "DefaultTabControls"; 
	
	DefaultRingToneControls		mRingtoneControls;
	DefaultSMSToneControls		mSMSToneControls;	
	
	/**
	 * Broadcasting one of these actions while this activity is resumed makes the matching row
	 * reread and redisplay its tone.
	 */
	public final static  String DEFAULT_RING_TONE_CHANGE = "com.zallalix.ringopro.ringtonechange";
	public final static  String DEFAULT_SMS_TONE_CHANGE = "com.zallalix.ringopro.smstonechange";	
	
	/**
	 * Request codes matched in onActivityResult to pick which row gets the picker result. Code 0,
	 * handled there, reopens the SMS picker instead.
	 */
	protected final static  int ACTIVITY_SET_RINGTONE = 1;
	protected final static  int ACTIVITY_SET_SMSTONE = 2;
	final static int DIALOG_DOWNLOAD_SPEECH_ID = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ExceptionHandler.register(this);
		FlurryAgent.onEvent("DefaultTabControls - OnCreate", null );
		
		setContentView(R.layout.default_tab_controls);      
		// The receivers are only built here. They are registered in onResume, so broadcasts sent
		// while the activity is paused are not received, and onResume refreshes both rows to make
		// up for this.
		mBroadcastRx = new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) {
				updateRingerMode();
			}
		};
		mIntentFilter = new IntentFilter();  
		mIntentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);

		mDefaultSMSToneUriChangeBroadcastRx = new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) {
				if (mSMSToneControls!=null)
				mSMSToneControls.updateSmsToneName();
			}
		};
		mDefaultSMSToneUriChangeBroadcastIntentFilter = new IntentFilter();
		mDefaultSMSToneUriChangeBroadcastIntentFilter.addAction(DEFAULT_SMS_TONE_CHANGE);

		mDefaultRingToneUriChangeBroadcastRx = new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) {
				if (mRingtoneControls!=null)
				mRingtoneControls.updateRingtoneName();
			}
		};
		mDefaultRingToneUriChangeBroadcastIntentFilter = new IntentFilter();
		mDefaultRingToneUriChangeBroadcastIntentFilter.addAction(DEFAULT_RING_TONE_CHANGE);
		
		mContext = this;    	
		Prefs.fixUpLedFlags(this);
		Prefs.upgradeLiteToPro(this);
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// These rows come from layout inflation through their (Context, AttributeSet)
		// constructors.
		mRingtoneControls	= (DefaultRingToneControls)findViewById(R.id.DefaultRingToneControls);
		mSMSToneControls	= (DefaultSMSToneControls)findViewById(R.id.DefaultSMSToneControls);
		
		Prefs.setInitialPrefs( getBaseContext() );

		Button settingsButton = (Button)findViewById(R.id.SettingsButton);	
		settingsButton.setOnClickListener(mSettingsListener);

		mSilentButton = (EpToggleButton)findViewById(R.id.SilentButton);
		mVibrateButton = (EpToggleButton)findViewById(R.id.VibeButton);    
		mNormalButton = (EpToggleButton)findViewById(R.id.NormalButton);    
		mTimeOutButton = (EpToggleButton)findViewById(R.id.timeOutButton);    
		mQuietHoursButton = (EpToggleButton)findViewById(R.id.quietHoursButton);    

		mSilentButton.SetDrawables( R.drawable.silent_sel , R.drawable.silent  );
		mVibrateButton.SetDrawables( R.drawable.vibrate_sel,R.drawable.vibrate  );
		mNormalButton.SetDrawables( R.drawable.normal_sel, R.drawable.normal  );    
		mTimeOutButton.SetDrawables( R.drawable.time_out_sel, R.drawable.time_out  );
		mQuietHoursButton.SetDrawables( R.drawable.quiet_hours_sel, R.drawable.quiet_hours  );
		
		mNormalButton.setOnClickListener(mToggleListener);
		mVibrateButton.setOnClickListener(mToggleListener);
		mSilentButton.setOnClickListener(mToggleListener);
		mTimeOutButton.setOnClickListener(mToggleListener);
		mQuietHoursButton.setOnClickListener(mToggleListener);

		// Sets the toggles from the current ringer mode before the first broadcast can arrive.
		updateRingerMode();
	}		
	@Override
	protected void onPause() {
		super.onPause();
		EPLog.d(TAG, "onPause()" );
		stopTones();
		// Each receiver registered in onResume is unregistered here. The pairing must stay
		// balanced, because unregisterReceiver throws for a receiver that is not registered.
		unregisterReceiver(mDefaultSMSToneUriChangeBroadcastRx);
		unregisterReceiver(mDefaultRingToneUriChangeBroadcastRx);
		unregisterReceiver(mBroadcastRx);
	}	

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mDefaultSMSToneUriChangeBroadcastRx, mDefaultSMSToneUriChangeBroadcastIntentFilter );
		registerReceiver(mDefaultRingToneUriChangeBroadcastRx, mDefaultRingToneUriChangeBroadcastIntentFilter );
		registerReceiver(mBroadcastRx, mIntentFilter);	
		EPLog.d(TAG, "OnResume() - entering" );
		// Both rows are refreshed on every resume, since tone changes made while paused were not
		// broadcast to this activity.
		mSMSToneControls.updateSmsToneName();
		mRingtoneControls.updateRingtoneName();
		
		if  (mTTS == null )
			mTTS = TTSWrapper.getInstance(this);
		
		// With any speech flag set and the nag due, the next nag is pushed back by 60000 and the
		// TTS data check runs; its outcome comes back through onActivityResult to the wrapper.
		// With no speech flags, the delay is reset to 0.
		if ( Prefs.anySpeechFlags(this) ) {
			if ( Prefs.isNextSpeechNagDue(this) ) {
				Prefs.setNextSpeechNagDelay(this, 60000L);
				mTTS.checkTTSDataSetup(this);
			}
		} else {
			Prefs.setNextSpeechNagDelay(this, 0 );
		}
	}

	
	/**
	 * The wrapper is nulled after cleanup so the next onResume obtains a fresh instance.
	 */
	protected void onStop() {
		super.onStop();
		if ( mTTS!= null )
			mTTS.cleanup();
		mTTS = null;
	}
	protected void onDestroy()
	{
		super.onDestroy();
		// The rows are unbound and dropped. PreferenceWorker's static activity reference is
		// cleared only if it still points at this instance, so a newer activity's reference is not
		// erased.
		mRingtoneControls.unbind();
		mSMSToneControls.unbind();
		mRingtoneControls = null;
		mSMSToneControls = null;
		if (PreferenceWorker.mActivity == this)
			PreferenceWorker.mActivity = null;
	}	

	/**
	 * Refreshes only the SMS row.
	 */
	public void updateAfterPrefsWorker() {
		mSMSToneControls.updateSmsToneName();
		
	}
	/**
	 * Maps the ringer mode onto the three mode toggles, and any other mode leaves them untouched.
	 * It then updates both rows' enables and sets the time-out and quiet-hours toggles from Prefs.
	 * Finally it forces the normal toggle off, so in normal mode none of the three mode toggles
	 * shows as selected.
	 */
	private void updateRingerMode() {
		int mode = mAudioManager.getRingerMode();
		switch ( mode ) {
		case AudioManager.RINGER_MODE_NORMAL:
			mSilentButton.setToggle(false);
			mVibrateButton.setToggle(false);
			mNormalButton.setToggle(true);
			break;
		case AudioManager.RINGER_MODE_SILENT:
			mSilentButton.setToggle(true);
			mVibrateButton.setToggle(false);
			mNormalButton.setToggle(false);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			mSilentButton.setToggle(false);
			mVibrateButton.setToggle(true);
			mNormalButton.setToggle(false);
			break;
		default:
		};
		
		if ( mRingtoneControls != null )
			mRingtoneControls.updateEnables();
		if ( mSMSToneControls != null )
			mSMSToneControls.updateEnables();
		mTimeOutButton.setToggle(Prefs.isTimeOut ( mContext ) );
		mQuietHoursButton.setToggle(Prefs.isQuietHoursEnabled ( mContext ) );
		//keep non checked
		mNormalButton.setToggle(false);
	}
	

	View.OnClickListener mToggleListener = new View.OnClickListener() {
		public void onClick(View v) {
			SharedPreferences ringoSettings 
			= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean vibratecall = ringoSettings.getBoolean("callvibrate", false );
			boolean vibratetext = ringoSettings.getBoolean("textvibrate", false );			    	
			
			String msg = "";
			int toastDuration = Toast.LENGTH_SHORT;
			// The clicked view is identified by comparing it with each button found by id. The
			// mode buttons update their toggles and the system ringer mode together.
			if ( v == (View)findViewById(R.id.SilentButton) )
			{
				mSilentButton.setToggle(true);
				mVibrateButton.setToggle(false);
				mNormalButton.setToggle(false);
				mAudioManager.setRingerMode( AudioManager.RINGER_MODE_SILENT );				
				msg = "Phone set to silent.";
			} else if ( v == (View)findViewById(R.id.VibeButton) )
			{
				mSilentButton.setToggle(false);
				mVibrateButton.setToggle(true);
				mNormalButton.setToggle(false);
				mAudioManager.setRingerMode( AudioManager.RINGER_MODE_VIBRATE );
				msg = "Phone set to vibrate only.";
			}else if ( v == (View)findViewById(R.id.NormalButton) )
			{
				mSilentButton.setToggle(false);
				mVibrateButton.setToggle(false);
				mNormalButton.setToggle(true);
				mAudioManager.setRingerMode( AudioManager.RINGER_MODE_NORMAL );
				msg = "Phone set to ringing mode.";
			} else if ( v == (View)findViewById(R.id.timeOutButton) )
			{
				if ( Prefs.isTimeOut ( mContext )  ) { // true ends timeout
					Prefs.setTimeOut (mContext , 0 );
					toastDuration = Toast.LENGTH_SHORT ;	
					msg = "Time Out ended.";    
				} else {
					// The time-out ends on the hour: minutes are zeroed and the hour advanced by
					// one, or by two past minute 50. For example, 14:35 gives 15:00, while 14:55
					// gives 16:00 instead of a five-minute time-out. The lenient Calendar carries
					// an overflowing 12-hour HOUR value into the next half-day or day.
					Calendar cal = Calendar.getInstance();
					int hrInt =1 ;
					if(cal.get(Calendar.MINUTE)>50) hrInt=2;
					cal.set(Calendar.MINUTE, 0);				
					cal.set(Calendar.HOUR, cal.get(Calendar.HOUR)+hrInt);			
					Prefs.setTimeOut (mContext , cal.getTimeInMillis() );
					toastDuration = Toast.LENGTH_LONG ;
					// HOUR_OF_DAY gives a 24-hour end time in the toast, for example 16:00.
					msg = String.format( "Time Out - Ringo will be silent till %d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
				}
				// The toggle is reread from Prefs rather than set directly, so it shows what was
				// actually stored.
				mTimeOutButton.setToggle(Prefs.isTimeOut(mContext));
			} 
			else if ( v == (View)findViewById(R.id.quietHoursButton) )
			{
				if ( Prefs.isQuietHoursEnabled ( mContext )  ) { // true ends quiet hours
					Prefs.setQuietHoursEnabled(mContext, false);
					toastDuration = Toast.LENGTH_SHORT ;	
					msg = "Quiet Hours disabled.";    
				} else {
					Prefs.setQuietHoursEnabled(mContext, true);
					toastDuration = Toast.LENGTH_LONG ;
					msg = "Quiet Hours - Ringo will be silent " + Prefs.quietHoursDescription(mContext) + " every day.";
				}
				mQuietHoursButton.setToggle(Prefs.isQuietHoursEnabled(mContext));
			}		
			Toast myToast = Toast.makeText(getApplicationContext(), msg, toastDuration );
			myToast.show();
		}
	};	

	View.OnClickListener mSettingsListener = new View.OnClickListener() {
		public void onClick(View v) {
			// open the notification settings screen
			startActivity( new Intent(mContext, NotificationSettings.class));
		}
	};	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result reaches the TTS wrapper first, whatever its request code, as long as a
		// wrapper exists.
		if ( mTTS!= null )
			mTTS.handleActivityResult(this, requestCode, resultCode, data, DIALOG_DOWNLOAD_SPEECH_ID);
		if ( resultCode == RESULT_OK ) {
			switch (requestCode)
			{
			// Request code 0 reopens the SMS picker both on OK and on cancel. Picker results are
			// applied only on OK, so a cancelled pick changes nothing.
			case 0:
				mSMSToneControls.showDefaultSmsTonePicker(this);
				break;
			case ACTIVITY_SET_RINGTONE:
				mRingtoneControls.OnPickResult(data);
				break;
			case ACTIVITY_SET_SMSTONE:
				mSMSToneControls.OnPickResult(data);
				break;
			default:
				break;
			}
		} else if ( resultCode == RESULT_CANCELED ) {
			switch (requestCode)
			{
			case 0:
				mSMSToneControls.showDefaultSmsTonePicker(this);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void stopTones() {
		// The null checks keep this usable after onDestroy has cleared the rows.
		if ( mSMSToneControls != null )
			mSMSToneControls.stopTone();
		if ( mRingtoneControls != null )
			mRingtoneControls.stopTone();
	}
	/**
	 * Builds the speech-data prompt for DIALOG_DOWNLOAD_SPEECH_ID and returns null for any other
	 * id. "Now" sets the nag delay to 300000 and opens the store, "Later" sets it to 43200000, and
	 * "Turn off" sets it to 0 and clears the three speech prefs. The dialog cannot be dismissed
	 * without choosing one of these.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;	
		switch(id) {
		case DIALOG_DOWNLOAD_SPEECH_ID:			
	        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("Install required speech data from the Play Store ?")
	               .setCancelable(false)
	               .setPositiveButton("Now", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   Prefs.setNextSpeechNagDelay(DefaultTabControls.this, 300000L);
	                	   mTTS.goToMarket(DefaultTabControls.this);
	                   }
	               })
	               .setNeutralButton("Later", new DialogInterface.OnClickListener() {
	            	   public void onClick(DialogInterface dialog, int id)
	            	   {
	            		   Prefs.setNextSpeechNagDelay(DefaultTabControls.this, 43200000L);
	            		   dialog.cancel();	            		   
	            	   }
	               })
	               .setNegativeButton("Turn off",new DialogInterface.OnClickListener() {					

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Prefs.setNextSpeechNagDelay(DefaultTabControls.this, 0);
    	        		// turn off the speech related prefs

	                	SharedPreferences ringoSettings 
	                	= PreferenceManager.getDefaultSharedPreferences(DefaultTabControls.this);    	        		
	                	SharedPreferences.Editor editor = ringoSettings.edit();
	                	editor.putBoolean( "readTexts", false );
	                	editor.putBoolean( "announceTexts", false );
	                	editor.putBoolean( "announceCalls", false );    	                	
	                	// commit writes synchronously, so the cleared flags are stored before the
	                	// dialog closes.
	                	editor.commit();
						
						dialog.cancel();
					}
	            	   
	               });
	        dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
}
