package com.zallalix.ringopro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import standin.ContactsStandIn;
import standin.Host;

// The host around the message and call tests: broadcasts, alarms as they come due, the services started
abstract class HostCase {
	final Application mApp = RuntimeEnvironment.getApplication();
	final ShadowApplication mHost = shadowOf(mApp);
	final AudioManager mAudio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
	final ShadowAlarmManager mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
	final ShadowNotificationManager mNotes = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
	NotificationService mNotifier;
	AnnouncerService mAnnouncer;

	@Before
	public void startHost() {
		Host.install();
		// AsyncTasks run at once on the calling thread, so their work is done when execute
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	// the system stops the notifier with the host, ending its timers: they would post into the next test's notifications
	@After
	public void stopHost() {
		if (mNotifier != null)
			mNotifier.onDestroy();
	}

	SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(mApp).edit();
	}

	// Quiet Hours over the present hour
	void quietHoursNow() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The window runs from the start of this hour to the next. At 23 the stop wraps to "0:00".
		prefs().putBoolean("quietHoursEnabled", true).putString("qh_start_time", hour + ":00").putString("qh_stop_time", (hour + 1) % 24 + ":00").commit();
	}

	long contact(String name, String number, int priority, Uri smsTone, int led, int vibe) {
		long id = ContactsStandIn.addContact(mApp, name, number);
		FriendSettingsWrapper fs = new FriendSettingsWrapper(null, mApp, String.valueOf(id), false, false);
		fs.setContactPriority(priority);
		fs.setToneUri(smsTone);
		fs.setLedColour(led);
		fs.setVibeMode(vibe);
		// The wrapper is closed once all four settings are set.
		fs.close();
		return id;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void broadcast(Intent intent) {
		mApp.sendBroadcast(intent);
		idle();
	}

	// the speech engine gets ready, says what it was given and tells when it is done
	static String spoken() {
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		String text = tts.getLastSpokenText();
		// The engine reports the utterance with id "caller name ID" as done.
		tts.getUtteranceProgressListener().onDone("caller name ID");
		return text;
	}

	// what the app's timers do comes on the wall clock
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// This waits up to 100 × 100 ms, about 10 s, then returns without failing, so the assert
		// after it reports the failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
	}

	// the alarms set so far go off
	void fireAlarms() {
		// The list is copied, so an alarm that schedules or cancels others while firing does not
		// change the list being walked.
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(mAlarms.getScheduledAlarms()))
			mAlarms.fireAlarm(alarm);
		idle();
	}

	// the system runs each service asked for, keeping one instance of each while it runs
	void runServices() {
		// Each intent is followed by idle, and services started along the way are queued too. The
		// loop runs until none are left.
		for (Intent i; (i = mHost.getNextStartedService()) != null; idle()) {
			if (i.getComponent().getClassName().equals(AnnouncerService.class.getName()))
				mAnnouncer = start(mAnnouncer, AnnouncerService.class, i);
			else
				mNotifier = start(mNotifier, NotificationService.class, i);
		}
	}

	private static <S extends Service> S start(S service, Class<S> type, Intent intent) {
		// The first intent creates the service. Later ones reach the same instance through
		// onStartCommand, always with startId 1.
		if (service == null)
			service = Robolectric.buildService(type, intent).create().get();
		service.onStartCommand(intent, 0, 1);
		return service;
	}
}
