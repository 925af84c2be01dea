package com.zallalix.ringopro;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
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

import com.nullwire.trace.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the ringtone, SMS tone, LED, vibrate and voicemail settings of every contact in one group,
 * given by the "groupId" extra.
 */
public class GroupEditor extends Activity implements ActivityWithToneControls{
	private static final String TAG = "com.zallalix.ringopro.GroupEditor";
	AudioManager mAudioManager;

    GroupRingToneControls mRingtoneControls;
    GroupSMSToneControls mSMSToneControls;
    	
	private long mGroupId;
	private int mGroupIndex;
	GroupManager mGroupManager = new GroupManager();
	String mPhoneNumber; // if we've got one

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionHandler.register(this);
		setTitle("Edit Group Tones");

		// The groups list must be loaded before groupIndexFromId can map the id to an index into
		// mGroupNames and mGroupAccountNames.
		mGroupManager.getGroupsList(this, false);

		// The starting intent must carry extras. A missing "groupId" key reads as 0.
		mGroupId = getIntent().getExtras().getLong("groupId");
		mGroupIndex = mGroupManager.groupIndexFromId(mGroupId);
		// This is set before any getFilter* call below.
		mGroupManager.setFilterId(mGroupId);
		setContentView(R.layout.group_editor_controls);		

		// Set up the sound clip controls
		mRingtoneControls = (GroupRingToneControls)findViewById(R.id.GroupRingToneControls);				
		mSMSToneControls = (GroupSMSToneControls)findViewById(R.id.GroupSMSToneControls);	
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		// Point the tone controls at this group
		mRingtoneControls.setTargetUri(mGroupManager.getFilterBaseUri(), mGroupManager.getFilterWhere(), 
				mGroupManager.getFilterCol0(), mGroupManager.mGroupFilterName);
		mSMSToneControls.setTargetUri(mGroupManager.getFilterBaseUri(), mGroupManager.getFilterWhere(), 
				mGroupManager.getFilterCol0(), mGroupManager.mGroupFilterName);

		initLedModeSpinner();
		initVibeModeSpinner();		
		updateIgnoreCheckbox();

		CheckBox cb = (CheckBox)findViewById(R.id.group_ignore_check_box);
		cb.setOnClickListener(mIgnoreListener);
		
		// Set up the display name of the group
		TextView tv = (TextView)findViewById(R.id.group_name_text_view);		
		tv.setText(mGroupManager.mGroupNames[mGroupIndex]);

		// Set up the account name
		tv = (TextView)findViewById(R.id.group_account_name_text_view);
		if (mGroupManager.gotMultipleAccounts())
		{
			CharSequence accountName  = mGroupManager.mGroupAccountNames[mGroupIndex];			
			if (accountName != null)
			{
				String accName = accountName.toString();
				// An empty account name is shown as-is rather than as "()".
				if (accName.length() > 0)
				{
					accName = "(" + accName + ")";
				}
				tv.setText(accName);
			}
			else
			{
				// No account name, so we'll just hide it.
				tv.setVisibility( android.view.View.GONE);
			}
		}
		else
		{
			// We've got one account only, so we'll just hide it.
			tv.setVisibility( android.view.View.GONE);
		}
		
		// Find a sample number from the group, used for notification previews
		mPhoneNumber = ContactAccessor.findSampleContactViaGroupQuery(this,
				mGroupManager.getFilterBaseUri(), mGroupManager.getFilterCol0(), 
				mGroupManager.getFilterWhereString(), null);
		mSMSToneControls.setTargetPhone(mPhoneNumber);
		
