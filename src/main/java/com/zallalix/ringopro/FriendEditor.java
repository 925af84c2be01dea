/*
 * Lets the user edit one contact's alert settings: ringtone, SMS tone, contact priority, LED blink
 * colour, vibrate pattern, send-to-voicemail flag and contact photo. onCreate queries the contact
 * URI from the launching intent into a managed cursor, finishing at once if no row comes back,
 * then wires the tone control views and the three spinners to a FriendSettingsWrapper keyed by the
 * URI's last path segment. Each spinner listener goes through an update method that stores a
 * changed value, syncs the widget and reports whether anything changed, so previews and tone
 * resets run only on real changes. A content observer registered between onResume and onPause
 * re-runs the query and closes the screen if the contact disappears. Photo picks and crops return
 * through onActivityResult.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the ActivityWithToneControls host, so its tone controls can ask it to stop any
 * preview tone through stopTones.
 */
public class FriendEditor extends Activity implements ActivityWithToneControls {
	private final static String TAG = FriendEditor.class.getName();
	
	
	AudioManager mAudioManager;
	FriendRingToneControls mRingtoneControls;
	FriendSMSToneControls mSMSToneControls;
	Cursor mPeopleCursor;
	Uri mTargetUri;
	/**
	 * Set to null once the contact can no longer be read, which stops onResume from registering it
	 * again.
	 */
	PersonContentObserver mContentObserver = null;
	private Handler mHandler = new Handler();
	private ContactPhotoButton mImage;
	private long mPersonId;
	Spinner mVibeModeSpinner;
	EpLedSpinner mLedModeSpinner;
	String mPersonName;
	String mPhoneNumber;
    /**
     * Holds the per-contact priority, LED colour and vibrate mode; the update methods compare
     * against it to decide whether a selection is new.
     */
    private FriendSettingsWrapper mFriendSettingsWrapper;
    
    /**
     * Cursor column indexes looked up once in onCreate and reused after every requery.
     */
    int mNameColId;
	int mSendToVoicemailColId;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionHandler.register(this);
		
        FlurryAgent.onEvent("FriendEditor - OnCreate", null);
		

		setTitle("Edit Contact Tones");
		mTargetUri = getIntent().getData();
		
	    // Get the selected person's info
        if (ContactAccessor.getInstance().PhonesColumns_NUMBER_KEY != null) {
	        // The number-key column is projected only when the accessor defines it; otherwise the
	        // phone number is loaded separately further down.
	        String[] projection = new String[] {ContactAccessor.getInstance().People_ID,
	        								ContactAccessor.getInstance().People_NAME,
	        								ContactAccessor.getInstance().People_CUSTOM_RINGTONE, 
	        								ContactAccessor.getInstance().People_SEND_TO_VOICEMAIL, 
	        								ContactAccessor.getInstance().PhonesColumns_NUMBER_KEY, } ;
	        mPeopleCursor = getContentResolver().query(mTargetUri, projection, null, null, null);
        } else {
            String[] projection = new String[] {ContactAccessor.getInstance().People_ID,
                    					ContactAccessor.getInstance().People_NAME,
                    					ContactAccessor.getInstance().People_CUSTOM_RINGTONE, 
                    					ContactAccessor.getInstance().People_SEND_TO_VOICEMAIL } ;
            mPeopleCursor = getContentResolver().query(mTargetUri, projection, null, null, null);
        }
        // startManagingCursor ties the cursor's lifecycle to the activity, which is why reDoQuery
        // can requery it without reopening it.
        if (mPeopleCursor != null)
        	startManagingCursor(mPeopleCursor);
        // An empty or failed query means the contact cannot be shown, so the activity closes
        // before any view is inflated.
        if (mPeopleCursor == null || mPeopleCursor.moveToFirst() != true) {
        	EPLog.e("onCreate","failed movetoFirst, closing");
        	finish();
        	return;
        }
       
		// The observer's callbacks run on mHandler, which was created on the UI thread, so they
		// can touch views directly.
		mContentObserver = new PersonContentObserver(mHandler);
        
        
        setContentView(R.layout.friend_editor_controls);
        mRingtoneControls = (FriendRingToneControls)findViewById(R.id.FriendRingToneControls);
        mSMSToneControls = (FriendSMSToneControls)findViewById(R.id.FriendSMSToneControls);
        // The ringtone controls read from the same cursor, so they see each requery this activity
        // makes.
        mRingtoneControls.setPeopleCursor(mPeopleCursor);
        mRingtoneControls.setTargetUri(mTargetUri);
        mSMSToneControls.setTargetUri(mTargetUri);
        
