package com.zallalix.ringopro;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.nullwire.trace.DefaultExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service{
      
      /**
       * One record per shown notification id, holding what its cancellation has to undo.
       */
      private class CurrentNotification
      {
    	  int mNotificationId;
    	  boolean mIsPreview;
    	  String mLatestMessageUri = null;
    	  String mThreadUri = null;
    	  long mNotificationStartTime = 0;
    	  SmsObserver smsObserver;
      }
	  List<CurrentNotification> mCurrentNotifications = new ArrayList<CurrentNotification>();
	  
	  /**
	   * At most one timer per notification id in each map; they are only touched inside
	   * synchronized methods.
	   */
	  Map<Integer, Timer> mKillTimers = new HashMap<Integer, Timer>();
      Map<Integer, Timer> mFlashTimers = new HashMap<Integer, Timer>();

      void removeCurrentNotificationForId(int notificationId) {
    	  EPLog.i(TAG, "removeCurrentNotificationForId " + notificationId); 
    	  List<CurrentNotification> remover = new ArrayList<CurrentNotification>();
    	  synchronized( mCurrentNotifications )
          {
	    	  for (CurrentNotification n : mCurrentNotifications)
	    	  {
	    		  if (n.mNotificationId == notificationId)
	    		  {
	    			  remover.add(n);
	    		  }
	    	  }
          }
		  for (CurrentNotification n : remover)
		  {
			  cancelNotification(n);
		  }
	  }
	  
	  CurrentNotification addCurrentNotificationForId(int notificationId) {
    	  EPLog.i(TAG, "addCurrentNotificationForId " + notificationId);
    	  removeCurrentNotificationForId(notificationId);
	      CurrentNotification currentNotification = new CurrentNotification();
		  currentNotification.mNotificationId = notificationId;
		  synchronized( mCurrentNotifications )
          {
			  mCurrentNotifications.add(currentNotification);
          }
		  return currentNotification;
	  }
	  
	  CurrentNotification currentNotificationForId(int notificationId) {
		  synchronized( mCurrentNotifications )
          {
	    	  for (CurrentNotification n : mCurrentNotifications)
	    	  {
	    		  if (n.mNotificationId == notificationId)
	    		  {
	    			  return n;
	    		  }
	    	  }
          }
	      return null;
	  }
	  
	  static final String TAG = "com.zallalix.ringopro.NotificationService";
	  static final boolean logThisFile = true;
	  
	  /**
	   * A string resource id is used as the notification id; it only needs to be a stable int.
	   */
	  static final int NOTIFICATION_ID = R.string.app_name;
	  /**
	   * Previews share the default id, so a preview and a message sent without "notificationId"
	   * replace each other.
	   */
	  static final int previewNotificationId = NOTIFICATION_ID;
	  
	  private NotificationManager mNM;
	  
	  /**
	   * Captured when the first priority notification starts and restored when the last one ends.
	   */
	  int mSavedRingerMode;
	  int mSavedNotificationVolume;
	  
	  private boolean mMayVibrate;
	  private boolean mShouldVibrate;
	  private boolean mMustVibrate;
	  
	  @Override
	  public void onCreate() {
		  super.onCreate();	
		  mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);	

	      EPLog.i(TAG, "onCreate");
	  }
	  
	  @Override
	  public void onDestroy() {
		// cancelKillTimer also releases any priority volume held for the default id.
		cancelAllNotifications();
	    mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);	    
	    mNM.cancel(NOTIFICATION_ID);
	    this.cancelKillTimer(NOTIFICATION_ID);
	    FlashControl.getInstance().turnOffFlash();
	    EPLog.i(TAG, "onDestroy");
	  }
	
	  @Override
	  public void onConfigurationChanged(Configuration newConfig) {
		  super.onConfigurationChanged(newConfig);
	      EPLog.i(TAG, "onConfigurationChanged");
	  }		

	  @Override
	  public void onLowMemory() {
		  EPLog.i(TAG, "onLowMemory");
		  super.onLowMemory();
	  }

	  void processIntent(Intent intent)
	  {
		  // Bind, rebind and unbind intents also pass through here, so an intent with one of these
		  // actions acts the same whether the service was started or bound.
		  if (intent == null || intent.getAction() == null)
		  {
			  return;
		  }
		  try
		  {
			  EPLog.i(TAG, "processIntent");
			  //see if this is a show notification request
			  if (intent.getAction().compareTo("com.zallalix.ringopro.SHOW_SYSTEM_SMS_STYLE_NOTIFICATION") == 0)
			  {
				  String sender = intent.getStringExtra("sender");
				  boolean isPreview = intent.getBooleanExtra("isPreview", false);
				  String body = intent.getStringExtra("body");
				  String messageType = intent.getStringExtra("messageType");
				  long messageArrivalDate = intent.getLongExtra("messageArrivalDate", 0);
				  
				  int notificationId = intent.getIntExtra("notificationId", NOTIFICATION_ID);
				  
				  boolean isNag = intent.getBooleanExtra("isNag", false);
				  
				  EPLog.i(TAG, "got SHOW_SYSTEM_SMS_STYLE_NOTIFICATION");
				  if (isNag)
				  {
					  EPLog.i(TAG, "it's a nag");
				  }
				  else
				  {
					  EPLog.i(TAG, "not a nag");
				  }
				  FriendFinder f = new FriendFinder(true, this, sender, true);
				  String personName = f.getPersonName();
				  // Ignored contacts stop the request before anything is announced, recorded or
				  // shown.
				  if (f.getContactPriority() == FriendSettingsProvider.FriendSettings.CONTACT_PRIORITY_IGNORE)
				  {
					  EPLog.i(TAG, "got CONTACT_PRIORITY_IGNORE, ignoring");
					  return;
				  }
				  else
				  {
					  if (f.getContactPriority() == FriendSettingsProvider.FriendSettings.CONTACT_PRIORITY_PRIORITY)
					  {
						  EPLog.i(TAG, "got CONTACT_PRIORITY_PRIORITY");
						  // the earlier notification of this id ends first, so its end doesn't undo the volume raised for this one
						  removeCurrentNotificationForId(notificationId);
						  this.addPriority(notificationId);
					  }
				  }
				  
				  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
				  // The sender is announced only when announcements are on, no call is up, it is
				  // not quiet hours, this is not a preview and SMSPopup is off.
				  if (prefs.getBoolean("announceTexts", false))
				  {
					  if (!Utils.callIsUp(this))
					  {
						  if (Prefs.isQuietHours(this, RingtoneManager.TYPE_NOTIFICATION) == false)
						  {
	                  		  if (isPreview == false)
	                  		  {
	                  			  if (prefs.getBoolean("SMSPopup", false) == false)
	                  			  {
		                  			  this.announceSender(f.mPersonName, f.mContactPriority);
	                  			  }
	                  		  }
						  }
					  }
				  }
				  		
				  Uri toneUri = f.getSmsToneUri();
				  int ledColour = f.getLedColour();
				  int vibeMode = f.getVibeMode();
				  
				  // Any earlier record for this id is cancelled first (timers, observer, nag), so
				  // the list holds at most one record per id.
				  CurrentNotification currentNotification = addCurrentNotificationForId(notificationId);
				  currentNotification.mIsPreview = isPreview;
				  
				  // This field is shared across requests and read later by startKillTimer, so it
				  // must be reset for every show request. Only a restricted preview sets it, which
				  // limits play time to 10000 ms.
				  mUseRestrictedPreviewTime = false;
	              if (isPreview)
	              {
	            	  String previewType = intent.getStringExtra("restrictedPreviewType");
	            	  if (previewType == null)
	            	  {
	            		  EPLog.i(TAG, "it'sa regular (unrestricted) preview");
	            	  }
	            	  else
	            	  {
	            		  //restricted preview: only the chosen aspect (led, vibration or tone) is played
	            		  EPLog.i(TAG, "it's a preview");
	            		  mUseRestrictedPreviewTime = true;
	            		  if (previewType.equals("led"))
	            		  {
	            			  toneUri = null;
	            			  // Vibe mode 1 selects the {0} pattern in vibePatternForMode.
	            			  vibeMode = 1;
	            		  }
	            		  else if (previewType.equals("vibeMode"))
	            		  {
	            			  toneUri = null;
	            			  ledColour = 1;
	            		  }
	            		  else if (previewType.equals("tone"))
	            		  {
	            			  vibeMode = 1;
	            			  ledColour = 1;
	            		  }
	            	  }
	              }
				  // Previews get no SMS observer and no nag. cancelNotification likewise skips
				  // both for preview records.
				  if (!isPreview)
				  {
					  if (messageType != null)
					  {
						  new registerSmsObserverTask(this, messageType, currentNotification).execute();
						  startNagTimer(notificationId, sender, body, messageType, messageArrivalDate);
					  }
					  else
					  {
						  EPLog.i(TAG, "it's not a preview but it has no message type");
					  }
				  }
				  showNotification(notificationId, isPreview, f.getContactPriority(), personName, body, messageType, toneUri, ledColour, vibeMode);
			  }
			  else if (intent.getAction().compareTo("com.zallalix.ringopro.LAUNCH_MESSAGING") == 0)
			  {
				  EPLog.i(TAG, "got LAUNCH_MESSAGING");
				  
				  String sender = intent.getStringExtra("sender");
				  String messageType = intent.getStringExtra("messageType");
				  
				  int notificationId = intent.getIntExtra("notificationId", NOTIFICATION_ID);
				  
				  // The notification is cancelled before messaging is launched, which also stops
				  // its nag and observer.
				  cancelNotification(notificationId, false);
				  
				  launchMessaging(sender, messageType);
			  }
			  else if (intent.getAction().compareTo("com.zallalix.ringopro.CANCEL_SMS_NOTIFICATION") == 0)
			  {
				  EPLog.i(TAG, "got CANCEL_SMS_NOTIFICATION");

				  boolean thisCancelIsforPreview = intent.getBooleanExtra("isPreview", false);
				  int notificationId = intent.getIntExtra("notificationId", NOTIFICATION_ID);
				  
				  cancelNotification(notificationId, thisCancelIsforPreview); 
			  }
		  } 
		  catch (Throwable e)
		  {
			  // Any failure is recorded and swallowed, so one bad intent or pref value cannot
			  // crash the service. The rest of that request is skipped.
			  DefaultExceptionHandler.recordException(e);
		  }	  
	  }

	  
	  @Override
	  public void onStart(Intent intent, int startId) {
		  super.onStart(intent, startId);
		  processIntent(intent);
		  EPLog.i(TAG, "onStart");
	  }

	  @Override
	  public IBinder onBind(Intent intent) {
		  EPLog.i(TAG, "onBind");
		  processIntent(intent);
		  return mBinder;
	  }	  
	  	  
	  @Override
	  public void onRebind(Intent intent) {
		  EPLog.i(TAG, "onRebind");
		  processIntent(intent);
		  super.onRebind(intent);
	  }	  
	  
	  @Override
	  public boolean onUnbind(Intent intent) {
		  EPLog.i(TAG, "onUnbind");
		  processIntent(intent);
		  return super.onUnbind(intent);
	  }

	  public class registerSmsObserverTask  extends AsyncTask<Void, Void, Integer>
	  {
			NotificationService mContext;
			String mMessageType;
			CurrentNotification mCurrentNotification;
			
			public registerSmsObserverTask(NotificationService context, String messageType, CurrentNotification currentNotification )
			{
				mContext = context;
				mMessageType = messageType;
				mCurrentNotification = currentNotification;
			}
			
			@Override
			protected void onPreExecute() 
			{
			}
			
			/**
			 * The inbox queries run off the main thread. Any observer from an earlier run on this
			 * record is dropped first, so only one is ever registered per record.
			 */
			protected Integer doInBackground(Void... params) 
			{	
				mContext.unregisterSmsObserver(mCurrentNotification);
				mCurrentNotification.mLatestMessageUri = Utils.getInboxTopMessageUri(mContext, mMessageType);
				mCurrentNotification.mThreadUri = Utils.getInboxTopThreadUri(mContext, mMessageType);
				return 1;
			}     
			
			/**
			 * Runs on the main thread, so the Handler created in registerSmsObserver binds to the
			 * main looper and onChange is delivered there.
			 */
			protected void onPostExecute(Integer result) 
			{
				if (mMessageType != null)
				{
					mContext.registerSmsObserver(mMessageType, mCurrentNotification);
				}
			}
	  }
	  
	  public class SmsObserver extends ContentObserver {
		  CurrentNotification mCurrentNotification;
		  
		  public SmsObserver(Handler handler, CurrentNotification currentNotification)
		  {
		    super(handler);
		    mCurrentNotification = currentNotification;
		  }

		  @Override
		  public void onChange(boolean selfChange)
		  {
		    handleSmsChangeNotification( mCurrentNotification );
		    super.onChange(selfChange);
		  }
	  }
	  
	  private void registerSmsObserver(String messageType, CurrentNotification currentNotification)
	  {
		  currentNotification.mNotificationStartTime = System.currentTimeMillis();
		  
		  // Without both URIs no observer is registered. The notification then ends only by the
		  // kill timer, its delete intent or an explicit cancel.
		  if ((currentNotification.mLatestMessageUri == null) || 
			  (currentNotification.mThreadUri == null))
		  {
			  currentNotification.smsObserver = null;
			  EPLog.i(TAG, "no message URI - didn't register sms observer");
			  return;
		  }
		  
		  currentNotification.smsObserver = new SmsObserver(new Handler(), currentNotification);
		  getContentResolver().registerContentObserver(Uri.parse(currentNotification.mThreadUri), true, currentNotification.smsObserver);	

		  EPLog.i(TAG, "registering sms observer on :" + currentNotification.mThreadUri);
	  }
	  
	  private void unregisterSmsObserver(CurrentNotification currentNotification)
	  {
		  if (currentNotification.smsObserver != null)
		  {
			  EPLog.i(TAG, "unregistering sms observer");
			  try
			  {
				  ContentResolver contentResolver = getContentResolver();
				  contentResolver.unregisterContentObserver(currentNotification.smsObserver);
			  }
			  catch (Exception ex)
			  {
			  }
			  currentNotification.smsObserver = null;
		  }		  
	  }	  
	  
	  private void handleSmsChangeNotification( CurrentNotification currentNotification )
	  {	  
	      // mNotificationStartTime is set when the observer is registered. Changes within 2000 ms
	      // of that are ignored and the read state is not checked.
	      long elapsed = System.currentTimeMillis() - currentNotification.mNotificationStartTime;
		  if (elapsed < 2000)	//2s
		  {
			  return;
		  }
		  
		  if( currentNotification.mLatestMessageUri != null )
		  {
			  if( Utils.getInboxMessageIsRead( this,
					  currentNotification.mLatestMessageUri ))
			  {
				  EPLog.i(TAG, "handleSmsChangeNotification - message is read - calling cancelNotification");
				  cancelNotification(currentNotification);
			  }
			  else
			  {
				  EPLog.i(TAG, "handleSmsChangeNotification - message is not read");
			  }
		  }
		  else
		  {
			  EPLog.i(TAG, "handleSmsChangeNotification - no URI");
		  }
	  }
	  
	  private void cancelNotification(int notificationId, boolean thisCancelIsforPreview) {  
		  
		  EPLog.i(TAG, "cancelNotification for id " + notificationId);
		  
		  EPLog.i(TAG, "cancelNotification(int, boolean) - cancelling nag for " + notificationId);
		  cancelNag(notificationId);
		  
		  // i is not advanced on a match, because cancelNotification(n) removes n from the list
		  // and the next entry slides into index i.
		  for (int i = 0;  i < mCurrentNotifications.size(); )
		  {
			  CurrentNotification n = mCurrentNotifications.get(i);
	    	  EPLog.i(TAG, "  id " + n.mNotificationId);
	    	  if (n.mNotificationId == notificationId)
	    	  {
	    		  cancelNotification(n);
	    	  }
	    	  else
	    	  {
	    		  ++i;
	    	  }
		  }
	  }
	  
	  private void cancelNotification(CurrentNotification currentNotification) {	  
	    EPLog.i(TAG, "cancelNotification()");
	            
	    mNM = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);	    
	    mNM.cancel(currentNotification.mNotificationId);
	    this.cancelKillTimer(currentNotification.mNotificationId);
	    this.cancelFlashTimer(currentNotification.mNotificationId);
	    if (currentNotification.mIsPreview == false)
	    {
	    	this.unregisterSmsObserver(currentNotification);
	    	EPLog.i(TAG, "cancelNotification(CurrentNotification)  - cancelling nag for " + currentNotification.mNotificationId);
	    	cancelNag(currentNotification.mNotificationId);
	    }
	    mCurrentNotifications.remove(currentNotification);	}
	  private void cancelAllNotifications() {
		    EPLog.i(TAG, "cancelAllNotifications()");
		    // Each pass relies on cancelNotification removing entry 0. The null check ends the
		    // loop, since a null entry could not be cancelled or removed and would loop forever.
		    while (mCurrentNotifications.size() > 0)
		    {
		    	CurrentNotification n = mCurrentNotifications.get(0);
		    	if (n != null)
		    	{
		    		cancelNotification(n);
		    	}
		    	else
		    	{
		    		break;
		    	}
		    }
		    mNM = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);	    
		    mNM.cancelAll();
		  }

	  private void launchMessaging(String sender, String messageType)
	  {
	      ShowNotification.launchMessaging(this, false, messageType, true);
	  }
	  
	  private void startNagTimer(int notificationId, String sender, String body, String messageType, long messageArrivalDate)
	  {
		  EPLog.i(TAG, "startNagTimer - cancelling previous nag");
		  cancelNag(notificationId);
		  
		  //schedule a one-shot nag broadcast after the configured number of minutes
		  
	      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());	      
	      // "nagtime" is in minutes and "0" disables the nag. Example: "5" gives 5 * 60 * 1000 =
	      // 300000 ms. A non-numeric value throws and is caught in processIntent.
	      String nagtimeS = prefs.getString("nagtime", "0");
	      long durationMins = Integer.valueOf(nagtimeS);
	      if (durationMins == 0)
	      {
	    	  EPLog.i(TAG, "startNagTimer - no duration, not starting");
	    	  return;
	      }

	      AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	      long durationMillis = durationMins * 60 * 1000;

	      Intent notifyIntent = new Intent("com.zallalix.ringopro.SHOW_NAG_NOTIFICATION");
	      notifyIntent.putExtra("sender", sender);
	      notifyIntent.putExtra("body", body);
	      notifyIntent.putExtra("messageType", messageType);
	      notifyIntent.putExtra("messageArrivalDate", messageArrivalDate);
	      notifyIntent.putExtra("notificationId", notificationId);
	      PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notificationId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	     
	      EPLog.i(TAG, "startNagTimer - scheduling for " + durationMillis + " mS time");
	      // Elapsed realtime is unaffected by wall-clock changes, and the WAKEUP type fires even
	      // while the device sleeps.
	      am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + durationMillis, pendingIntent);
	  }
	  private void cancelNag(int notificationId)
	  {
		  EPLog.i(TAG, "cancelNag - cancelling " + notificationId );
		  
		  Intent notifyIntent = new Intent("com.zallalix.ringopro.SHOW_NAG_NOTIFICATION");
		  // Matches the PendingIntent from startNagTimer because the action and request code (the
		  // notification id) are the same. Extras take no part in PendingIntent matching.
		  PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notificationId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
          if (pendingIntent != null)
          {
        	  AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);    
        	  am.cancel(pendingIntent);
          }
	  }
	  
	  /**
	   * A call in progress overrides the ringer mode. Vibrate mode forces vibration, silent mode
	   * forbids it, and normal mode follows the "textvibrate" pref.
	   */
	  public void updateVibrateFlags(Context context) {
		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		  AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		  int ringerMode = am.getRingerMode();
		  if (Utils.callIsUp(this))
		  {
			  //never vibrate if the user is on the phone
			  mMayVibrate = false;
			  mShouldVibrate = false;
			  mMustVibrate = false;
		  }
		  else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE )
		  {
			  //always vibrate in ringer mode is set to vibrate
			  mMayVibrate = true;
			  mShouldVibrate = true;
			  mMustVibrate = true;
		  }
		  else if (ringerMode == AudioManager.RINGER_MODE_SILENT)
		  {
			  //never vibrate if the ringer mode is set to silent
			  mMayVibrate = false;
			  mShouldVibrate = false;
			  mMustVibrate = false;
		  }
		  else
		  {
			  Boolean textvibe = prefs.getBoolean("textvibrate", false);
			  //may vibrate if ringer mode is in normal
			  mMayVibrate = true;
			  //should vibrate if the pref value says so
			  mShouldVibrate = textvibe;
			  //need not vibrate in normal mode
			  mMustVibrate = false;
		  }
	  }
	      
	  private boolean	mUseRestrictedPreviewTime = false;
      private void showNotification(int notificationId, boolean isPreview, int contactPriority, String sender, String body, String messageType, Uri toneUri, int friendLedColour, int friendVibeMode) {      

		EPLog.i(TAG, "showNotification");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean notifyInStatusBar = prefs.getBoolean("notifyinstatusbar", false);
		if (isPreview)
		{
			notifyInStatusBar = false;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setAutoCancel(true);
		if( contactPriority == FriendSettingsProvider.FriendSettings.CONTACT_PRIORITY_PRIORITY ) 
		{
			// Priority contacts keep their tone during quiet hours and time-out; only other
			// contacts are silenced there.
			builder.setPriority( NotificationCompat.PRIORITY_MAX );
		}
		else if (Prefs.isQuietHours(this, RingtoneManager.TYPE_NOTIFICATION) || Prefs.isTimeOut(this))
		{
			EPLog.i(TAG, "Setting tone to null in quiet hours");
			toneUri = null;
		}
		// During a call the vibration is played directly, once (repeat -1). updateVibrateFlags
		// then clears mShouldVibrate, so the builder gets no vibration pattern of its own.
		if (Utils.callIsUp(this))
		{
			//if we're in a call, never play a tone and always vibrate in pattern 2

			builder.setSound( null );

			Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

			long[] onCallPattern = vibePatternForMode(2);
			v.vibrate(onCallPattern, -1);
			EPLog.i(TAG, "showNotification starting notify - on call, so no sound");
		}
		else
		{
			String msg = "showNotification starting notify with tone uri ";
			if (toneUri != null)
			{
				msg += toneUri.toString();
			}
			else
			{
				msg += "null";
			}
			EPLog.i(TAG, msg);

			Utils.logRingtone(this, toneUri);
			builder.setSound( toneUri );
		}

		// vibrate if conditions are met
		updateVibrateFlags(this); //sets mMayVibrate, mShouldVibrate and mMustVibrate
		if (mShouldVibrate)
		{
			int vibeMode = friendVibeMode;

			// Friend vibe mode 0 means use the global "vibemode" pref. If that gives mode 1 (the
			// {0} pattern) while the ringer is in vibrate mode, mode 0 is used instead so the
			// phone still vibrates. A friend-specific mode 1 is not overridden.
			if (vibeMode == 0) //default
			{
				String vibeS = prefs.getString("vibemode", "0");
				vibeMode = Integer.valueOf(vibeS);

				if ((vibeMode == 1) && (mMustVibrate))
				{
					vibeMode = 0;
				}
			}

			long[] pattern = vibePatternForMode(vibeMode);

			builder.setVibrate(pattern);

			// A repeating pattern makes the notification ongoing, so it cannot be swiped away. It
			// then ends through the kill timer or an explicit cancel.
			if (vibePatternShouldRepeat(vibeMode))
			{
				if (!Utils.callIsUp(this))
				{
					builder.setOngoing(true);
				}
			}
		}

		//set LED
		int ledColour = Prefs.getRgbForColourChoice(this, friendLedColour);
		// A colour of 0 or black means no LED, and the camera flash is only used together with an
		// LED colour.
		if ((ledColour != 0) && (ledColour != Color.BLACK))
		{
			builder.setLights( ledColour, 200, 200 );

			boolean flash = prefs.getBoolean("flashWithLed", false);
			if (flash)
			{
				startFlashTimer(prefs, ledColour, notificationId);
			}
		}

		String text = "";
		int icon = 0;
		PendingIntent contentIntent;
		if (notifyInStatusBar)
		{
			if (sender != null)
			{
				text += sender;
			}
			if (text.length() > 0)
			{
				text += " : ";
			}
			if (body != null)
			{
				text += body;
			}

			icon = R.drawable.icon;

			Intent launchIntent = new Intent();
			launchIntent.setClassName("com.zallalix.ringopro", "com.zallalix.ringopro.NotificationService");
			launchIntent.setAction("com.zallalix.ringopro.LAUNCH_MESSAGING");
			launchIntent.putExtra("sender", sender);
			launchIntent.putExtra("messageType", messageType);
			launchIntent.putExtra("notificationId", notificationId);
			// Each PendingIntent gets a random request code, so it is not matched with an earlier
			// one for the same intent and does not pick up its extras.
			Random random = new Random();
			int requestID = random.nextInt();
			contentIntent = PendingIntent.getService(this, requestID, launchIntent, 0);
		}
		else
		{
			Intent launchIntent = new Intent();
			launchIntent.setClassName("com.zallalix.ringopro", "com.zallalix.ringopro.ringopro");
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Random random = new Random();
			int requestID = random.nextInt();
			contentIntent = PendingIntent.getActivity(this, requestID, launchIntent, 0);
		}
		builder.setContentIntent(contentIntent);
		builder.setContentTitle( getText(R.string.service_start_arguments_label) );
		builder.setContentText( text );

		builder.setSmallIcon( icon );


		Intent deleteIntent = new Intent();
		deleteIntent.setClassName("com.zallalix.ringopro", "com.zallalix.ringopro.NotificationService");
		deleteIntent.setAction("com.zallalix.ringopro.CANCEL_SMS_NOTIFICATION");
		deleteIntent.putExtra("notificationId", notificationId);
		Random random = new Random();
		int requestID = random.nextInt();
		PendingIntent deletePendingIntent = PendingIntent.getService(this, requestID, deleteIntent, 0);
		builder.setDeleteIntent(deletePendingIntent);

		//start the notification
		EPLog.i(TAG, "showNotification - starting the notification");
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification notification = builder.build();

		try
		{
			mNM.notify(notificationId, notification);
		}
		catch (Exception ex)
		{
			EPLog.e(TAG, "showNotification - got exception from mNm.notify ", ex);
		}

		startKillTimer(prefs, notification, notificationId);
		EPLog.i(TAG, "showNotification - back from starting the notification");
	}
      
	  void startKillTimer(SharedPreferences prefs, Notification notification, int notificationId)
	  {		
		int duration;
		if (mUseRestrictedPreviewTime)
		{
			duration = 10000;
		}
		else
		{
			// "playtime" is in milliseconds, default 30000. Zero starts no kill timer, so the
			// notification stays until it is cancelled.
			String durationS = prefs.getString("playtime", "30000");
			duration = Integer.valueOf(durationS);
		}
		if (duration == 0)
		{
	        EPLog.i(TAG, "showNotification - killTimer - duration == 0, not starting cancel timer");
		}
		else
		{ 	    
	        EPLog.i(TAG, "showNotification - killTimer - starting cancel timer: " + String.valueOf(duration));
		    Timer killTimer = new Timer();
		    addKillTimer(notificationId, killTimer);
		    final Notification thisNotification = notification;
		    killTimer.schedule(new TimerTask() {
		        @Override
		        public void run() {
		    	    handleKillTimer(thisNotification, notificationId);
		        }
		    }, duration);		    
		}
	  }

	  /**
	   * Runs on the kill Timer's thread, not the main thread. Cancelling here also releases this
	   * id's priority volume. In status bar mode the same notification is posted again without
	   * sound, so the text stays but the tone stops.
	   */
	  private void handleKillTimer(Notification notification, int notificationId)
	  {
	    
	    EPLog.i(TAG, "handleKillTimer - cancelling the notification");
	    mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);	    
	    mNM.cancel(notificationId);
	    this.cancelKillTimer(notificationId);
	    this.cancelFlashTimer(notificationId);
	    
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());		    
	  	    boolean notifyInStatusBar = prefs.getBoolean("notifyinstatusbar", false);	    
		    if (notifyInStatusBar)
		    {	    
		    	//reissue the notification without the sound
		    	notification.sound = null;
	    
				NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				try
				{
					nm.notify(notificationId, notification);
				}
				catch (Exception ex)
				{
					EPLog.e(TAG, "handleKillTimer - got exception from mNm.notify ", ex);
				}	
			    EPLog.i(TAG, "handleKillTimer - back from reissuing the notification without the sound");
		    }
	  }
	  
	  /**
	   * Only one kill timer is kept per id. An earlier one is cancelled so it cannot end the new
	   * notification early.
	   */
	  private synchronized void addKillTimer(int notificationId, Timer timer) 
	  {
		  Timer t = mKillTimers.get(notificationId);
		  if (t != null)
		  {
			  t.cancel();
		  }
		  mKillTimers.put(notificationId, timer);
	  }

	  private synchronized void cancelKillTimer(int notificationId)
	  {
		  subtractPriority(notificationId);
	      Timer t = mKillTimers.get(notificationId);
	      if (t != null)
	      {
	    	  t.cancel();
	      }
	      mKillTimers.remove(notificationId);
	  }

	  
	  void startFlashTimer(SharedPreferences prefs, int ledcolour, int notificationId)
	  {		
		
		  Timer flashTimer = new Timer();
		  
		  addFlashTimer(notificationId, flashTimer);

		  // Fires immediately and then every 1000 ms. Each tick turns the flash on for 200 ms,
		  // giving 200 ms on and 800 ms off.
		  flashTimer.schedule(new TimerTask() {
		        @Override
		        public void run() {
		    	    handleFlashTimer(ledcolour, notificationId);
		        }
		    }, 0, 1000 );		    
	  }

	  private void handleFlashTimer(int ledcolour, int notificationId)
	  {  	
		EPLog.i(TAG, "handleFlashTimer");
		FlashControl.getInstance().turnOnFlash();
		Timer offTimer = new Timer();
		offTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				FlashControl.getInstance().turnOffFlash();
				// Cancelling the one-shot Timer ends its thread; otherwise every tick would leave
				// a Timer thread behind.
				offTimer.cancel();
			}
		}, 200 );		    
	  }
	  
	  private synchronized void addFlashTimer(int notificationId, Timer timer) 
	  {
		  Timer t = mFlashTimers.get(notificationId);
		  if (t != null)
		  {
			  t.cancel();
		  }
		  mFlashTimers.put(notificationId, timer);
	  }

	  private synchronized void cancelFlashTimer(int notificationId)
	  {
	      Timer t = mFlashTimers.get(notificationId);
	      if (t != null)
	      {      
	          t.cancel();
	      }
	      // The flash is forced off whether or not a timer was stored for this id.
	      FlashControl.getInstance().turnOffFlash();
	      mFlashTimers.remove(notificationId);
	  }
	

	  /**
	   * Ids of priority notifications that currently hold the raised volume; touched only inside
	   * synchronized methods.
	   */
	  Set<Integer> mPriorityNotifications = new HashSet<Integer>();
	  
	  /**
	   * The ringer mode and volume are saved and raised only when the set is empty; later ids just
	   * join the set, so the saved values stay those from before the first one. If nothing had to
	   * change (ringer already normal, volume already at the floor), the id is not recorded and
	   * the next call samples again. Example: volume 3 with a floor of 7 saves 3, sets 7 and
	   * records the id.
	   */
	  private synchronized void addPriority(int notificationId)
	  {
		  boolean changed = false;
		  if (mPriorityNotifications.size() == 0)
		  {
			  EPLog.i(TAG, "got first priority notification, turning up volume");

			  AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			  mSavedRingerMode = audioManager.getRingerMode();
			  int newMode = AudioManager.RINGER_MODE_NORMAL;
			  if (newMode != mSavedRingerMode)
			  {
				  changed = true;
				  audioManager.setRingerMode(newMode);
			  }

			  int streamType = AudioManager.STREAM_NOTIFICATION;
			  int max = Prefs.neverSilentVolume(this, streamType);			
			  int volume = audioManager.getStreamVolume(streamType);
			  mSavedNotificationVolume = volume;
			  if (volume < max)
			  {
				  volume = max;
				  audioManager.setStreamVolume(streamType, volume, 0);
				  changed = true;
			  }
		  }
		  if (changed || mPriorityNotifications.size() > 0)
		  {
			  mPriorityNotifications.add(notificationId);
		  }
	  }
	  private synchronized void subtractPriority(int notificationId)
	  {
		  // Runs on every cancel path, because cancelKillTimer calls it. The saved ringer mode and
		  // notification volume come back only when the last priority id leaves the set, so
		  // overlapping priority notifications keep the raised volume until all of them have
		  // ended.
		  if (mPriorityNotifications.remove(notificationId))
		  {
			  if (mPriorityNotifications.size() == 0)
			  {
				  EPLog.i(TAG, "stopped last priority notification, turning down volume");
				  AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				  int streamType = AudioManager.STREAM_NOTIFICATION;
				  audioManager.setStreamVolume(streamType, mSavedNotificationVolume, 0);
				  audioManager.setRingerMode(mSavedRingerMode);
			  }
		  }
	  }

	  
	  private void announceSender(String senderName, int contactPriority)
	  {
		  if (senderName != null)
		  {
			  if (senderName.length() >= 1)
			  {
				  if (TTSWrapper.getInstance(this).hasTTS())
				  {
					  AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

					  AnnouncerService.wrapStart(
							  this,
							  null,
							  senderName,
							  contactPriority,
							  false,
							  false,
							  true,
							  audioManager.getStreamVolume(AudioManager.STREAM_RING),
							  audioManager.getStreamVolume(AudioManager.STREAM_RING),
							  audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)
					  );
				  }
			  }
		  }		  
      }

	  /**
	   * Each array alternates wait and vibrate times in ms, starting with a wait. Example: mode 2
	   * {200, 100} waits 200 ms and then vibrates for 100 ms. Modes outside 0..6 fall back to mode
	   * 0.
	   */
	  long[] vibePatternForMode(int mode) {

          long[][] patterns = {
                  {200, 100, 200, 100},
                  {0},
                  {200, 100},
                  {200, 100, 200, 100},
                  {600, 200, 600, 200,
                          600, 200, 600, 200, 600, 200 },
                  {200, 100, 300, 100,
                          400, 1000, 200, 100, 300, 100, 400, 1000, 200, 100, 300, 100, 400, 1000},
                  {500, 100, 500, 100, 500, 100 }
          };
          if (mode < 0 || mode >= patterns.length) {
              mode = 0;
          }
          return patterns[mode];
      }

	  /**
	   * Any mode above 5 counts as repeating; among the valid modes that is only mode 6.
	   */
	  public boolean vibePatternShouldRepeat(int mode)
	  {
		  if (mode > 5) return true;
		  return false;
	  }


	  // This is the object that receives interactions from clients.
	  private final IBinder mBinder = new NotificationServiceBinder();

	  /**
	   * Returns the service instance itself, so only clients in the same process can use it.
	   */
	  public class NotificationServiceBinder extends Binder {
	      NotificationService getService() {
	          return NotificationService.this;
	      }
	  }	  
}
