/*
 * The sample is entered with seed, then the package manager resolves the launcher intent and the
 * resolved activity is started. The test then walks the tabs by index, starting each tab's
 * activity from its spec's intent. Tone and contact tabs add a summary to mOut and are drawn to a
 * PNG; other tabs are started but neither described nor drawn. The walk ends when moving to an
 * index past the last tab throws IndexOutOfBoundsException, after which the summary is printed
 * once.
 */
package com.zallalix.ringopro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.FileOutputStream;

import standin.ContactsStandIn;
import standin.Host;
import standin.MediaStoreStandIn;

// The start (README "Start"): mvn -q test -Dtest=RingoProStart
// Starts the app as the launcher does on a small sample, prints what its tabs show and draws them to target/.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RingoProStart {
	Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Collects every summary line; printed only at the end of start.
	 */
	StringBuilder mOut = new StringBuilder();

	// The sample, entered through the stand-ins and the app's own paths: ids of Ann, Bob, Cid, Dora, group Friends
	static long[] seed(Context context) throws Exception {
		// Both tone files are empty, made by tone(); Bells becomes the default ringtone and Chime
		// the SMS tone.
		Uri bells = MediaStoreStandIn.addTone(context, false, tone(context, "bells.ogg"), "Bells");
		Uri chime = MediaStoreStandIn.addTone(context, true, tone(context, "chime.ogg"), "Chime");
		DefaultRingToneControls.setDefaultRingtoneUri(context, bells);
		Prefs.setSmsTonePref(context, chime);

		long ann = ContactsStandIn.addContact(context, "Ann Archer", "555-0101");
		long bob = ContactsStandIn.addContact(context, "Bob Baker", "555-0102");
		long cid = ContactsStandIn.addContact(context, "Cid Cole", "555-0103");
		// Dora has no phone number, only an email address.
		long dora = ContactsStandIn.addContact(context, "Dora Dee");
		ContactsStandIn.addEmail(context, dora, "dora@example.org");
		long friends = ContactsStandIn.addGroup(context, "Friends", null);
		ContactsStandIn.addToGroup(context, ann, friends);
		ContactsStandIn.addToGroup(context, cid, friends);
		ContactsStandIn.star(context, bob);
		// A solid 96x96 bitmap stored as Ann's photo, so her row carries the photo mark.
		Bitmap photo = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		ContactAccessor.getInstance().storePhoto(context, photo, ann);
		// as FriendEditor sets them: Bob priority; Cid ignore, send to voicemail, own ringtone and SMS tone
		FriendSettingsWrapper fs = new FriendSettingsWrapper(null, context, String.valueOf(bob), false, false);
		fs.setContactPriority(FriendSettingsProvider.FriendSettings.CONTACT_PRIORITY_PRIORITY);
		fs.close();
		fs = new FriendSettingsWrapper(null, context, String.valueOf(cid), false, false);
		fs.setContactPriority(FriendSettingsProvider.FriendSettings.CONTACT_PRIORITY_IGNORE);
		fs.setToneUri(chime);
		fs.close();
		ContactAccessor ca = ContactAccessor.getInstance();
		ContentValues values = new ContentValues();
		// Voicemail and custom ringtone are written through ContactAccessor's column names to
		// every record related to Cid's friend uri.
		values.put(ca.People_SEND_TO_VOICEMAIL, 1);
		values.put(ca.People_CUSTOM_RINGTONE, bells.toString());
		ca.doUpdateForRelatedContacts(context, ca.friendUriForId(String.valueOf(cid)), values, null, null);
		return new long[] { ann, bob, cid, dora, friends };
	}

	static File tone(Context context, String name) throws Exception {
		File f = new File(context.getFilesDir(), name);
		// Creating the stream makes an empty file, truncating one that already exists.
		new FileOutputStream(f).close();
		return f;
	}

	@Test
	public void start() throws Exception {
		Host.install();
		seed(mContext);

		// Pinned to this package, so only the app's own launcher activity can match.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mContext.getPackageName());
		ActivityInfo info = mContext.getPackageManager().resolveActivity(launch, 0).activityInfo;
		// The same intent, now with an explicit class, starts the resolved activity; the cast
		// assumes it is the ringopro tab screen.
		ringopro main = (ringopro) start(Class.forName(info.name), launch.setClassName(info.packageName, info.name));
		mOut.append("launcher intent -> ").append(info.name).append('\n');

		// Robolectric's TabHost starts no tab contents: each tab's activity is started from its spec's intent
		TabHost tabs = main.getTabHost();
		try {
			// No end condition; the loop ends only through the exception caught below.
			for (int i = 0;; i++) {
				tabs.setCurrentTab(i);
				ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(tabs).getCurrentTabSpec());
				Intent content = spec.getContentAsIntent();
				mOut.append("tab \"").append(spec.getIndicatorLabel()).append("\" -> ").append(content.getComponent().getClassName()).append('\n');
				Activity tab = start(Class.forName(content.getComponent().getClassName()), content);
				// Any other tab reaches continue and is neither described nor drawn.
				if (tab instanceof DefaultTabControls)
					showTones(tab);
				else if (tab instanceof FriendsTabList)
					showContacts((FriendsTabList) tab);
				else
					continue;
				draw(tab, "start-" + spec.getIndicatorLabel());
			}
		} catch (IndexOutOfBoundsException noMoreTabs) {
		}
		System.out.print("\n---- Ringo Pro start ----\n" + mOut);
	}

	static Activity start(Class<?> activity, Intent intent) {
		Activity a = Robolectric.buildActivity(activity.asSubclass(Activity.class), intent).setup().get();
		// Runs the work posted during setup before the test reads the views.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	void showTones(Activity tones) {
		for (int id : new int[] { R.id.DefaultRingToneControls, R.id.DefaultSMSToneControls }) {
			ToneControlButtons controls = (ToneControlButtons) tones.findViewById(id);
			mOut.append("  ").append(text(controls, R.id.Label)).append(": [").append(controls.mPickButton.getText()).append("] (play button)\n");
		}
		mOut.append("  [").append(((TextView) tones.findViewById(R.id.SettingsButton)).getText()).append("]\n  toggles:");
		for (int id : new int[] { R.id.SilentButton, R.id.VibeButton, R.id.NormalButton, R.id.timeOutButton, R.id.quietHoursButton })
			mOut.append(' ').append(tones.getResources().getResourceEntryName(id));
		// The ringer mode indexes the array: AudioManager's silent, vibrate and normal modes are
		// 0, 1 and 2.
		int mode = ((AudioManager) tones.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
		mOut.append("\n  ringer mode ").append(new String[] { "silent", "vibrate", "normal" }[mode]).append(", Time Out ")
				.append(Prefs.isTimeOut(tones) ? "on" : "off").append(", Quiet Hours ").append(Prefs.quietHoursDescription(tones)).append('\n');
	}

	void showContacts(FriendsTabList contacts) {
		ListView list = contacts.getListView();
		mOut.append("  display groups:");
		// Only the first mNumberOfGroups titles are valid entries.
		for (int i = 0; i < contacts.mGroupManager.mNumberOfGroups; i++)
			mOut.append(i == 0 ? " " : ", ").append(contacts.mGroupManager.mGroupTitles[i]);
		mOut.append("\n  header: ").append(contacts.mHeaderGroupName.getText()).append('\n');
		// Starts after the header views, so only contact rows are printed.
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
			mOut.append("  ").append(row(list, i)).append('\n');
	}

	// what a row of the Contacts tab shows: name, ringtone, SMS tone, marks
	static String row(ListView list, int position) {
		// A fresh row from the adapter, with no recycled view.
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder s = new StringBuilder().append(text(row, R.id.friend_name)).append(" | ring: ").append(text(row, R.id.friend_ring_tone))
				.append(" | sms: ").append(text(row, R.id.friend_sms_tone)).append(" |");
		// Only a BitmapDrawable counts as a photo; any other drawable is taken as the placeholder.
		if (((ContactPhotoView) row.findViewById(R.id.friend_image)).mImageView.getDrawable() instanceof BitmapDrawable)
			s.append(" photo");
		for (int id : new int[] { R.id.priority_image, R.id.ignore_image, R.id.voicemail_image })
			if (row.findViewById(id).getVisibility() == View.VISIBLE)
				s.append(' ').append(row.getResources().getResourceEntryName(id).replace("_image", ""));
		return s.toString();
	}

	static CharSequence text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText();
	}

	void draw(Activity activity, String name) throws Exception {
		View content = activity.findViewById(android.R.id.content);
		// Sized to the laid-out content; a zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// the window's background first, as the phone shows the content on it
		Drawable background = activity.getWindow().getDecorView().getBackground();
		background.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		background.draw(canvas);
		content.draw(canvas);
		// Relative to the working directory, so target/ must already exist there.
		File png = new File("target/" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		mOut.append("  drawn: ").append(png).append('\n');
	}
}