	    mLedModeSpinner = (EpLedSpinner)findViewById(R.id.friend_led_spinner);
	    mVibeModeSpinner = (Spinner)findViewById(R.id.friend_vibemode_spinner);
	    mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
	    
		// Column indexes are resolved before the init methods below, because updateIgnoreCheckbox
		// reads mSendToVoicemailColId.
		mNameColId = mPeopleCursor.getColumnIndex(ContactAccessor.getInstance().People_NAME);
		mSendToVoicemailColId = mPeopleCursor.getColumnIndex(ContactAccessor.getInstance().People_SEND_TO_VOICEMAIL);
		
        // The settings row is keyed by the contact URI's last path segment, for example "42" for a
        // URI ending in /42.
        String friendId = mTargetUri.getLastPathSegment();
        mFriendSettingsWrapper = new FriendSettingsWrapper(FriendEditor.this, getBaseContext(), friendId, false, true);
        
		// These must run after all the views and mFriendSettingsWrapper exist:
		// updateContactPriority enables or disables the tone controls and both spinners.
		initContactPrioritySpinner();
		initLedModeSpinner();
		initVibeModeSpinner();
		updateIgnoreCheckbox();
		
		CheckBox ignoreCheckBox = (CheckBox) findViewById(R.id.friend_ignore_check_box);
		ignoreCheckBox.setOnClickListener(mIgnoreListener);
		
		// The row id drives the photo button and every photo store or removal later on.
		int peopleColIndex = mPeopleCursor.getColumnIndex(ContactAccessor.getInstance().People_ID);
		mPersonId = mPeopleCursor.getLong(peopleColIndex);
		mImage = (ContactPhotoButton)findViewById(R.id.friend_image);
		mImage.setClickable(true);
		mImage.setPersonId(mPersonId);
		
		TextView name = (TextView) findViewById(R.id.friend_name_text_view);
        mPersonName = mPeopleCursor.getString(mNameColId);
        name.setText(mPersonName);
        mRingtoneControls.setPersonName(mPersonName);
        
        // The stored number key is turned back into a dialable number with
        // FriendFinder.reverseNumber; without that column the number comes from a full contact
        // load and stays null if that load fails.
        if (ContactAccessor.getInstance().PhonesColumns_NUMBER_KEY != null) {
	        String numberKey =  mPeopleCursor.getString(mPeopleCursor.getColumnIndex(ContactAccessor.getInstance().PhonesColumns_NUMBER_KEY));
	        mPhoneNumber =  FriendFinder.reverseNumber(numberKey);
        } else {
    		ContactInfo c = ContactAccessor.getInstance().loadContact(getContentResolver(), mTargetUri);
        	if (c!=null)
        		mPhoneNumber = c.getPhoneNumber();
        }

        mSMSToneControls.setTargetPhone(mPhoneNumber);
        mSMSToneControls.setPersonName(mPersonName);

        // The shared-number link is shown only when at least one other contact uses the same
        // number as this one.
        ArrayList<ContactAccessorSdk5.NumberUsage> sharers = ContactAccessor.getInstance().personsSharingNumberWithPerson(this, Long.valueOf(mTargetUri.getLastPathSegment()));
        TextView sharersText = (TextView)findViewById(R.id.number_sharers_text) ;
        sharersText.setOnClickListener(mSharersButtonListener);
		if (sharers == null || sharers.size() == 0) {
			sharersText.setVisibility(View.GONE);
		} else {
			sharersText.setVisibility(View.VISIBLE);
		}
		

