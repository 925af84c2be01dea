/*
 * Checks the preference exchange with the lite package, and the unlock path. The lite side is
 * played by broadcasts sent to PreferenceWorker. What this app sends back is read from the shadow
 * application's broadcast list, filtered to intents addressed to the lite package. The first-start
 * test expects the lite friend settings to be imported into FriendSettingsProvider along with
 * twelve preference broadcasts, after which a reply updates the SMS tone shown on the Tones tab.
 */
package com.zallalix.ringopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.ContactsStandIn;
import standin.Host;
import standin.LiteFriendSettingsStandIn;
import standin.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class LiteAndUnlockTest {
	/**
	 * Package of the lite app; only broadcasts whose component is in this package count as sent to
	 * it.
	 */
	static final String LITE = "com.zallalix.ringo";
	Application mContext = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.install();
	}

	@After
	public void tearDown() {
		// The last test shows that this check sets the unlocked pref in this build.
		Prefs.checkForExpiry(mContext);
	}

	// Ringo Lite sends these to Ringo Pro's PreferenceWorker
	void receive(String action, String name, String type, String extra, Object value) {
		// The intent is addressed to PreferenceWorker by class, and the main looper is idled so
		// the receiver has run before the caller checks anything. The value goes under the given
		// extra name: "PrefValue" for a value, "ReplyTo" for the asker's package.
		mContext.sendBroadcast(new Intent("com.zallalix.ringopro." + action).setClass(mContext, PreferenceWorker.class)
				.putExtra("PrefName", name).putExtra("PrefType", type).putExtra(extra, (java.io.Serializable) value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// "ACTION name value" of each broadcast sent to Ringo Lite
	List<String> sentToLite() {
		List<String> sent = new ArrayList<String>();
		for (Intent i : shadowOf(mContext).getBroadcastIntents()) {
			if (i.getComponent() != null && LITE.equals(i.getComponent().getPackageName()))
				sent.add(i.getAction().substring(22) + " " + i.getStringExtra("PrefName") + " " + i.getExtras().get("PrefValue"));
		}
		return sent;
	}

	@Test
	public void firstStartImportsTheLiteFriendSettingsAndTakesLitesPreferences() throws Exception {
		Robolectric.setupContentProvider(LiteFriendSettingsStandIn.class, LiteFriendSettingsStandIn.AUTHORITY);
		long ann = ContactsStandIn.addContact(mContext, "Ann", "555 1234");
		LiteFriendSettingsStandIn.addFriend(mContext, ann, "content://media/external/audio/media/7", 3, 2, 1);
		DefaultTabControls tones = Robolectric.buildActivity(DefaultTabControls.class).setup().get();

		// Rows.of joins a row's columns with spaces. The imported row keeps the friend id, gets
		// "0r" plus the id as its lookup key, and carries the tone, LED colour 3, vibration mode 2
		// and priority 1.
		assertEquals(ann + " 0r" + ann + " content://media/external/audio/media/7 3 2 1", Rows.of(mContext, FriendSettingsProvider.FriendSettings.CONTENT_URI,
				"friendId", "lookupKey", "smsRingtoneUri", "ledColour", "vibeMode", "contactPriority"));
		List<String> sent = sentToLite();
		// The import asks the lite app for its ringtone pref first and marks it superseded last,
		// twelve broadcasts in all.
		assertEquals(12, sent.size());
		assertEquals("GET_PREF ringtoneUri null", sent.get(0));
		assertEquals("SET_PREF hasBeenSuperceded true", sent.get(11));

		// Lite answers with its SMS tone, which the Tones tab then shows
		File file = new File(Environment.getExternalStorageDirectory(), "Chime.ogg");
		// The tone is given a file on the card before it is entered in the media store.
		file.createNewFile();
		Uri chime = MediaStoreStandIn.addTone(mContext, false, file, "Chime");
		receive("SET_PREF", "ringtoneUri", "String", "PrefValue", chime.toString());
		assertEquals(chime, Prefs.getSmsTonePref(mContext));
		assertEquals("Chime", tones.mSMSToneControls.mPickButton.getText().toString());
		assertTrue(Prefs.getUpgradedLiteToProPref(mContext));
	}

	// each friend's settings cursor opened for the import is closed: none keeps watching the settings
	@Test
	public void theLiteImportLeavesNoFriendSettingsCursorOpen() {
		Robolectric.setupContentProvider(LiteFriendSettingsStandIn.class, LiteFriendSettingsStandIn.AUTHORITY);
		for (String name : new String[] { "Ann", "Bob" })
			LiteFriendSettingsStandIn.addFriend(mContext, ContactsStandIn.addContact(mContext, name, "555 1234"), null, 3, 2, 1);
		FriendSettingsWrapper.upgradeLiteToPro(mContext);
		// Rows.of separates rows with ", ", so two pieces means both friends were imported.
		assertEquals(2, Rows.of(mContext, FriendSettingsProvider.FriendSettings.CONTENT_URI, "ledColour").split(", ").length);
		// A cursor left open would keep a content observer on the settings Uri; none may remain.
		assertEquals(0, shadowOf(mContext.getContentResolver()).getContentObservers(FriendSettingsProvider.FriendSettings.CONTENT_URI).size());
	}

	@Test
	public void preferenceRequestsAreAnsweredToTheAskerAndBooleansAreStoredToo() {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("nagtime", "60000").putBoolean("SMSPopup", true).commit();
		// The answer to a GET_PREF is a SET_PREF carrying the stored value, sent to the package
		// named in "ReplyTo".
		receive("GET_PREF", "nagtime", "String", "ReplyTo", LITE);
		receive("GET_PREF", "SMSPopup", "boolean", "ReplyTo", LITE);
		assertEquals("[SET_PREF nagtime 60000, SET_PREF SMSPopup true]", sentToLite().toString());
		receive("SET_PREF", "hideBody", "boolean", "PrefValue", true);
		assertTrue(Prefs.getBooleanPref(mContext, "hideBody"));
	}

	@Test
	public void anExpiredTrialOpensUnlockFromATonePickWhichRefusesAWrongCodeAndTheFreeBuildNeverExpires() {
		// Locking makes the trial count as expired.
		Prefs.setIsUnlockedPref(mContext, false);
		assertTrue(Prefs.isExpired(mContext));
		DefaultTabControls tones = Robolectric.buildActivity(DefaultTabControls.class).setup().get();
		// While expired, picking a tone opens the unlock activity instead.
		tones.mRingtoneControls.mPickButton.performClick();
		Intent intent = shadowOf(mContext).getNextStartedActivity();
		assertEquals(UnlockRingo.class.getName(), intent.getComponent().getClassName());
		Activity unlock = Robolectric.buildActivity(UnlockRingo.class, intent).setup().get();
		assertEquals("Your free trial of Ringo Pro has expired.", ((TextView) unlock.findViewById(R.id.UnlockStatusTextView)).getText().toString());
		((EditText) unlock.findViewById(R.id.UnlockCodeEditText)).setText("000000");
		unlock.findViewById(R.id.UnlockButton).performClick();
		assertEquals("That unlock code is not right. Please check it and try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(Prefs.getIsUnlockedPref(mContext));

		// The expiry check then clears the expired state and sets the unlocked pref.
		Prefs.checkForExpiry(mContext);
		assertFalse(Prefs.isExpired(mContext));
		assertTrue(Prefs.getIsUnlockedPref(mContext));
	}
}