        // Don't pop up the keyboard for now
        mRingtoneControls.requestFocus();				
	}

	private void initLedModeSpinner() {		
		// Set up group LED mode spinner
		Spinner spinner = (Spinner)findViewById(R.id.group_led_spinner);
		
		// INVISIBLE rather than GONE keeps the spinner's layout space. No listener is attached in
		// this case.
		if (Utils.hasNoLedSupport())
		{
			spinner.setVisibility(View.INVISIBLE); // off			
			return;
		}
		
        String[] titles;
        if (Utils.hasNoColourLedSupport(this))
        {
             // No colour support, so use the mono list
            titles = getResources().getStringArray(R.array.ledcolour_mono_items_with_default);
        }
        else
        {
            titles = getResources().getStringArray(R.array.ledcolour_items_with_default);        	
        }
        int ledDefault = 0;
        if (ledDefault >= titles.length - 1)
        {
            ledDefault = titles.length - 1;
        }

	    List<String> items = new ArrayList();
        for (int i=0; i<titles.length; i++)
        {
            items.add(titles[i]);
        }

        ArrayAdapter adapter = new ArrayAdapter<String>(this, 
                R.layout.ep_spinner_dropdown, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
        spinner.setAdapter(adapter);
        spinner.setPrompt("LED Blinking Mode");
        // Position 0 is the default. For position 0 the listeners store the value but play no
        // preview, so an initial selection callback stays silent.
        spinner.setSelection(ledDefault, false);

		spinner.setOnItemSelectedListener(ledSpinnerListener);
	}
		
	private void initVibeModeSpinner() {		
		// Set up group vibrate mode spinner
		Spinner spinner = (Spinner)findViewById(R.id.group_vibemode_spinner);
		
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.friend_vibe_mode_items, R.layout.ep_spinner_dropdown);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
        spinner.setAdapter(adapter);
        spinner.setSelection(0, false);
        
		spinner.setOnItemSelectedListener(vibeSpinnerListener);
        spinner.setPrompt("Vibrate pattern");
	}
	
    private void reDoQuery() {
    }

    // Stores the chosen LED colour and previews it
    private AdapterView.OnItemSelectedListener ledSpinnerListener =
    					new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView parent, View v, int position, long id) {
            // Store the choice, and stop the sound and preview if needed
            if (updateLedColour(position))
            {
                stopTones();
                Prefs.previewNotification(parent.getContext(), 
                        mPhoneNumber, "led");                
            }
        }

        public void onNothingSelected(AdapterView parent) {
        }
    };

    // Stores the chosen vibrate pattern and previews it
    private AdapterView.OnItemSelectedListener vibeSpinnerListener = 
    					new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView parent, View v, int position, long id) {
            // Store the choice, and stop the sound and preview if needed
            if (updateVibeMode(position))
            {
                stopTones();
                Prefs.previewNotification(parent.getContext(), 
                        mPhoneNumber, "vibeMode");                
            }
        }

        public void onNothingSelected(AdapterView parent) {
        }
    };

    // Sends all contacts of the group to voicemail, or stops doing so
    View.OnClickListener mIgnoreListener = new View.OnClickListener() {
        public void onClick(View v) {            
        	CheckBox cb = (CheckBox)v;
        	int setIgnore;
        	// SEND_TO_VOICEMAIL is written as 1 or 0 to every contact matched by the group filter.
        	setIgnore = cb.isChecked() ? 1 : 0;
        	
        	// Stop any tones playing
        	stopTones();
        	
            ContentValues cv = new ContentValues();
            cv.put(ContactAccessor.getInstance().People_SEND_TO_VOICEMAIL, setIgnore);
            ContactAccessor.doContactsUpdateViaGroupQuery(GroupEditor.this,
            		mGroupManager.getFilterBaseUri(), mGroupManager.getFilterCol0(), 
            		cv, mGroupManager.getFilterWhereString(), null);
            updateIgnoreCheckbox();                
        }            
    };

    
    @Override
	protected void onPause() {
		super.onPause();
		EPLog.d(TAG, "onPause()");
		
		// Stop any tones playing
		stopTones();
	}

	/**
     * Stores the LED colour for the group and updates the spinner.
     * Returns true unless the default was chosen.
     */
    private boolean updateLedColour(int colourChoice)
    {
        // Position 0 counts as the default choice.
        int defaultChoice = 0;
        ContentValues cv = new ContentValues();
        cv.put("ledColour", colourChoice);
        ContactAccessor.doFriendsUpdateViaGroupQuery(this,
        		mGroupManager.getFilterBaseUri(), mGroupManager.getFilterCol0(), 
        		cv, mGroupManager.getFilterWhereString(), null);
        EpLedSpinner v = (EpLedSpinner)findViewById(R.id.group_led_spinner);
        int oldSelection = v.getSelectedItemPosition();
        // The spinner and its colour are only touched when the stored position differs from the
        // current selection.
        if (oldSelection != colourChoice)
        {
            v.setSelection(colourChoice);
			v.setColor(Prefs.getRgbForColourChoice(this, colourChoice));
        }
        return (defaultChoice != colourChoice);
    }

        
    /**
     * Stores the vibrate mode for the group and updates the spinner.
     * Returns true unless the default was chosen.
     */
    private boolean updateVibeMode(int mode)
    {
        int defaultChoice = 0;
        ContentValues cv = new ContentValues();
        cv.put("vibeMode", mode);
        ContactAccessor.doFriendsUpdateViaGroupQuery(this,
                                            	mGroupManager.getFilterBaseUri(), mGroupManager.getFilterCol0(), 
                                            	cv, mGroupManager.getFilterWhereString(), null);
        Spinner v = (Spinner)findViewById(R.id.group_vibemode_spinner);
        int oldSelection = v.getSelectedItemPosition();
        if (oldSelection != mode)
        {
            v.setSelection(mode);
        }
        return (defaultChoice != mode);
    }

	private void updateIgnoreCheckbox()
    {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK returns early. A cancelled tone pick (request 0) opens our own
		// SMS tone picker and then falls through into case 3, which only breaks.
		if (resultCode != Activity.RESULT_OK) {
			if (resultCode == Activity.RESULT_CANCELED) {
				switch (requestCode) {
					case 0:
						// Returning cancelled from the tone picker, so show our own SMS tone picker
						mSMSToneControls.showSmsTonePicker(this);
					case 3:
				        break;
				}  // end switch
			}  // end if cancelled
			return;
		}
    	switch (requestCode) {
			// TYPE_RINGTONE (1) and TYPE_NOTIFICATION (2) double as request codes, so they must
			// stay distinct from 0, 3 (image pick) and 4 (crop return).
			case RingtoneManager.TYPE_RINGTONE: // ring tone
				mRingtoneControls.OnPickResult(data);
			    break;
			case RingtoneManager.TYPE_NOTIFICATION: // sms tone
				mSMSToneControls.OnPickResult(data);
			    break;
	        case 3:
	            // Got back from picking an image - try to crop it
		        String action = "com.android.camera.action.CROP";
		                
		        Intent intent = new Intent(action);
		        intent.setData(data.getData());
		                
	        	String photo2Cropper = data.getDataString();
		        
		        // An empty list means no activity handles this crop intent. A second cropper is
		        // then tried, and if that also fails the whole picture is stored.
		        List<ResolveInfo> list = getPackageManager().queryIntentActivities( intent, 1);

		        if (list.isEmpty()) {
		        	// Try the Motorola version of the cropper
		        	action = "com.motorola.camera.action.CROP";
		        	
		            intent = new Intent(action);
		            intent.setClassName("com.motorola.camera", "com.motorola.camera.CropImage");
		        
		            intent.setData(data.getData());
			        
			        list = getPackageManager().queryIntentActivities( intent, 1);
		        }

		        if (list.isEmpty()) {
		            // Cropping not supported on this device, use the whole picture
		            storePhoto(photo2Cropper);
		            
		        } else {
			        intent.putExtra("noFaceDetection", false);

		            // Equal aspect values of 96:96 give a 1:1 square crop of 96 by 96 pixels.
		            intent.putExtra("outputX", 96);
		            intent.putExtra("outputY", 96);
		            intent.putExtra("aspectX", 96);
		            intent.putExtra("aspectY", 96);

		            intent.putExtra("scale", true);
		            	
		            //
		            // Set up a uri to get a scaled version
		            //

		            ContentValues values = new ContentValues();
		            values.put(MediaStore.Images.Media.TITLE, "Ringo Cropped Contact Image");
		            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, "Ringo_Cropped_Contact_Image");
		            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "Ringo Cropped Contact Image");
		                
		            values.put("isprivate", 1);
		            
		            String scaledUri = null;
		            try
		            { 
		            	// This MediaStore row is the crop output. If the insert throws or returns
		            	// null (null makes toString throw), the toast shows and the cropper is not
		            	// launched.
		            	scaledUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).toString();
		            }
		            catch (Exception ex)
		        	{
		        		scaledUri = null;
		        		
		        		Utils.ShowDeviceFullToast(this, "Failed to save image.");
		        	}
		            if (scaledUri != null)
		            {
	                	intent.putExtra("output", Uri.parse(scaledUri));
	    		        try {
	    		            // The cropped result comes back as request 4.
	    		            startActivityForResult(intent, 4);
	    		        } catch (Exception e) {
	    		            // Just in case it failed to launch we will just use the whole image
	    		            EPLog.i(TAG, "Failed to launch cropper - just use the whole image");
	    		            storePhoto(photo2Cropper);
	    		        }	                    		           
		            }
		        }	            
	        	break;
	        case 4: // returning from our cropped image
	            if ((resultCode != Activity.RESULT_CANCELED) && (data != null))
	            {
	                if (data.getAction() != null)
	                {
	                	// The cropper returns its result URI in the intent action, not in
	                	// getData().
	                	String retUri = data.getAction();
	                	storePhoto(retUri);
	                	
	                	// Delete the temp image now it has been used
	                	Uri tempFileUri = Uri.parse(retUri);            	
	                	// The MediaStore row created as crop output is deleted once the photo has
	                	// been stored from it.
	                	this.getContentResolver().delete(tempFileUri, "", null);
	                }
	            }
            	break;
    	}
	}

	private void storePhoto(String uri)
	{        
	}

	private void removePhoto()
	{        
	}

	/**
	 * Either control may be null, for instance if its view was not found, so each is checked
	 * before stopping.
	 */
	@Override
	public void stopTones()
	{
        // Stop any tones playing
    	if (mSMSToneControls != null)
    	{
    		mSMSToneControls.stopTone();
    	}
    	if (mRingtoneControls != null)
    	{
    		mRingtoneControls.stopTone();
    	}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    populateMenu(menu);
		return true;
	}

	private void populateMenu(Menu menu) {
	    MenuInflater inflater =  new MenuInflater(this);
	    inflater.inflate(R.menu.group_editor_menu, menu);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return applyMenuChoice(item);
	}

	private boolean applyMenuChoice(MenuItem item) {
	 	boolean handled = true;

        // Returning false for unknown items leaves them to the framework.
        switch (item.getItemId()) {
	        case R.id.HelpMenuId:
	            onHelp();
	            break;
            default:
            	handled = false;
        }
	    return handled;

	}

	private void onHelp() {
        Intent i = new Intent(this, HelpDialog.class);
        startActivity(i);
	}	

}
