/*
 * Shows a reminder screen in which each of two explanation texts appears only when its Utils check
 * passes. The OK button closes the screen with a cancelled result. On every pause, including the
 * one caused by finish, a ticked "don't tell me again" box is saved through Prefs.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.nullwire.trace.ExceptionHandler;

public class SilentSmsReminder extends Activity implements View.OnClickListener{
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        ExceptionHandler.register(this);
		this.setContentView(R.layout.silent_sms_reminder);
		// GONE rather than INVISIBLE, so a hidden explanation takes no layout space.
		this.findViewById(R.id.GoSmsExplanationText).setVisibility(Utils.hasGoSms(this) ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.HandcentExplanationText).setVisibility(Utils.hasHandcent(this) ? View.VISIBLE : View.GONE);

		// Capture our button from layout
		Button okButton = (Button)findViewById(R.id.SilentOkButton);
		// Register this activity as the click listener
		okButton.setOnClickListener(this);
	}
	
	public void CheckTheBoxState(){
    	CheckBox notAgain = (CheckBox)findViewById(R.id.DontTellMeAgainCheckBox);
    	// An unticked box writes nothing, so it never clears a preference already set to true.
    	if (notAgain.isChecked())
    		Prefs.setSilentSmsReminderPref(this, true);
    }
	
	@Override
	public void onPause(){
		// Saving here rather than in onClick keeps the choice whether the user taps OK or leaves
		// another way.
		CheckTheBoxState();
		super.onPause();
	}

	
	public void onClick(View v) {
	     // When the button is clicked, return a result
        Intent resultIntent = new Intent();
        // The caller always gets RESULT_CANCELED with an empty intent and no data.
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }
}
