/*
 * Shows whether the app is unlocked, in its free trial with days left, or expired, and lets the
 * user enter a code or open the store listing. An accepted code sets the unlocked preference and
 * redraws the status, which hides the code entry controls.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nullwire.trace.ExceptionHandler;

/*
 * Shows the trial status and takes an unlock code; Prefs.isGoodUnlockCode alone decides it.
 */
public class UnlockRingo extends Activity {

	static final String TAG = "UnlockRingo";

	View.OnClickListener mUnlockListener = new View.OnClickListener() {
		public void onClick(View v) {
			EditText codeText = (EditText) findViewById(R.id.UnlockCodeEditText);
			// The code is trimmed so that spaces around a pasted code do not make it fail.
			if (Prefs.isGoodUnlockCode(UnlockRingo.this, codeText.getText().toString().trim())) {
				EPLog.i(TAG, "unlocked");
				// Saved before showStatus, so the redraw sees the unlocked state.
				Prefs.setIsUnlockedPref(UnlockRingo.this, true);
				Toast.makeText(UnlockRingo.this, "Thank you! Ringo Pro is now unlocked.", Toast.LENGTH_LONG).show();
				showStatus();
			} else {
				EPLog.i(TAG, "wrong unlock code");
				Toast.makeText(UnlockRingo.this, "That unlock code is not right. Please check it and try again.",
						Toast.LENGTH_LONG).show();
			}
		}
	};

	View.OnClickListener mBuyCodeListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zallalix.ringopro"));
			// If no app handles the intent, the exception is swallowed and the tap does nothing.
			try {
				startActivity(intent);
			} catch (Exception e) {
			}
		}
	};

	View.OnClickListener mOKListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionHandler.register(this);
		setContentView(R.layout.unlock_ringo);

		findViewById(R.id.UnlockButton).setOnClickListener(mUnlockListener);
		findViewById(R.id.BuyCodeButton).setOnClickListener(mBuyCodeListener);
		findViewById(R.id.OKButton).setOnClickListener(mOKListener);
		showStatus();
	}

	private void showStatus() {
		TextView status = (TextView) findViewById(R.id.UnlockStatusTextView);
		// Unlocked takes precedence over trial state. Its branch hides the prompt, the code field
		// and the unlock and buy buttons, leaving only the OK button.
		if (Prefs.getIsUnlockedPref(this)) {
			status.setText("Ringo Pro is unlocked.");
			findViewById(R.id.PleaseEnterTextView).setVisibility(View.GONE);
			findViewById(R.id.UnlockCodeEditText).setVisibility(View.GONE);
			findViewById(R.id.UnlockButton).setVisibility(View.GONE);
			findViewById(R.id.BuyCodeButton).setVisibility(View.GONE);
		} else if (Prefs.isExpired(this)) {
			status.setText("Your free trial of Ringo Pro has expired.");
		} else {
			status.setText("Your free trial of Ringo Pro has " + Prefs.daysRemainingInTrial(this) + " days remaining.");
		}
	}
}
