/*
 * Runs a popup for incoming SMS or MMS intents carrying the SHOW_NOTIFICATION action. onCreate
 * wires the views and speech, then calls setupFromIntent. Later intents arrive through
 * onNewIntent, which merges them into a same-sender view or a "Multiple People" view. The buttons
 * and a touch on the message body cancel the notification tone and call exitKeyguard. The
 * overridden doButtonAction then opens messaging or finishes, depending on mWantToLaunchMessaging.
 * Speech either announces only the sender or reads the whole message, chosen by preferences.
 * onStop releases the speech engine and onRestart fetches it again.
 */
package com.zallalix.ringopro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nullwire.trace.ExceptionHandler;

import java.util.Date;
import java.util.List;

/*
 * ShowNotification is a popup window that comes up when an SMS arrives.
 */

public class ShowNotification extends KeyguardActivity implements View.OnTouchListener, Utils.SpeechFinishedListener {
    TextView mSenderText;
    TextView mTimeText;
    TextView mBodyText;
    ImageView mPhoto;
    View mView;
    /**
     * Address of the message on screen, compared with the next intent's sender to decide whether
     * to merge.
     */
    String mSender = null;
    String mBody = null;
    /**
     * Arrival time in milliseconds from the intent; saved together with mBody so that a recreated
     * popup can recognise the same message.
     */
    long mMessageArrivalDate = 0;
    String mMessageType = null;
    String mDelayText = null;
    /**
     * Becomes true once a message from a different sender arrives. After that, same-sender merging
     * stops and launching messaging skips the top-thread attempt.
     */
    Boolean mMultipleSenders = false;
    /**
     * Stays -1 when no contact was found, and showSenderPhoto then hides the photo.
     */
    long mPersonId = -1 ;
    String mPersonName = null;
    TTSWrapper mTTS;
    /**
     * Decides whether the speak button starts speech or stops it.
     */
    boolean mSpeechInProgress = false;
    Button mSpeakButton;
    FriendFinder mFriendFinder;
    /**
     * Sent with the cancel request to say which notification to stop; when the intent lacks it,
     * the R.string.app_name resource id is used.
     */
    int mNotificationId;

    /**
     * Makes the instance launchMessaging run only once per popup.
     */
    private boolean mLaunchedMessaging = false;
    /**
     * Set by the button and touch handlers before exitKeyguard, and read by doButtonAction.
     */
    private boolean mWantToLaunchMessaging = false;
    
    final static String TAG = "com.zallalix.ringopro.ShowNotification";
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ExceptionHandler.register(this,false);
        EPLog.i("ShowNotification", "onCreate");
        this.setContentView(R.layout.show_notification_controls);

        mView = findViewById(R.id.show_notification_scroll_view);
        mSenderText = (TextView) findViewById(R.id.show_notification_sender);
        mTimeText = (TextView) findViewById(R.id.show_notification_time);
        mBodyText = (TextView) findViewById(R.id.show_notification_body);
        mPhoto = (ImageView) findViewById(R.id.show_notification_photo);

        mView.setOnTouchListener(this);

        Button closeButton = (Button) this.findViewById(R.id.close_box_button);
        closeButton.setOnClickListener(mCloseListener);

        Button viewButton = (Button) this.findViewById(R.id.view_msg_button);
        viewButton.setOnClickListener(mViewMsgListener);

        mSpeakButton = (Button) this.findViewById(R.id.speak_msg_button);
        mSpeakButton.setOnClickListener(mSpeakMsgListener);

        mTTS = TTSWrapper.getInstance(this);
        
        Boolean hideBody = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("hideBody",false);

        // The speak button is hidden when the body is hidden, so the body cannot be revealed
        // through speech either.
        if (mTTS.hasTTS() == false || hideBody) {
            mSpeakButton.setVisibility(Button.GONE);
        }

        String oldBody = null;
        long oldDate = 0;
        // A saved body means the activity is being recreated. Its date is read only in that case,
        // so both reach setupFromIntent to suppress a repeat announcement.
        if (savedInstanceState != null) {
      
            if (savedInstanceState.containsKey("mBody")) {
                oldBody = savedInstanceState.getString("mBody");
                oldDate = savedInstanceState.getLong("mMessageArrivalDate", 0);
            }
        }

