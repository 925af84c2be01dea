/*
 * Launches the main activity through the launcher intent and checks, in one pass, its three tabs
 * and their content activities, the unlocked pref set by the expiry check, the media watchdog
 * start, and the two options-menu entries with the activities they open.
 */
package com.zallalix.ringopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowTabHost;

// The launcher's main screen
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void launcherOpensThreeTabsChecksExpiryStartsWatchdogAndMenuOpensHelpAndGetRingtones() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
		ActivityInfo info = mApp.getPackageManager().resolveActivity(launch, 0).activityInfo;
		assertEquals(ringopro.class.getName(), info.name);
		// The app is locked before launch, so the unlocked pref seen after setup comes from the
		// launch.
		assertFalse(Prefs.getIsUnlockedPref(mApp));
		ringopro main = Robolectric.buildActivity(ringopro.class, launch.setClassName(mApp, info.name)).setup().get();

		ShadowTabHost tabs = shadowOf(main.getTabHost());
		Class<?>[] contents = { DefaultTabControls.class, FriendsTabList.class, GroupsTabList.class };
		String[] labels = { "Tones", "Contacts", "Groups" };
		// Tab i must carry labels[i] and open contents[i].
		for (int i = 0; i < 3; i++) {
			main.getTabHost().setCurrentTab(i);
			ShadowTabHost.ShadowTabSpec spec = shadowOf(tabs.getCurrentTabSpec());
			assertEquals(labels[i], spec.getIndicatorLabel());
			assertEquals(contents[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
		}
		main.getTabHost().setCurrentTab(3);
		// There are only three tabs, so asking the shadow for the spec of tab 3 throws.
		assertThrows(IndexOutOfBoundsException.class, () -> tabs.getCurrentTabSpec());

		// the free build's expiry check unlocks it
		assertTrue(Prefs.getIsUnlockedPref(mApp));
		Intent watchdog = shadowOf(mApp).getNextStartedService();
		assertEquals(MediaWatchdogService.class.getName(), watchdog.getComponent().getClassName());
		assertEquals("com.zallalix.ringopro.INITIALISE_MEDIA_WATCHDOG", watchdog.getAction());

		RoboMenu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		// Two entries, Help and Get ringtones, each starting its own activity.
		assertEquals(2, menu.size());
		assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.HelpMenuId)));
		assertEquals(HelpDialog.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.GetRingtonesMenuId)));
		assertEquals(GetRingtones.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
