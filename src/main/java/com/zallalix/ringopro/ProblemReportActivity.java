/*
 * Collects a free-text problem description from the user and, when it is not empty, passes it to
 * EPLog.sendLogFiles and closes the screen. The send button checks the text each time it is
 * pressed, so an empty entry shows an alert and leaves the screen open for another try. The cancel
 * button closes the screen without sending anything.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nullwire.trace.ExceptionHandler;

public class ProblemReportActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.register(this);
        setContentView(R.layout.problem_report);
        
        Button sendReportButton = (Button)findViewById(R.id.sendReportButton);
        sendReportButton.setOnClickListener(mSendReportListener);
        
        Button cancelButton = (Button)findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(mCancelListener);
    }

    View.OnClickListener mSendReportListener = new View.OnClickListener(){
        public void onClick(View v) {
            EditText editText = (EditText)findViewById(R.id.problemEditText);
            String message = editText.getText().toString();
            
            // Only a zero-length string is rejected; text made of spaces alone has a length of at
            // least 1 and is sent.
            if (message.length() < 1) {
                AlertDialog aDialog = new AlertDialog.Builder(ProblemReportActivity.this)
                .setTitle("Please describe the problem.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    // The OK handler does nothing, so pressing it just dismisses the dialog and
                    // the user stays on this screen with the empty field.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
                
                aDialog.show();
            } else {
                // The activity itself is passed as the context, and finish runs only after
                // sendLogFiles returns.
                EPLog.sendLogFiles(ProblemReportActivity.this, message);
                finish();
            }
        }
    };
    
    View.OnClickListener mCancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

}