        // isItNew is true here, so an ignored sender finishes the popup and a valid one gets the
        // single-message layout.
        setupFromIntent(getIntent(), true, oldBody, oldDate);

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored so that after recreation the same body and date are recognised as a redisplay and
        // not spoken again.
        outState.putString("mBody", mBody);
        outState.putLong("mMessageArrivalDate", mMessageArrivalDate);
    }


    private void stopSpeaking() {
        if (mTTS != null) {
            mTTS.stop();
        }
    }


    /**
     * Relabels the button and cancels the tone so it does not play over the speech. The sender
     * prefix is left out only when announceTexts is on and readTexts is off, the mode in which
     * setupFromIntent speaks just the sender. For example, announceTexts false gives a prefix,
     * announceTexts and readTexts both true give a prefix, and announceTexts true with readTexts
     * false gives none.
     */
    private void startSpeakingMessage() {
        mSpeechInProgress = true;
        mSpeakButton.setText("Stop");
        stopTone();
        if (mTTS != null) {
            EPLog.i("ShowNotification", "mSpeakMsgListener - speaking");
            String utterance = "";
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (prefs.getBoolean("announceTexts", false) == false || prefs.getBoolean("readTexts",false) == true) {
                utterance += senderUtterance() + ". ";
            }
            utterance += mBody;
            mTTS.speak(utterance, this, false, true,
                    ((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING),
                    ((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING),
                    ((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_SYSTEM));
            EPLog.i("ShowNotification", "mSpeakMsgListener - spoke");
            
        }        
    }

    private void speakSender() {
        if (mTTS != null) {
            EPLog.i("ShowNotification", "sender - speaking");
            mTTS.speak(senderUtterance(), this, false, true,
                    ((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING),
                    ((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING),
                    ((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_SYSTEM));
            EPLog.i("ShowNotification", "sender - spoke");
            
        }        
    }


    /**
     * Builds the announcement, for example "Message from <name>. 5 minutes ago", from the
     * announceTextsText preference, the contact name and, when set, the nag delay text.
     */
    String senderUtterance() {
        String text = PreferenceManager.getDefaultSharedPreferences(this).getString("announceTextsText", "Message from");
        text += " " + mPersonName;
        if (mDelayText != null) {
            text += ". ";
            text += mDelayText;           
        }
        return text;
    }


    /**
     * The label change is posted to the button's view queue so it runs on the UI thread whichever
     * thread delivers this callback.
     */
    public void onSpeechFinished() {
        EPLog.i("ShowNotification", "onSpeechFinished");
        mSpeechInProgress = false;
        mTTS.cleanup();
        mSpeakButton.post(new Runnable() {
            public void run() {
                mSpeakButton.setText("Speak");

            }
        });

    }


    /**
     * Clears the launch flag so that doButtonAction only finishes the popup.
     */
    View.OnClickListener mCloseListener = new View.OnClickListener() {
        public void onClick(View v) {
            mWantToLaunchMessaging = false;
            stopTone();
            exitKeyguard(mWantToLaunchMessaging);
        }
    };

    /**
     * Sets the launch flag so that doButtonAction opens the messaging app.
     */
    View.OnClickListener mViewMsgListener = new View.OnClickListener() {
        public void onClick(View v) {
            mWantToLaunchMessaging = true;
            stopTone();
            exitKeyguard(mWantToLaunchMessaging);
        }
    };

    /**
     * Toggles speech: stops it if it is running, otherwise speaks the whole message.
     */
    View.OnClickListener mSpeakMsgListener = new View.OnClickListener() {
        public void onClick(View v) {
            EPLog.i("ShowNotification", "mSpeakMsgListener - stopping tone");
            if (mSpeechInProgress) {
                stopSpeaking();
            }
            else {
                startSpeakingMessage();
            }
        }
    };


    /**
     * Picks between opening messaging and finishing, from the flag set by the handler that called
     * exitKeyguard.
     */
    @Override
    protected void doButtonAction() {
        if (mWantToLaunchMessaging) {
            launchMessaging();
        }
        else {
            finish();
        }

    }
    
    /**
     * Does nothing unless the intent carries the SHOW_NOTIFICATION action. It loads preferences
     * and extras into fields and resolves the sender to a contact. For an ignored contact, a new
     * popup finishes; a follow-up restores the fields from the intent still on screen, leaving the
     * display unchanged. Otherwise it adopts the intent, picks the layout and then decides on
     * speech. Fields such as mMessageType and mBody are overwritten before the ignore check, which
     * is why the ignore branch has to restore them.
     */
    private void setupFromIntent(Intent intent, Boolean isItNew, String oldBody, long oldDate) {

        if (intent != null && intent.getAction() != null && intent.getAction().equals("com.zallalix.ringopro.SHOW_NOTIFICATION")) {

            cleanUpKeyguard();
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Boolean powerup = prefs.getBoolean("powerup", false);
            Boolean hideBody = prefs.getBoolean("hideBody",false);
            String nagtimeS = prefs.getString("nagtime", "0");
            long nagTime = Integer.valueOf(nagtimeS);
            mMessageType = intent.getStringExtra("messageType");
            boolean isNag = intent.getBooleanExtra("isNag", false);
            mMessageArrivalDate = intent.getLongExtra("messageArrivalDate", 0L);
            mNotificationId = intent.getIntExtra("notificationId", R.string.app_name);


            // Kept apart from mSender because the ignore branch may reset mSender to the previous
            // sender, while the announcement check below needs this intent's sender.
            String thisSender = intent.getStringExtra("sender");
            mBody = intent.getStringExtra("body");
            // Captured before it is overwritten so that a follow-up message can be compared with
            // the previous sender.
            String oldSender = mSender;
            mSender = intent.getStringExtra("sender");
            
            mFriendFinder = new FriendFinder(true, this, mSender, false);

            // priority 1 means the contact is to be ignored
            if (mFriendFinder.getContactPriority() == FriendSettingsProvider.FriendSettings.CONTACT_PRIORITY_IGNORE) {
                EPLog.i(TAG, "got CONTACT_PRIORITY_IGNORE, ignoring");
                if (isItNew) {
                    finish();
                }
                else {
                    // the popup goes on showing the message it showed, so that message's details stay
                    Intent shown = getIntent();
                    mMessageType = shown.getStringExtra("messageType");
                    mMessageArrivalDate = shown.getLongExtra("messageArrivalDate", 0L);
                    mNotificationId = shown.getIntExtra("notificationId", R.string.app_name);
                    mBody = shown.getStringExtra("body");
                    mSender = oldSender;
                }
            }
            else {

                // Makes this intent the one getIntent returns, which is what the ignore branch of
                // a later call restores from.
                setIntent(intent);

                mPersonId = mFriendFinder.getPersonId();
                mPersonName = mFriendFinder.getPersonName();

                if (powerup) {
                    EPLog.i("ShowNotification", "setupFromIntent - powering up");
                    UnlockKeyguard();
                }
                else {
                    EPLog.i("ShowNotification", "setupFromIntent - not powering up");
                }

                if (mMessageType != null && mMessageType.equals("mms")) {
                    
                    this.setTitle("Ringo: New MMS Message");
                }
                else {
                    
                    this.setTitle("Ringo: New SMS Message");
                }

                if (isNag) {
                    mTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    mTimeText.setVisibility(View.GONE);
                }
                // Cleared on each message, so only nag reminders add the delay to the
                // announcement.
                mDelayText = null;

                // A new popup always shows the single message. A follow-up takes one of three
                // paths: a nag refreshes the delay, the same sender merges, and anything else
                // switches to the generic multiple-people view.
                if (isItNew) {
                    EPLog.i("ShowNotification", "setupFromIntent - it's new");
                    setContentForSingleMessage(intent, hideBody);
                    mMultipleSenders = false;
                    if (isNag == true) {
                        mDelayText = getDelayText(mMessageArrivalDate);
                        mTimeText.setText(mDelayText);
                    }
                }
                else {
                    if (isNag == true) {
                        mDelayText = getDelayText(mMessageArrivalDate);
                        mTimeText.setText(mDelayText);
                    }
                    else if (mMultipleSenders == false && oldSender != null && oldSender.compareTo(mSender) == 0) {
                        EPLog.i("ShowNotification", "setupFromIntent - it's from same sender");
                        setContentForMultipleMessagesFromSameGuy(intent, hideBody);
                    }
                    else {
                        EPLog.i("ShowNotification", "setupFromIntent - it's from a different sender");
                        mSenderText.setText("Multiple People");
                        mBodyText.setText("You have new messages.");
                        mPhoto.setVisibility(View.GONE);
                        mMultipleSenders = true;
                    }
                }


                // With a saved body and date equal to the incoming ones, this is the same message
                // shown again after recreation, so nothing is spoken. onNewIntent passes a null
                // body, so its messages never take this branch.
                if (oldBody != null && mBody != null && oldDate != 0 && 
                        oldBody.equals(mBody) && mMessageArrivalDate == oldDate) {
                    
                    EPLog.i("ShowNotification", "setupFromIntent - is a redisplay, not announcing");
                }
                else if (prefs.getBoolean("announceTexts", false) && prefs.getBoolean("readTexts",false) == false
                        && Prefs.isQuietHours(this, RingtoneManager.TYPE_NOTIFICATION) == false
                        && thisSender != null && thisSender.length() > 0) {
                    // Announce-only mode runs outside quiet hours and only with a non-empty
                    // sender; it speaks the sender and any delay text.
                    speakSender(); 
                }
                else if ( prefs.getBoolean("readTexts", false) == true && Prefs.isQuietHours(this, RingtoneManager.TYPE_NOTIFICATION) == false) {
                    // Read-aloud mode speaks the sender and body, but stays silent when the body
                    // is hidden.
                    if (hideBody == false) {
                        startSpeakingMessage();
                    }
                }
                EPLog.i("ShowNotification", "setupFromIntent - complete");
            }
        }
    }


    /**
     * Integer division truncates at each unit step. For example, 150000 ms gives 150 s, then 2,
     * which becomes "2 minutes ago"; 119 s gives "1 minute ago"; 90 minutes gives "1 hour ago". A
     * zero or negative delay leaves t at 0 with empty units.
     */
    private String getDelayText(long messageArrivalDate) {

        Date now = new Date();
        long delayMillis = now.getTime() - messageArrivalDate;
        String units = "";
        long t = 0;
        if (delayMillis > 0) {
            t = delayMillis / 1000;
            if (t < 60) {
                units = "second";
            }
            else {
                t = t / 60;
                if (t < 60) {
                    units = "minute";
                }
                else {
                    t = t / 60;
                    if (t < 24) {
                        units = "hour";
                    }
                    else {
                        t = t / 24;
                        units  = "day";
                    }
                }
            }
        }
        String plural = "";
        if (t > 1) {
            plural = "s";
        }
        return String.valueOf(t) + " " + units + plural + " ago";
    }

    /**
     * A hidden body shows as empty text; the photo and contact name are still shown.
     */
    private void setContentForSingleMessage(Intent intent, Boolean hideBody) {

        if (hideBody) {
            mBodyText.setText("");
        }
        else {
            mBodyText.setText(mBody);
        }

        showSenderPhoto();

        mSenderText.setText(mPersonName);
    }

    /**
     * With the body hidden, only "Multiple messages" shows; otherwise the latest body follows that
     * label.
     */
    private void setContentForMultipleMessagesFromSameGuy(Intent intent, Boolean hideBody) {

        if (hideBody) {
            mBodyText.setText("Multiple messages");
        }
        else {
            mBodyText.setText("Multiple messages, most recent:\n\n" + mBody);
        }

        showSenderPhoto();

        mSenderText.setText(mPersonName);
    }

    /**
     * The photo is hidden both when there is no contact and when the contact has no photo bitmap.
     */
    private void showSenderPhoto() {
        if (mPersonId == -1) {
            mPhoto.setVisibility(View.GONE);
        }
        else {
            Bitmap bitmap = Utils.getContactPhoto(this, mPersonId, 0);
            if (bitmap != null) {
                mPhoto.setImageBitmap(bitmap);
                mPhoto.setVisibility(View.VISIBLE);
            }
            else {
                mPhoto.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Intents arriving while the popup exists come here. isItNew is false so they merge, and a
     * null old body means they are always eligible for announcement.
     */
    @Override

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        EPLog.i("ShowNotification", "onNewIntent");
        setupFromIntent(intent, false, null, 0L);
    }

    /**
     * Returns true only when more than one activity can view the given URI, so a single handler
     * returns false.
     */
    public boolean isIntentChoiceAvailable(Context context, String dataStr) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dataStr));
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 1);

    }
    
    /**
     * Tries, in order, the inbox's top thread, ACTION_MAIN for the mms-sms type, the conversations
     * view, and on API 19 and later the default SMS app's launch intent. The top thread is tried
     * only for a single sender and only when its URI is known. An attempt counts as started when
     * startActivity does not throw, and later attempts then run only if none has started. newTask
     * adds FLAG_ACTIVITY_NEW_TASK, which Android requires when the context is not an activity.
     * Returns whether any attempt started.
     */
    public static boolean launchMessaging(Context context, boolean multipleSenders, String messageType, boolean newTask) {
        
        String threadUri = Utils.getInboxTopThreadUri(context, messageType);
        
        boolean started = false;

        if (multipleSenders == false && threadUri != null) {
            
            try {
                EPLog.i("ShowNotification", "launchMessaging trying top thread URI" + threadUri);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(threadUri));
                if ( newTask ) intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                context.startActivity(intent);
                started = true;
            } catch( Exception e ) { EPLog.e("ShowNotification", "Exception launching messaging", e); }            
     }        
        
        if (!started) try {
            EPLog.i("ShowNotification", "launchMessaging trying ACTION_MAIN vnd.android-dir/mms-sms");
            Intent intent = new Intent( Intent.ACTION_MAIN );
            intent.setType( "vnd.android-dir/mms-sms" );
            if ( newTask ) intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity( intent );
            started = true;
        } catch( Exception e ) { EPLog.e("ShowNotification", "Exception launching messaging", e); }

        if (!started) try {
            EPLog.i("ShowNotification", "launchMessaging trying ACTION_VIEW vnd.android-dir/mms-sms/conversations");
            Intent intent = new Intent( Intent.ACTION_VIEW );
            intent.setType("vnd.android-dir/mms-sms/conversations");
           if ( newTask ) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity( intent );
            started = true;
        } catch( Exception e ) { EPLog.e("ShowNotification", "Exception launching messaging", e); }
        
        // Telephony.Sms.getDefaultSmsPackage exists only from API 19, so older devices skip this
        // last attempt.
        if (started == false && Build.VERSION.SDK_INT >= 19) {
            try {
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
                if (defaultSmsPackageName != null) {
                    EPLog.i("ShowNotification", "launchMessaging trying default package");
                    PackageManager pm = context.getPackageManager();
                    Intent appStartIntent = pm.getLaunchIntentForPackage(defaultSmsPackageName);
                    if (null != appStartIntent) {
                        if ( newTask ) appStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity( appStartIntent );
                        started = true;        
                    }
                }
                else {
                    EPLog.i("ShowNotification", "launchMessaging - no default package");
                }
            } 
            catch( Exception e ) { EPLog.e("ShowNotification", "Exception launching default SMS package", e); }

        }
        
        if (!started) {
            EPLog.i("ShowNotification", "That didn't work");
        }
        
        return started;

    }

    /**
     * Runs at most once, and only when a message type is known; without one it neither launches
     * nor finishes.
     */
    @SuppressLint("NewApi")
    private void launchMessaging() {

        if (mLaunchedMessaging == false && mMessageType != null) {

            // newTask is false because the context is this activity.
            launchMessaging(this, mMultipleSenders.booleanValue(), mMessageType, false);
            mLaunchedMessaging = true;
            stopTone();
            finish();
        }
    }

    /**
     * A touch on the message area acts like the view button, and returning true consumes the
     * event.
     */
    public boolean onTouch(View v, MotionEvent event) {
        mWantToLaunchMessaging = true;
        stopTone();
        exitKeyguard(mWantToLaunchMessaging);
        return true;
    }

    /**
     * Sends CANCEL_SMS_NOTIFICATION with the current notification id to the service that handles
     * that action.
     */
    private void stopTone() {

        EPLog.i(TAG, "stopTone - cancelling notificaiton id " + mNotificationId);

        Intent intent = new Intent("com.zallalix.ringopro.CANCEL_SMS_NOTIFICATION");
        intent.putExtra("notificationId", mNotificationId);
        startService(intent);
    }
    
    /**
     * Leaving the screen cancels the tone and releases speech. mTTS is set to null, so the
     * speaking methods skip the engine until onRestart gets it again.
     */
    @Override
    protected void onStop() {
        
        EPLog.i("ShowNotification", "onStop");
        super.onStop();
        stopTone();

        if (mTTS != null) {
            mTTS.cleanup();
            mTTS = null;
        }   
    }

    /**
     * Unlike onStop, a pause leaves the tone playing.
     */
    @Override
    protected void onPause() {

        EPLog.i("ShowNotification", "onPause - not stopping tone");
        super.onPause();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        EPLog.i("ShowNotification", "onRestart");
        // onStop released the speech engine
        mTTS = TTSWrapper.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EPLog.i("ShowNotification", "onResume");
    }


}
