/*
 * Shows a help screen whose answers are filled in at startup from app state: the history text, the
 * media watchdog status, and question and answer pairs shown or hidden by SDK level, vendor and
 * installed SMS apps. Each button or tappable text gets a listener held in a field. A listener
 * either finishes the activity or builds an Intent and starts another screen, a web page or a
 * market page.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

public class HelpDialog extends Activity {

    /**
     * Opens the problem report screen with an edit intent. onCreate attaches it only when the SDK
     * is above 8.
     */
    View.OnClickListener mSendMediaWatchdogLogButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setClass(HelpDialog.this, ProblemReportActivity.class);
            HelpDialog.this.startActivity(intent);
        }
    };
    /**
     * Opens the what's-new screen. It is attached to the whats_new_text view, so tapping that text
     * works like a link.
     */
    View.OnClickListener mWhatsNewTextListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setClass(HelpDialog.this, WhatsNewActivity.class);
            HelpDialog.this.startActivity(intent);
        }
    };

    /**
     * Builds a news page address that carries the installed version name and the package name as
     * query parameters, then passes it to whatever app handles viewing that URI.
     */
    View.OnClickListener mNewsLinkListener = new View.OnClickListener() {
        public void onClick(View v) {
            Context context = HelpDialog.this.getBaseContext();
            String versionName = Prefs.getVersionName(context);
            String uri = "http://news.example/indexandroid.php?version=" + versionName
                    + "&q=pname:com.zallalix.ringopro";

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(uri));
            HelpDialog.this.startActivity(intent);
        }
    };

    View.OnClickListener mOKListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Opens a market search for the publisher. If no app can handle market: URIs, startActivity
     * throws and the exception is swallowed, so the dialog stays open.
     */
    View.OnClickListener mEPLinkListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent;

            intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("market://search?q=pub:Example%20Publisher"));

            try {
                HelpDialog.this.startActivity(intent);
            } catch (Exception ex) {}
        }
    };

    View.OnClickListener mRingoLinkListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The analytics event is recorded before the launch, so the count also includes taps
            // where the market cannot be opened.
            FlurryAgent.onEvent("RingoPro In Market - Going to Market", null);

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.zallalix.ringopro"));

            // As with the publisher link, a failed launch is ignored.
            try {
                HelpDialog.this.startActivity(intent);
            } catch (Exception e) {
            }
        }
    };


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.register(this);
        setContentView(R.layout.help_dialog);
        Button button;

        // Each findViewById below assumes help_dialog contains that id; a missing view makes the
        // following call throw.
        button = (Button) findViewById(R.id.HelpOKButton);
        button.setOnClickListener(mOKListener);

        {
            TextView textHistory = (TextView) findViewById(R.id.HelpHistoryAnswer);
            // Prefs.mHistory is a static field read directly, so it must be non-null before this
            // activity opens.
            textHistory.setText(Prefs.mHistory.getHistoryText());
        }
        {
            TextView textAnswer = (TextView) findViewById(R.id.MediaWatchdogAnswer);
            textAnswer.setText(Prefs.getMediaWatchdogStatus(this));
        }

        // Media scramble help and log sending only apply above SDK 8
        {
            // Build.VERSION.SDK is a string, so it is parsed. For example, "8" hides the scramble
            // question, the answer and the send-log button, while "9" keeps them and wires the
            // button.
            int version = Integer.parseInt(Build.VERSION.SDK);
            if (version <= 8) {
                TextView textQuestion = (TextView) findViewById(R.id.MediaScrambleQuestion);
                textQuestion.setVisibility(View.GONE);
                TextView textAnswer = (TextView) findViewById(R.id.MediaScrambleAnswer);
                textAnswer.setVisibility(View.GONE);
                Button sendLogButton = (Button) findViewById(R.id.SendMediaWatchdogLogButton);
                sendLogButton.setVisibility(View.GONE);
            } else {
                Button sendLogButton = (Button) findViewById(R.id.SendMediaWatchdogLogButton);
                sendLogButton.setOnClickListener(mSendMediaWatchdogLogButtonListener);
            }
        }

        // Review and support entries are only shown for vendor 0
        if (Utils.mVendor != 0) {
            {
                // For any nonzero vendor, both the review pair and the support pair are hidden,
                // along with the market button.
                TextView textQuestion = (TextView) findViewById(R.id.HelpReviewQuestion);
                textQuestion.setVisibility(View.GONE);
                TextView textAnswer = (TextView) findViewById(R.id.HelpReviewAnswer);
                textAnswer.setVisibility(View.GONE);
            }
            {
                TextView textQuestion = (TextView) findViewById(R.id.HelpSupportQuestion);
                textQuestion.setVisibility(View.GONE);
                TextView textAnswer = (TextView) findViewById(R.id.HelpSupportAnswer);
                textAnswer.setVisibility(View.GONE);
                TextView ringoInMarketButton = (TextView) findViewById(R.id.RingoInMarketButton);
                ringoInMarketButton.setVisibility(View.GONE);
            }

        }
        // set up text for go sms and handcent

        {
            // Each explanation is shown only when Utils reports the matching SMS app. It is set
            // explicitly to VISIBLE or GONE, so the layout default does not matter.
            View gosms = findViewById(R.id.GoSmsExplanationText);
            gosms.setVisibility(Utils.hasGoSms(this) ? View.VISIBLE : View.GONE);
            View handcent = findViewById(R.id.HandcentExplanationText);
            handcent.setVisibility(Utils.hasHandcent(this) ? View.VISIBLE : View.GONE);
        }
        TextView whatsNew = (TextView) findViewById(R.id.whats_new_text);
         whatsNew.setOnClickListener(mWhatsNewTextListener);

        // The listener is set even when the vendor check above hid this view; a view that is GONE
        // cannot be tapped.
        Button ringoInMarketButton = (Button) findViewById(R.id.RingoInMarketButton);
        ringoInMarketButton.setOnClickListener(mRingoLinkListener);

    }

}
