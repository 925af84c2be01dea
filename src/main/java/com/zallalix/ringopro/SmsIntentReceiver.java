/*
 * Turns incoming SMS and MMS broadcasts, plus this receiver's own DELAYED_MMS and
 * SHOW_NAG_NOTIFICATION broadcasts, into a notification service start and an optional popup
 * activity. SMS messages are unpacked at once, logged to history and scheduled through
 * AlarmManager two seconds ahead. An MMS push schedules a DELAYED_MMS broadcast 200 ms later
 * carrying the push time in seconds. Handling that broadcast polls the MMS inbox content provider
 * until the newest unread message since then appears. When announcing or popup-with-powerup is
 * enabled, the screen is turned on through a full wake lock kept in instance fields that powerUp
 * and cancelWakeLock share and a timer releases after ten seconds.
 */
package com.zallalix.ringopro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.nullwire.trace.DefaultExceptionHandler;

import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class SmsIntentReceiver extends BroadcastReceiver {

	static final String TAG = "com.zallalix.ringopro.SmsIntentReceiver";
	/**
	 * Milliseconds that triggerDelayedAppLaunch waits before running NotificationDelayer.
	 */
	static final int NOTIFICATION_DELAY = 4000;
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		EPLog.i("SmsIntentReceiver", "onReceive");
		
		// Get a partial wakelock, self-releasing, so the phone doesn't sleep while we're processing
		try {
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmsIntentReceiver.onReceive");
			// Acquiring with a timeout makes the lock release itself after 6000 ms, so no release
			// call is needed on any path out of this method.
			wl.acquire(6000);
			EPLog.i("SmsIntentReceiver", "onReceive got autoreleasing wakelock (5s)");

			// A null action makes the equals calls below throw; that is caught by the outer catch,
			// logged and recorded.
			String action = intent.getAction();

			// The checks are independent ifs, but one action string can match at most one of them.
			if( action.equals("android.provider.Telephony.SMS_RECEIVED") ) {
				handleSms(context, intent);
			}
			
			if( action.equals("android.provider.Telephony.WAP_PUSH_RECEIVED") ) {
				String messageType = intent.getType();
				// Only WAP pushes with the MMS mime type are handled; any other push type falls
				// through untouched.
				if( messageType.equals("application/vnd.wap.mms-message") ) {
					EPLog.i("SmsIntentReceiver", "onReceive got WAP_PUSH_RECEIVED");
					handleMms(context, intent);
				}
			}
			
			if( action.equals("com.zallalix.ringopro.DELAYED_MMS") ) {
				EPLog.i("SmsIntentReceiver", "onReceive got DELAYED_MMS");
				// goAsync exists only from API 11, so older releases run the polling loop, which
				// may sleep up to about ten seconds, directly on this thread.
				if (Integer.parseInt(Build.VERSION.SDK) < 11) {
					handleDelayedMms(context, intent);
				} else {
					// the MMS may take seconds to be stored: wait for it off the main thread, keeping the broadcast (and its wake lock) until done
					final PendingResult pendingResult = goAsync();
					new Thread(new Runnable() {
						public void run() {
							try {
								handleDelayedMms(context, intent);
							} catch (Throwable e) {
								EPLog.e("SmsIntentReceiver", "onReceive exeption:", e);
								DefaultExceptionHandler.recordException(e);
							}
							// finish sits outside the inner try, so the broadcast is completed
							// even when handling throws.
							pendingResult.finish();
						}
					}).start();
				}
			}

			if( action.equals("com.zallalix.ringopro.SHOW_NAG_NOTIFICATION") ) {
				String sender = intent.getStringExtra("sender");
				String body = intent.getStringExtra("body");
				String messageType = intent.getStringExtra("messageType");
				// Defaults to 0 if the nag intent carries no arrival date.
				long messageArrivalDate = intent.getLongExtra("messageArrivalDate", 0);

				triggerAppLaunch(context, sender, body, messageType, messageArrivalDate, true);
			}
		} catch (Throwable e) {
			EPLog.e("SmsIntentReceiver", "onReceive exeption:", e);
			DefaultExceptionHandler.recordException(e);
		}
		EPLog.i("SmsIntentReceiver", "onReceive end");
	}

	
	/////////////////////////////////////////////////////////////////////////////////////
	// POWER UP FOR AUTO ANNOUNCE OR POPUP SMS
	/////////////////////////////////////////////////////////////////////////////////////
	PowerManager.WakeLock mWakeLock = null;
	/**
	 * powerUp and cancelWakeLock both read and replace these fields; the timer task releases the
	 * lock after its delay.
	 */
	Timer mPowerTimer;	
	
	/**
	 * Any lock still held is released first, so repeated calls never stack locks.
	 * ACQUIRE_CAUSES_WAKEUP with FULL_WAKE_LOCK turns the screen on. The final local copy lets the
	 * timer task cancel the exact Timer it runs on, even if a later call has replaced mPowerTimer.
	 */
	private void powerUp(Context context) {
        EPLog.i("ShowNotificaton", "PowerUp starts");	
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    	cancelWakeLock();
        mWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "com.zallalix.ringopro");
        mWakeLock.acquire();
        EPLog.i("powerUp", "mWakeLock.acquire");
        mPowerTimer = new Timer();
        final Timer powerTimer = mPowerTimer;
        mPowerTimer.schedule(new TimerTask() {
			public void run() {
	            EPLog.i("powerUp", "Timer expired");
				cancelWakeLock();
				powerTimer.cancel();
			}
        }, 10000);
        EPLog.i("powerUp", "Started timer");
	}
	
	/**
	 * Exceptions from release are swallowed and the field is cleared anyway, so calling this twice
	 * or on an already-released lock is harmless.
	 */
	private void cancelWakeLock() {
        if (mWakeLock != null) {
            try {
                EPLog.i("powerUp", "cancelWakeLock - mWakeLock.release");
                mWakeLock.release();
            } catch (Exception ex) {
            }
            mWakeLock = null;
        }
	}
	
	private void triggerAppLaunch(Context context, String sender, String body, String messageType, long messageArrivalDate, boolean isNag) {
		// The friendlier name is only used for the history entry
		String niceSender = sender;
		// Only the history text gets the friendlier name; the raw, possibly null or empty sender
		// is passed on unchanged.
		if( niceSender==null || niceSender.length()==0 )
			niceSender = "an unknown number";
		if( isNag )
			Prefs.mHistory.addHistory(true, Prefs.HistoryRecord.SENDER, "Ringo nagged you for an " + messageType + " from " + niceSender + ".\n");
		else
			Prefs.mHistory.addHistory(true, Prefs.HistoryRecord.SENDER, "You received an " + messageType + " from " + niceSender + ".\n");
		
		triggerAlarmedAppLaunch(context, sender, body, messageType, messageArrivalDate, isNag);
	}
	
	/**
	 * A java.util.Timer runs NotificationDelayer on its own thread after NOTIFICATION_DELAY, which
	 * then calls triggerImmediateAppLaunch.
	 */
	void triggerDelayedAppLaunch(Context context, String sender, String body, String messageType, long messageArrivalDate, boolean isNag) {
		Timer t = new Timer();
		EPLog.i("SmsIntentReceiver", "triggerDelayedAppLaunch - setting timer");
        t.schedule(new NotificationDelayer(context, sender, body, messageType, messageArrivalDate, isNag), NOTIFICATION_DELAY);
	}
	
	/**
	 * Holds the launch arguments until the timer fires.
	 */
	private class NotificationDelayer extends TimerTask {
	
		Context mContext;
		String mSender;
		String mBody;
		String mType;
		long mMessageArrivalDate;
		boolean mIsNag;
		
		NotificationDelayer(Context context, String sender, String body, String type, long messageArrivalDate, boolean isNag) {
			mContext = context;
			mSender = sender;
			mBody = body;
			mType = type;
			mMessageArrivalDate = messageArrivalDate;
			mIsNag = isNag;
		}
		
		public void run() {
			EPLog.i("SmsIntentReceiver", "NotificationDelayer - timer triggered");
			triggerImmediateAppLaunch(mContext, mSender, mBody, mType, mMessageArrivalDate, mIsNag);
		}
	};

	
	/**
	 * Schedules up to two one-shot pending intents two seconds ahead with ELAPSED_REALTIME_WAKEUP,
	 * so they fire even if the device sleeps. The service intent is always scheduled; the popup
	 * activity only when SMSPopup is on. powerUp runs now, and its ten-second lock covers the
	 * two-second wait.
	 */
	private void triggerAlarmedAppLaunch(Context context, String sender, String body, String messageType, long messageArrivalDate, boolean isNag) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		long durationMillis = 2000;
        Boolean popup = pref.getBoolean("SMSPopup", false);
        Boolean powerup = pref.getBoolean("powerup", false);
        // Quiet hours for the notification ringtone type turn announcing off.
        Boolean announceTexts = pref.getBoolean("announceTexts", false) && !Prefs.isQuietHours(context, RingtoneManager.TYPE_NOTIFICATION);

        EPLog.i("SmsIntentReceiver", "triggerImmediateAppLaunch - doing notification intent");
        // && binds tighter, so this reads announceTexts || (popup && powerup).
        if (announceTexts || popup && powerup) {
        	powerUp(context);
        }

        Intent ni = new Intent("com.zallalix.ringopro.SHOW_SYSTEM_SMS_STYLE_NOTIFICATION");
    	// The cast keeps the low 32 bits of the millisecond time. For example, 1,000,000,000,000
    	// ms minus 232 × 4,294,967,296 leaves 3,567,587,328, which becomes -727,379,968 as an int.
    	int notificationId = (int) messageArrivalDate;
    	
		ni.putExtra("sender", sender);
		ni.putExtra("body", body);
		ni.putExtra("messageType", messageType);
		ni.putExtra("messageArrivalDate", messageArrivalDate);
		ni.putExtra("isNag", isNag);
		ni.putExtra("notificationId", notificationId);

		// Random request codes keep each pending intent distinct
		Random random = new Random();
		// Pending intents are matched without their extras, so a fresh random request code gives a
		// new intent instead of reusing an earlier pending one with other extras.
		int requestID = random.nextInt();
        PendingIntent pi = PendingIntent.getService(context, requestID, ni, PendingIntent.FLAG_ONE_SHOT);

		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + durationMillis, pi);

        if( popup ) {
            EPLog.i("SmsIntentReceiver", "triggerImmediateAppLaunch - doing popup intent");
	        ni = new Intent("com.zallalix.ringopro.SHOW_NOTIFICATION");
	        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
	        ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ni.putExtra("sender", sender);
			ni.putExtra("body", body);			
			ni.putExtra("messageType", messageType);
			ni.putExtra("messageArrivalDate", messageArrivalDate);
			ni.putExtra("isNag", isNag);
			ni.putExtra("notificationId", (int) messageArrivalDate);
			requestID = random.nextInt();
	        pi = PendingIntent.getActivity(context, requestID, ni, PendingIntent.FLAG_ONE_SHOT);
	        
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + durationMillis, pi);
        } else {
            EPLog.i("SmsIntentReceiver", "triggerAppLaunch - not doing popup intent");
        }
	}
	
	/**
	 * Reads the same preferences as triggerAlarmedAppLaunch, but starts the service and the popup
	 * activity directly without a notificationId extra. It is called from the timer thread in
	 * NotificationDelayer and from handleDelayedMms.
	 */
	private void triggerImmediateAppLaunch(Context context, String sender, String body, String messageType, long messageArrivalDate, boolean isNag) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean popup = pref.getBoolean("SMSPopup", false);
        Boolean powerup = pref.getBoolean("powerup", false);
        Boolean announceTexts = pref.getBoolean("announceTexts", false) && !Prefs.isQuietHours(context, RingtoneManager.TYPE_NOTIFICATION);

        EPLog.i("SmsIntentReceiver", "triggerImmediateAppLaunch - doing notification intent");
        if (announceTexts || popup && powerup) {
        	powerUp(context);
        }

        Intent ni = new Intent("com.zallalix.ringopro.SHOW_SYSTEM_SMS_STYLE_NOTIFICATION");
		ni.putExtra("sender", sender);
		ni.putExtra("body", body);
		ni.putExtra("messageType", messageType);
		ni.putExtra("messageArrivalDate", messageArrivalDate);
		ni.putExtra("isNag", isNag);

		context.startService(ni);
		
        if( popup ) {
            EPLog.i("SmsIntentReceiver", "triggerImmediateAppLaunch - doing popup intent");
	        ni = new Intent("com.zallalix.ringopro.SHOW_NOTIFICATION");
	        ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ni.putExtra("sender", sender);
			ni.putExtra("body", body);			
			ni.putExtra("messageType", messageType);
			ni.putExtra("messageArrivalDate", messageArrivalDate);
			ni.putExtra("isNag", isNag);
			
			context.startActivity(ni);
        } else {
            EPLog.i("SmsIntentReceiver", "triggerAppLaunch - not doing popup intent");
        }
	}

	
	/////////////////////////////////////////////////////////////////////////////////////
	// HANDLE SMS
	/////////////////////////////////////////////////////////////////////////////////////
	
	private void handleSms(Context context, Intent intent) {
		EPLog.i("SmsIntentReceiver", "handleSms begins");
		
		// During a call, messages are dropped unless the notifyOnCall preference is set.
		if( Utils.callIsUp(context) ) {
			boolean notifyOnCall = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifyOnCall", false); 
			if( notifyOnCall ) {
				EPLog.i("SmsIntentReceiver", "call is up, notify on call is on, notifying");
			} else {
				EPLog.i("SmsIntentReceiver", "call is up, notify on call is off, ignoring");
				return;
			}
		}
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	if( tm != null ) {
    		EPLog.i(TAG, "SIM operator " + tm.getSimOperator() + " : " + tm.getSimOperatorName());
    	}

    	Vector<String> senders = new Vector<String>();
    	Vector<String> bodies = new Vector<String>();
    	// unpackMessages fills the two vectors in step and returns the count, so index i pairs
    	// each sender with its body. Each message is stamped with the current time rather than a
    	// time taken from the intent.
    	int messages = SmsAccessor.getInstance().unpackMessages(intent, senders, bodies);
    	for( int i=0; i<messages; i++ ) {
    		EPLog.i("SmsIntentReceiver", "calling triggerappLaunch");
    		triggerAppLaunch(context, senders.elementAt(i), bodies.elementAt(i), "sms", (new Date()).getTime(), false);
    	}
    	EPLog.i("SmsIntentReceiver", "loop ended");
    }
	
	
	/////////////////////////////////////////////////////////////////////////////////////
	// HANDLE MMS
	// This action is driven immediately and directly by the MMS intent, we still need to
	// wait for the MMS manager to get the data together and add it to the MMS content
	// provider.
	/////////////////////////////////////////////////////////////////////////////////////

	private void handleMms(Context context, Intent intent) {

		// Uses the same call gate as handleSms, but returns silently.
		if( Utils.callIsUp(context) ) {
			boolean notifyOnCall = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifyOnCall", false); 
			if( !notifyOnCall ) {
				return;
			}
		}

		triggerDelayedMms(context);
	}

	/**
	 * Sends DELAYED_MMS back to this receiver through AlarmManager 200 ms later.
	 */
	private void triggerDelayedMms(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long durationMillis = 200;

        EPLog.i("SmsIntentReceiver", "triggerDelayedMmsHandle - doing notification intent");
        Intent ni = new Intent("com.zallalix.ringopro.DELAYED_MMS");
        // dates are whole seconds, and the messaging app may have stored the MMS just before the push reached us
        ni.putExtra("pushDate", System.currentTimeMillis() / 1000 - 1);
		Random random = new Random();
		int requestID = random.nextInt();
        PendingIntent pi = PendingIntent.getBroadcast(context, requestID, ni, PendingIntent.FLAG_ONE_SHOT);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + durationMillis, pi);
	}

	/**
	 * Queries up to MMS_RETRY times, sleeping MMS_RETRY_PAUSE after each miss, and stops at the
	 * first hit. Five misses mean about ten seconds and no launch. An interrupted sleep is ignored
	 * and the loop continues. A missing pushDate defaults to 0, which matches every unread MMS.
	 * The subject is passed as the body and the current time as the arrival date.
	 */
	private void handleDelayedMms(Context context, Intent intent) {
		
		MmsMessage mmsMessage = null;
		int MMS_RETRY = 5;
		int MMS_RETRY_PAUSE = 2000;
		int count = 0;
		
		while( mmsMessage==null && count<MMS_RETRY ) {
			mmsMessage = getNewestUnreadMmsDetails(context, intent.getLongExtra("pushDate", 0));
			if( mmsMessage != null ) {
				EPLog.i("SmsIntentReceiver", "Found MMS in database");
				triggerImmediateAppLaunch(context, mmsMessage.getSender(), mmsMessage.getSubject(), "mms", (new Date()).getTime(), false);
			} else {
				EPLog.i("SmsIntentReceiver", "Not found MMS in database, going round again");
				count++;
				try {
					Thread.sleep(MMS_RETRY_PAUSE);
				}
				catch (InterruptedException e) {
				}
			}			
		}
	}
	
	/*
	 * Get the details of the latest MMS message from the internal database, stored at or after since (seconds).
	 */
	public static MmsMessage getNewestUnreadMmsDetails(Context context, long since) {
		
		// Stays null when the query fails, returns no cursor or finds no row; handleDelayedMms
		// then retries.
		MmsMessage mmsMessage = null;
		final String MMS_READ_COLUMN = "read";
		
		// Filter for unread MMS only, come in since the push
		final String UNREAD_CONDITION = MMS_READ_COLUMN + " = 0 AND date >= ?";
		// Newest first, so the first row is the latest matching message.
		final String SORT_ORDER = "date DESC";
		
		// Only columns 0 (_id) and 3 (sub) are read below.
		final String[] PROJECTION = new String[] {
			"_id",         // 0: id (in the Content Provider)
		    "thread_id",    //the conversation that this message is part of ("threads" are inferred from addresses and destination SIM)
			"date",    //the message arrival date
			"sub",		// message subject
		    "sub_cs", // subject codeset
		};
		Cursor cursor = null;
		try {
			// A failed query is logged and leaves cursor null, giving a null result instead of an
			// exception.
			cursor = context.getContentResolver().query(Utils.MMS_INBOX_CONTENT_URI,
					PROJECTION, UNREAD_CONDITION, new String[] { String.valueOf(since) }, SORT_ORDER);

		} catch (Exception e) {
			EPLog.e(TAG, "Failed to query MMS inbox", e);
		}

		// Just return the top one
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					String address = getMmsFrom(context, cursor.getLong(0));
					String subject = cursor.getString(3);
					mmsMessage = new MmsMessage(address, subject);
				}
			} finally {
				// Closing in finally releases the cursor even if getMmsFrom throws.
				cursor.close();
			}
		}
		return mmsMessage;
	}
	
	/**
	 * Builds the message's addr sub-URI from its _id and returns the first address row matching
	 * type=137. When the cursor is null or has no rows, it returns the platform's localized
	 * unknownName string.
	 */
	public static String getMmsFrom(Context context, long message_id) {
		String message_id_string = String.valueOf(message_id);  // id (in the Content Provider)
		Uri.Builder builder = Utils.MMS_CONTENT_URI.buildUpon();

		builder.appendPath(message_id_string).appendPath("addr");

		final Cursor addrCursor = context.getContentResolver().query(builder.build(),
				new String[] {"address","contact_id","charset","type"},
				"type=137",
				null,
				null);
		if( addrCursor != null ) {
			// Just grab the first sender address and return that
			try {
				if( addrCursor.moveToFirst() ) {
					return addrCursor.getString(0);
				}
			} finally {
				addrCursor.close();
			}
		}
		return context.getString(android.R.string.unknownName);
	}
	
}
