/*
 * Tests the SMS popup screen that is built from a SHOW_NOTIFICATION intent. The tests cover name
 * and photo lookup for the sender, the message's age, speaking the message, opening the thread, a
 * hidden body, closing, and ignored senders. popup() builds the intent with the message dated five
 * minutes back and notification id 7, which closing passes on to a started service.
 */
package com.zallalix.ringopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;

import standin.SmsMmsStandIn;

@RunWith(RobolectricTestRunner.class)
public class SmsPopupTest extends HostCase {
	/**
	 * The number Alice's contact is looked up by; other numbers here belong to no contact or to
	 * Ivy.
	 */
	static final String ALICE = "+447700900123";

	static Intent popup(String sender, boolean isNag) {
		// The arrival time is five minutes before now, so the shown age reads "5 minutes ago".
		return new Intent("com.zallalix.ringopro.SHOW_NOTIFICATION").putExtra("sender", sender).putExtra("body", "Lunch at one?")
				.putExtra("messageType", "sms").putExtra("messageArrivalDate", System.currentTimeMillis() - 5 * 60000)
				.putExtra("isNag", isNag).putExtra("notificationId", 7);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void popupShowsTheSenderAndMessageSpeaksItAndViewOpensTheThread() {
		long alice = contact("Alice", ALICE, 0, null, 0, 0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues photo = new ContentValues();
		// The photo row hangs on Alice's raw contact id, which is what makes the photo view
		// visible below.
		photo.put(Data.RAW_CONTACT_ID, alice);
		photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		photo.put(Photo.PHOTO, png.toByteArray());
		mApp.getContentResolver().insert(Data.CONTENT_URI, photo);
		SmsMmsStandIn.addSms(mApp, ALICE, "Lunch at one?", false);

		ActivityController<ShowNotification> popup = Robolectric.buildActivity(ShowNotification.class, popup(ALICE, false)).setup();
		ShowNotification a = popup.get();
		assertEquals("Alice", text(a, R.id.show_notification_sender));
		assertEquals("Lunch at one?", text(a, R.id.show_notification_body));
		assertEquals(View.VISIBLE, a.findViewById(R.id.show_notification_photo).getVisibility());
		// A second, nagging intent reaches the running popup through newIntent; the age is read
		// after it.
		popup.newIntent(popup(ALICE, true));
		assertEquals("5 minutes ago", text(a, R.id.show_notification_time));

		a.findViewById(R.id.speak_msg_button).performClick();
		// Spoken as "Message from" the name, then the age, then the body.
		assertEquals("Message from Alice. 5 minutes ago. Lunch at one?", spoken());
		a.findViewById(R.id.view_msg_button).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// View opens the top inbox thread for "sms" and closes the popup.
		assertEquals(Utils.getInboxTopThreadUri(mApp, "sms"), view.getDataString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void hiddenBodyCloseAndIgnoredSenders() {
		// With the body hidden, it shows empty and the speak button is gone.
		prefs().putBoolean("hideBody", true).commit();
		// An unknown number is shown as it stands, with no photo.
		ShowNotification a = Robolectric.buildActivity(ShowNotification.class, popup("+447700900999", false)).setup().get();
		assertEquals("+447700900999", text(a, R.id.show_notification_sender));
		assertEquals("", text(a, R.id.show_notification_body));
		assertEquals(View.GONE, a.findViewById(R.id.speak_msg_button).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.show_notification_photo).getVisibility());
		a.findViewById(R.id.close_box_button).performClick();
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		// Closing starts no activity but a service carrying the intent's notification id, 7.
		assertEquals(7, mHost.getNextStartedService().getIntExtra("notificationId", 0));

		contact("Ivy", "+447700900111", FriendSettingsProvider.FriendSettings.CONTACT_PRIORITY_IGNORE, null, 0, 0);
		// For a sender marked ignore, the popup finishes right after setup.
		assertTrue(Robolectric.buildActivity(ShowNotification.class, popup("+447700900111", false)).setup().get().isFinishing());
	}

	@Test
	public void speakSpeaksAfterThePopupWasLeftAndReturnedTo() {
		ActivityController<ShowNotification> popup = Robolectric.buildActivity(ShowNotification.class, popup(ALICE, false)).setup();
		// Leaving and returning must keep speak working; with no contact the number is spoken and
		// no age is included.
		popup.pause().stop().restart().resume();
		popup.get().findViewById(R.id.speak_msg_button).performClick();
		assertEquals("Message from " + ALICE + ". Lunch at one?", spoken());
	}
}
