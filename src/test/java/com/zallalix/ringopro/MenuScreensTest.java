/*
 * Robolectric tests drive the Help screen, What's new, the problem report, the log file's trimming
 * and the Get ringtones screen with its shop links. Each test builds an activity and acts on its
 * views, either by clicking or by handing links to the page's WebViewClient. It then reads the
 * results back from the activities the application started, from toasts, from files on disk and
 * from provider rows. startNext takes started intents in the order the screens started them.
 * mPlayer is filled by the MediaPlayer create listener and lets follow stop waiting once a preview
 * begins.
 */
package com.zallalix.ringopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import standin.Host;
import standin.ToneShop;

// the screens of the launcher's menu: Help (what's new, problem report) and Get ringtones
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
	Application mContext = RuntimeEnvironment.getApplication();
	/**
	 * Set by the ShadowMediaPlayer create listener in the shop test; once non-null it stays set,
	 * so it ends every later wait in follow at once.
	 */
	MediaPlayer mPlayer;

	/**
	 * Takes the next intent the application started, which removes it from Robolectric's queue,
	 * and asserts that its component is the given class. It then builds and sets up that activity
	 * from the very same intent so the screen sees its extras. If nothing was started, the intent
	 * is null and this fails before the assert.
	 */
	Activity startNext(Class<? extends Activity> screen) {
		Intent intent = shadowOf(mContext).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void helpShowsHistoryAndWatchdogStatusAndOpensWhatsNewAndTheProblemReport() throws Exception {
		// History and watchdog status are put in place before the screen is built, since the
		// asserts read them right after setup.
		Prefs.mHistory.addHistory(true, Prefs.HistoryRecord.SENDER, "SMS from Ann.");
		Prefs.setMediaWatchdogStatus(mContext, null, "all usages unchanged");
		// The log path must be set before EPLog.i, so that the line reaches the file later
		// attached as the report's second stream.
		EPLog.setLogFilePath(mContext);
		EPLog.i(MediaWatchdogService.TAG, "watchdog was here");
		Activity help = Robolectric.buildActivity(HelpDialog.class).setup().get();
		assertEquals("SMS from Ann.", ((TextView) help.findViewById(R.id.HelpHistoryAnswer)).getText().toString());
		// Only the suffix after " : " is fixed here; the text in front of it is not checked.
		assertTrue(((TextView) help.findViewById(R.id.MediaWatchdogAnswer)).getText().toString().endsWith(" : all usages unchanged"));

		help.findViewById(R.id.whats_new_text).performClick();
		WebView page = (WebView) startNext(WhatsNewActivity.class).findViewById(R.id.webview);
		assertEquals(mContext.getString(R.string.whats_new_link), shadowOf(page).getLastLoadedUrl());

		help.findViewById(R.id.SendMediaWatchdogLogButton).performClick();
		Activity report = startNext(ProblemReportActivity.class);
		// With the description still empty, the tap only shows a dialog asking for it and starts
		// nothing, as the next two asserts show.
		report.findViewById(R.id.sendReportButton).performClick();
		assertEquals("Please describe the problem.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(mContext).getNextStartedActivity());
		((EditText) report.findViewById(R.id.problemEditText)).setText("Ann lost her tone");
		// With a description, the report finishes itself and starts a send-multiple intent that
		// carries the text and the log files.
		report.findViewById(R.id.sendReportButton).performClick();
		assertTrue(report.isFinishing());
		Intent mail = shadowOf(mContext).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("Ann lost her tone", mail.getStringExtra(Intent.EXTRA_TEXT));
		ArrayList<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals("LogCat.txt", logs.get(0).getLastPathSegment());
		// The second attachment is the app's own log, read straight from its path; it must hold
		// the history line and end with the last EPLog line plus CRLF.
		String log = new String(Files.readAllBytes(new File(logs.get(1).getPath()).toPath()));
		assertTrue(log.contains("History: SMS from Ann.") && log.endsWith("watchdog was here\r\n"));
	}

	@Test
	public void theLogFileIsCutToItsLast50000BytesOnceOver75000() throws Exception {
		EPLog.setLogFilePath(mContext);
		File log = new File(mContext.getFilesDir(), "RingoLog.txt");
		byte[] content = new byte[80000];
		Arrays.fill(content, 0, 30000, (byte) 'a');
		Arrays.fill(content, 30000, 80000, (byte) 'b');
		// the length is checked once in 50 writes
		Files.write(log.toPath(), Arrays.copyOf(content, 70000));
		for (int i = 0; i < 50; i++)
			EPLog.i(MediaWatchdogService.TAG, "x");
		assertTrue(log.length() > 70000);
		// Now 80000 bytes: the first 30000 are 'a' and the last 50000 are 'b', so keeping the last
		// 50000 drops exactly the 'a' run.
		Files.write(log.toPath(), content);
		for (int i = 0; i < 50; i++)
			EPLog.i(MediaWatchdogService.TAG, "x");
		// If the check comes after k lines, the file holds 80000 + 29k bytes and the kept tail
		// starts at 30000 + 29k, which is inside the 'b' run. The bound leaves room for lines
		// written after the cut.
		String kept = new String(Files.readAllBytes(log.toPath()));
		// a line is 29 bytes
		assertTrue(kept.startsWith("b") && !kept.contains("a") && kept.length() <= 50000 + 50 * 29);
	}

	// a tone link of the shop page, handed to the screen's WebViewClient as the WebView does; waits for the toast
	String follow(Activity screen, String link) throws InterruptedException {
		WebView page = (WebView) screen.findViewById(R.id.webview);
		// Must return true, meaning the screen takes the link itself instead of letting the
		// WebView load it.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
		// Cleared after the hand-off, so that only a toast from this link can end the wait.
		ShadowToast.reset();
		// Polls at most 100 times at 50 ms, about five seconds, idling the main looper each time
		// so posted toasts and player work run. It returns null when no toast came, as for a
		// preview; because mPlayer stays set, a preview link must be followed last.
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null && mPlayer == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void toneShopLinksAreStoredAsRingtoneOrSmsToneOrPreviewed() throws Exception {
		Host.install();
		// Get ringtones closes without mounted shared storage, as the last test shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity screen = Robolectric.buildActivity(GetRingtones.class).setup().get();
		// Only the prefix is fixed; the version value at the end is not checked.
		assertTrue(shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl()
				.startsWith("https://toneshop.example/ringotones/android.php?android=1&userng=1&version="));
		File folder = mContext.getFilesDir();
		// The files the shop is given, each holding its own name as bytes.
		for (String name : new String[] { "Bells.mp3", "Chime.ogg", "Beep.mp3" })
			Files.write(new File(folder, name).toPath(), name.getBytes());
		// The preview lands in the cache under its file name and must be gone once played, as
		// asserted at the end.
		File preview = new File(mContext.getCacheDir(), "Beep.mp3");
		Host.playable(preview.getPath());
		// Records the player the app creates, which follow takes as the sign that the preview
		// started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = player);
		try (ToneShop shop = new ToneShop(folder)) {
			// "download=1" stores a tone as a ringtone and adding "sms=1" stores it as an SMS
			// tone; a bare link is only previewed and shows no toast.
			assertEquals("\"Bells\" was added to your ringtones", follow(screen, shop.url("Bells.mp3?download=1")));
			assertEquals("\"Chime\" was added to your SMS tones", follow(screen, shop.url("Chime.ogg?download=1&sms=1")));
			assertNull(follow(screen, shop.url("Beep.mp3")));
		}
		// Ringtones go to the public Ringtones folder and SMS tones to Notifications.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Bells.mp3").exists());
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "Chime.ogg").exists());
		// the media store volume the platform gives the shared storage's files (here, not under /storage: internal)
		Uri volume = MediaStore.Audio.Media.getContentUriForPath(Environment.getExternalStorageDirectory().getPath());
		// In insert order, title, is_ringtone, is_notification: Bells is marked as a ringtone
		// only, Chime as a notification only.
		assertEquals("Bells 1 0, Chime 0 1", Rows.of(mContext, volume, "title", "is_ringtone", "is_notification"));
		// Each stored tone is recorded with its media uri and a type: 1 for Bells as ringtone, 2
		// for Chime as SMS tone.
		assertEquals(volume + "/1 1, " + volume + "/2 2", Rows.of(mContext, RecentTonesProvider.RecentTones.CONTENT_URI, "uri", "toneType"));
		// the preview is played, not kept
		assertTrue(mPlayer.isPlaying());
		assertFalse(preview.exists());
	}

	@Test
	public void withoutSharedStorageGetRingtonesSaysSoAndCloses() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Activity screen = Robolectric.buildActivity(GetRingtones.class).setup().get();
		// The check happens during setup, so the screen is already finishing when setup returns.
		assertEquals("You need an SD card to get tones", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}
}