        mRingtoneControls.requestFocus();
		
	}
	
	/**
	 * Opens the list of contacts sharing this number, passing along the same contact URI.
	 */
	View.OnClickListener mSharersButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(Intent.ACTION_EDIT);
			i.setClass(FriendEditor.this, SharedNumberListActivity.class);
			i.setData(mTargetUri);
			startActivity(i);
		}
	};
		
	/**
	 * Fills the priority spinner from a resource array whose positions are the stored priority
	 * values.
	 */
	private void initContactPrioritySpinner() {
		int contactPriority = mFriendSettingsWrapper.getContactPriority();
		Spinner contactPrioritySpinner = (Spinner)findViewById(R.id.friend_contact_priority_spinner);
		
		ArrayAdapter<CharSequence> contactPriorityAdapter = ArrayAdapter.createFromResource(this,
				R.array.friend_contact_priority_items,
				R.layout.ep_spinner_dropdown);
		contactPriorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) ;
		contactPrioritySpinner.setAdapter(contactPriorityAdapter);
		contactPrioritySpinner.setOnItemSelectedListener( contactPrioritySpinnerListener);
		contactPrioritySpinner.setPrompt("Contact Priority");
		// Selecting the stored value here makes the listener's first callback see no change, so
		// opening the screen does not reset any tones.
		updateContactPriority(contactPriority);
	}

	/**
	 * On devices without LED support the spinner is hidden and left without an adapter or
	 * listener.
	 */
	private void initLedModeSpinner() {

		if (Utils.hasNoLedSupport()) {
			mLedModeSpinner.setVisibility(View.INVISIBLE);
			return;
		}
		
		String[] ledModeTitles;

		// Monochrome and colour LEDs use different title arrays, so the valid range of positions
		// depends on the device.
		if (Utils.hasNoColourLedSupport(this)) {
			ledModeTitles = this.getResources().getStringArray(R.array.ledcolour_mono_items_with_default);
		} else {
			ledModeTitles = this.getResources().getStringArray(R.array.ledcolour_items_with_default);
		}
		
		int ledColour = mFriendSettingsWrapper.getLedColour();
		// A stored colour past the end of the list is clamped to the last entry; with 5 titles a
		// stored 7 becomes 4.
		if (ledColour >= ledModeTitles.length-1) {
			ledColour = ledModeTitles.length-1;
		}
		
	    // Copied into a List so the adapter is built from a mutable list of strings rather than
	    // the resource array.
	    List<String> mLedModeTitles = new ArrayList<String>();
	    for (int i = 0; i < ledModeTitles.length; i++){
		    mLedModeTitles.add(ledModeTitles[i]);
	    }
	    
		ArrayAdapter<String> ledModeAdapter = new ArrayAdapter<String>(this,
				R.layout.ep_spinner_dropdown, mLedModeTitles);
		ledModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mLedModeSpinner.setAdapter(ledModeAdapter);
		mLedModeSpinner.setPrompt("LED Blinking Mode");
		mLedModeSpinner.setOnItemSelectedListener(ledSpinnerListener);
		// Applies the clamped choice, which may store it and sets the spinner's colour swatch.
		updateLedColour(ledColour);	
	}	

	/**
	 * Positions in the vibrate array are the stored vibrate mode values.
	 */
	private void initVibeModeSpinner() {

		int vibeMode = mFriendSettingsWrapper.getVibeMode();
		
		ArrayAdapter<CharSequence> vibeModeAdapter = ArrayAdapter.createFromResource(this,
				R.array.friend_vibe_mode_items,
				R.layout.ep_spinner_dropdown);
		
		vibeModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		mVibeModeSpinner.setAdapter(vibeModeAdapter);
		mVibeModeSpinner.setOnItemSelectedListener(vibeSpinnerListener );
		mVibeModeSpinner.setPrompt("Vibrate pattern");
		
		// As with priority, pre-selecting the stored value keeps the first listener callback from
		// triggering a preview.
		updateVibeMode(vibeMode);	
	}	

	/**
	 * Priority is passed to both tone controls on every callback, then tones are rewritten only if
	 * the choice actually changed.
	 */
	private AdapterView.OnItemSelectedListener contactPrioritySpinnerListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(
				AdapterView parent,
				View v, 
				int position, 
				long id) {
			mRingtoneControls.setContactPriority(position);
			mSMSToneControls.setContactPriority(position);
			Spinner spinner = (Spinner)findViewById(R.id.friend_contact_priority_spinner) ;
			int oldChoice = mFriendSettingsWrapper.getContactPriority();

			// Moving to IGNORE sets both tones to the silent tone; moving from IGNORE to any other
			// priority restores the system default ringtone and notification tone. Changes between
			// two non-ignore priorities leave the tones alone.
			if (updateContactPriority(position)) {
				if (position == FriendSettingsProvider.FriendSettings.CONTACT_PRIORITY_IGNORE) {
					Uri u = Utils.getSilentToneUri();
					mRingtoneControls.saveToneUri(u);
					mSMSToneControls.saveToneUri(u);
				} else if (oldChoice == FriendSettingsProvider.FriendSettings.CONTACT_PRIORITY_IGNORE) {
					mRingtoneControls.saveToneUri(Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE));
					mSMSToneControls.saveToneUri(Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_NOTIFICATION));
				}
			}
			
		}
		public void onNothingSelected(AdapterView parent) {
		}

	};

	/**
	 * A real colour change turns on status bar notifications if needed, silences any playing tone,
	 * then previews the LED on this contact's number.
	 */
	private AdapterView.OnItemSelectedListener ledSpinnerListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(
				AdapterView parent,
				View v, 
				int position, 
				long id) {
			if (updateLedColour(position)) {
				enableStatusBarNotifications();
				stopTones();
				Prefs.previewNotification(parent.getContext(), mPhoneNumber, "led");
			}

		}
		public void onNothingSelected(AdapterView parent) {
		}
	};


	/**
	 * A real vibrate change stops playing tones before previewing the pattern, so the two do not
	 * overlap.
	 */
	private AdapterView.OnItemSelectedListener vibeSpinnerListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(
				AdapterView parent,
				View v, 
				int position, 
				long id) {
			if (updateVibeMode(position)) {
				stopTones();
				Prefs.previewNotification(parent.getContext(), mPhoneNumber, "vibeMode");
			}
		}
		public void onNothingSelected(AdapterView parent) {
		}
	};
	
	/**
	 * LED previews depend on the status bar notification preference, so it is switched on with a
	 * toast when it is off; when already on nothing is written.
	 */
	private void enableStatusBarNotifications() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean notifyInStatusBar = settings.getBoolean("notifyinstatusbar", false) ;
		if (!notifyInStatusBar) {
			Toast toast = Toast.makeText(this,"Turning on status bar notifications",Toast.LENGTH_LONG);
			toast.show();
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("notifyinstatusbar", true);
			editor.commit();
		}
	}
	
	/**
	 * Reacts to changes anywhere under the people content URI while the activity is resumed.
	 */
	private class PersonContentObserver extends ContentObserver {
		
	    public PersonContentObserver(Handler h) {
	    	super(h);
	    }
		
	    /**
	     * Returning false means changes this activity causes itself are not reported through the
	     * observer.
	     */
	    @Override
	    public boolean deliverSelfNotifications() {
	    	return false;
	    }

	    /**
	     * After a requery the ringtone name is refreshed, since another app may have changed the
	     * contact's custom ringtone.
	     */
	    @Override
	    public void onChange(boolean selfChange) {
	    	if (selfChange==false) {
	    		reDoQuery();
	    		if (mRingtoneControls != null) {
	    			mRingtoneControls.updateRingtoneName();
	    		}
	    	}
	    }
	};
	
	
	/**
	 * Refreshes the managed cursor in place; if the row is gone or the cursor cannot be requeried,
	 * the observer is unregistered and dropped and the activity finishes.
	 */
	private void reDoQuery() {
		try {
			mPeopleCursor.requery();
			// An empty result after requery means the contact was deleted while this screen was
			// open.
			if (mPeopleCursor.moveToFirst() != true) {
				EPLog.e("reDoQuery","failed movetoFirst, closing");
				if (mContentObserver!=null)
					getContentResolver().unregisterContentObserver(mContentObserver);
				mContentObserver = null;
				FriendEditor.this.finish();

			}
		} catch (Exception e) {
			// could be cursor already closed
			EPLog.e("reDoQuery","exception, closing",e);
			// Same shutdown path as the empty case, covering exceptions such as a cursor that is
			// already closed.
			if (mContentObserver!=null)
				getContentResolver().unregisterContentObserver(mContentObserver);
			mContentObserver = null;
			FriendEditor.this.finish();
		}
		
	}
	
    /**
     * Requerying before registering means a contact deleted while paused nulls the observer first,
     * so it is not registered again.
     */
    protected void onResume() {
    	super.onResume();
    	
    	// Picks up any edits made in other screens, such as the contact editor, while this one was
    	// paused.
    	reDoQuery();
    	
    	if (mContentObserver!=null)
			getContentResolver().registerContentObserver(ContactAccessor.getInstance().People_CONTENT_URI, true, mContentObserver);
    	mSMSToneControls.startObservingFriendChanges();
	  }


    /**
     * Undoes onResume's registrations and stops any preview tone so nothing keeps playing after
     * the screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        mSMSToneControls.stopObservingFriendChanges();
        if (mContentObserver!=null) {
        	getContentResolver().unregisterContentObserver(mContentObserver);
        }
        EPLog.d(TAG,"onPause()");

        stopTones();
    }


    /**
     * The analytics session spans onStart to onStop; uncaught exception capture is turned off
     * here, and crash reporting is set up in onCreate through ExceptionHandler.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
    
    /**
     * Unbinding lets the tone controls release what they hold; the fields are then nulled so later
     * stopTones calls skip them.
     */
    protected void onDestroy() {
    	super.onDestroy();
    	if (mRingtoneControls != null) {
    		mRingtoneControls.unbind();
    	}
       	if (mSMSToneControls !=null) {
    		mSMSToneControls.unbind();
    	}
    	mRingtoneControls = null;
    	mSMSToneControls = null;
    	mAudioManager = null;
    }
    
    /**
     * Stores the priority only if it differs, moves the spinner only if it is not already there,
     * and returns whether the stored value changed. IGNORE disables the tone controls and both
     * spinners, and any other value enables them.
     */
    private boolean updateContactPriority (int contactPriority) {
    	int oldChoice = mFriendSettingsWrapper.getContactPriority();
    	if (contactPriority != oldChoice) {
    		mFriendSettingsWrapper.setContactPriority(contactPriority);
    	}
        Spinner spinner = (Spinner)findViewById(R.id.friend_contact_priority_spinner) ;
        // Checking the current selection avoids calling setSelection again with the same position.
        int oldSelection = spinner.getSelectedItemPosition();
        if (oldSelection != contactPriority) {
        	spinner.setSelection(contactPriority);
        }
        
        boolean enabled;           
		if (contactPriority != FriendSettingsProvider.FriendSettings.CONTACT_PRIORITY_IGNORE) {
			enabled = true;
		} else {
			enabled = false;
		}
		mSMSToneControls.setEnabled(enabled);
		mRingtoneControls.setEnabled(enabled);
	    mLedModeSpinner.setEnabled(enabled);
	    mVibeModeSpinner.setEnabled(enabled);

        // Returning false on an unchanged value is what lets listeners skip tone resets and
        // previews.
        if (oldChoice == contactPriority) {
        	return false;
        } else {
        	return true;
        }
    }
    
    /**
     * Same pattern as updateContactPriority; the spinner's colour swatch is updated only when the
     * selection actually moves.
     */
    private boolean updateLedColour (int colourChoice) {
    	int oldChoice = mFriendSettingsWrapper.getLedColour();
    	if (colourChoice != oldChoice) {
    		mFriendSettingsWrapper.setLedColour(colourChoice);
    	}
        // The swatch RGB comes from Prefs.getRgbForColourChoice, so it follows the same position
        // numbering as the title arrays.
        int oldSelection = mLedModeSpinner.getSelectedItemPosition();
        if (oldSelection != colourChoice) {
        	mLedModeSpinner.setSelection(colourChoice);
        	mLedModeSpinner.setColor(Prefs.getRgbForColourChoice(this,colourChoice));
        }

        if (oldChoice == colourChoice) {
        	return false;
        } else {
        	return true;
        }
    }
    
    /**
     * Stores and selects the vibrate mode the same way, returning true only when the stored value
     * changed.
     */
    private boolean updateVibeMode (int vibeMode) {
    	int oldChoice = mFriendSettingsWrapper.getVibeMode();
    	if (vibeMode != oldChoice) {
    		mFriendSettingsWrapper.setVibeMode(vibeMode);
    	}
        int oldSelection = mVibeModeSpinner.getSelectedItemPosition();
        if (oldSelection != vibeMode) {
        	mVibeModeSpinner.setSelection(vibeMode);
        }
        
        if (oldChoice == vibeMode) {
        	return false;
        } else {
        	return true;
        }
    }
	
	
	 /**
	  * Writes the send-to-voicemail flag for this contact and its related contacts, then re-reads
	  * it to refresh the checkbox.
	  */
	 View.OnClickListener mIgnoreListener = new View.OnClickListener() {

			public void onClick(View v) {
				// The column holds an integer flag, so the checkbox state is stored as 1 or 0.
				int val = (((CheckBox) v).isChecked()) ? 1 : 0;
				stopTones();
				
    			ContentValues values = new ContentValues();
    			values.put(ContactAccessor.getInstance().People_SEND_TO_VOICEMAIL, val);
    			
    			// doUpdateForRelatedContacts is called with no selection or arguments, so the
    			// target URI alone picks the rows.
    			ContactAccessor.getInstance().doUpdateForRelatedContacts(FriendEditor.this, mTargetUri, values, null, null);
    			updateIgnoreCheckbox();
			}
	};
    
	/**
	 * Reads the voicemail flag from a freshly requeried cursor and reflects it in the checkbox and
	 * in whether the ringtone controls are enabled.
	 */
	private void updateIgnoreCheckbox()  {
		boolean ignored = false;
		// Requery first so the flag reflects the write just made by the ignore listener.
		reDoQuery();
		try {
			// If the read throws, for example after reDoQuery has closed the activity, the box
			// stays unchecked.
			ignored = (mPeopleCursor.getInt(mSendToVoicemailColId)!=0);
		} catch (Exception e) {
		}
		CheckBox ignoreCheckBox = (CheckBox) findViewById(R.id.friend_ignore_check_box);
		ignoreCheckBox.setChecked(ignored);
		mRingtoneControls.setEnabled(!ignored);

	}  
	 
	 
	 /**
	  * Request codes 1 and 2 match the RingtoneManager tone types used by the pickers; 3, 4 and 6
	  * belong to the photo flow.
	  */
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			// Results are handed back to whichever control launched the picker, so each control
			// parses its own pick.
			case RingtoneManager.TYPE_RINGTONE: // ringtone picked
				mRingtoneControls.OnPickResult(data);
				break;

			case RingtoneManager.TYPE_NOTIFICATION: // SMS tone picked
				mSMSToneControls.OnPickResult(data);
				break;

			// After a photo pick the image is sent to a crop activity sized to the contact book
			// image, falling back to a second crop action and finally to storing the uncropped
			// image.
			case 3: // new contact photo picked
				if (resultCode != RESULT_CANCELED) {
					// Try to crop the picked image before storing it
					Intent i = new Intent("com.android.camera.action.CROP");
					i.setData(data.getData());
					// An empty match list means no installed app can handle that crop intent.
					List<ResolveInfo> list = getPackageManager().queryIntentActivities(i, 1);

					int size = list.size();
					
					if (size == 0) {  
						// fall back to the Motorola cropper
						i = new Intent("com.motorola.camera.action.CROP");
						i.setClassName("com.motorola.camera", "com.motorola.camera.CropImage");
						i.setData(data.getData());
						list = getPackageManager().queryIntentActivities(i, 1);
						size = list.size();
					} 
					
					// With no cropper at all the picked image is stored as is and the photo button
					// reloads from the person id.
					if (size == 0) {
						// no cropper app is installed, so just go without
						storePhoto(data.getDataString());
						mImage.setPersonId(mPersonId);
					} else {
						// The crop output size and aspect ratio both use the contact book image
						// dimensions, so the result is never distorted.
						int width = ContactAccessorSdk5.CONTACT_BOOK_IMAGE_WIDTH;
						int height = ContactAccessorSdk5.CONTACT_BOOK_IMAGE_HEIGHT;
					
						i.putExtra("noFaceDetection", false);
						i.putExtra("outputX", width);
						i.putExtra("outputY", height);
						i.putExtra("aspectX", width);
						i.putExtra("aspectY", height);
						i.putExtra("scale", true);
				        // A MediaStore row is inserted first so the cropper has a URI to write to;
				        // if the insert fails a toast is shown and no crop is started.
				        ContentValues values = new ContentValues();
				        values.put(MediaStore.Images.Media.TITLE, "Ringo Cropped Contact Image");
				        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, "Ringo_Cropped_Contact_Image");
				        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "Ringo Cropped Contact Image");
				        values.put("isprivate", 1);
				        String croppedUri = null;
				        try { croppedUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).toString(); } catch (Exception e) { Utils.ShowDeviceFullToast(this, "Failed to save image.");}
				        
				        // If the cropper cannot be launched, the whole picked image is stored
				        // instead.
				        if (croppedUri != null) {
				        	i.putExtra("output", Uri.parse(croppedUri)); // ok, we have a place the cropper can save to
					        try { 
					        	startActivityForResult(i, 4);
					        } catch (Exception e) {
					        	EPLog.i(TAG, "Failed to launch cropper - just use the whole image");
					        	storePhoto(data.getDataString());
					        	mImage.setPersonId(mPersonId);
					        }
				        }
					}
				}
				break;
				
			// The crop result's action string is read as the saved image URI; the image is stored
			// on the contact and then its MediaStore row is deleted.
			case 4: // cropped image saved to our uri
				if (resultCode != RESULT_CANCELED) {
					// Without an action there is no URI to read, so nothing is stored.
					if (data != null && data.getAction() != null) {
						storePhoto(data.getAction());
						Uri uriToDelete = Uri.parse(data.getAction());
						getContentResolver().delete(uriToDelete, "", null);
						mImage.setPersonId(mPersonId);
					}
				}
				break;
				
			// Some croppers return the image inline as a bitmap in the "data" extra instead of
			// writing it to a URI.
			case 6: // cropped image returned as bitmap
				if (resultCode == RESULT_CANCELED) {
					EPLog.i(TAG,"RESULT_CROP_IMAGE - RESULT_CANCELED");
				} else if (data == null) {
					EPLog.i(TAG,"No data - can't save");
				} else if (data.getExtras() == null) {
					EPLog.i(TAG,"No extra - can't save");
				} else {
					// Each missing piece along the way is logged and the result is dropped without
					// saving.
					Bitmap bitmap = (Bitmap) data.getExtras().getParcelable("data");
					if  (bitmap == null) {
						EPLog.i(TAG,"No bitmap - can't save");
						break;
					}
					EPLog.i(TAG,"Storing pick & cropped photo from bitmap");
					ContactAccessor.getInstance().storePhoto(FriendEditor.this, bitmap, mPersonId);
					mImage.setPersonId(mPersonId);
				}
				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case 0:
				mSMSToneControls.showSmsTonePicker(this);
				break;
			}
		}
	}
	 
	 
	 /**
	  * Stores an image URI as the contact photo for the current person id.
	  */
	 private void storePhoto(String uriString) {
		 ContactAccessor.getInstance().storePhoto(this, uriString, mPersonId);
	 }
	 
	 private void removePhoto() {
		 ContactAccessor.getInstance().removePhoto(this, mPersonId);
	 }
	 
	 /**
	  * Safe to call after onDestroy because each control reference is checked for null first.
	  */
	 @Override
	 public void stopTones() {
		if (mSMSToneControls != null) {	 
			mSMSToneControls.stopTone();
		}
		if (mRingtoneControls != null) {
			mRingtoneControls.stopTone();
		}
	 }
	 
	 public boolean onCreateOptionsMenu(Menu menu) {
		 populateMenu(menu);
	     return true;
	 }

	    
	private void populateMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.friend_editor_menu, menu);
	}  


	/**
	 * Shows Add when the contact has no photo and Change and Delete when it does; items missing
	 * from the menu are skipped.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean hasPhoto = mImage.hasContactPicture();
		MenuItem m;
		
		m = menu.findItem(R.id.AddContactPictureMenuId);
		if (m != null) {
			m.setVisible(!hasPhoto);
		}
		m = menu.findItem(R.id.ChangeContactPictureMenuId);
		if (m != null) {
		m.setVisible(hasPhoto);
		}
		m = menu.findItem(R.id.DeleteContactPictureMenuId);
		if (m != null) {
			m.setVisible(hasPhoto);
		}
		return true;
	}
	
	   
	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
	    return applyMenuChoice(item);
	}
	   
	/**
	 * Add and Change both open the picture picker on the photo button; after Delete the button
	 * reloads from the person id.
	 */
	private boolean applyMenuChoice(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		
		case R.id.HelpMenuId:
			onHelp();
			break;
			
		case R.id.AddContactPictureMenuId:
		case R.id.ChangeContactPictureMenuId:
			mImage.pickPicture();
			break;
			
		case R.id.DeleteContactPictureMenuId:
			removePhoto();
			mImage.setPersonId(mPersonId);
			break;
			
		case R.id.EditContactMenuId:
			onEditContact();
			break;
			
		// Returning false for unknown ids lets the platform handle other menu items.
		default:
			result = false;
		}
		return result;
	}

	/**
	 * Shows help as a separate activity.
	 */
	private void onHelp() {
		Intent i = new Intent(this,HelpDialog.class);
		startActivity(i);
	}
	
	/**
	 * Opens the contact itself for viewing through whatever app handles the contact URI.
	 */
	private void onEditContact() {
		Intent intent = new Intent(Intent.ACTION_VIEW, mTargetUri);
        startActivity(intent);
	}
}
