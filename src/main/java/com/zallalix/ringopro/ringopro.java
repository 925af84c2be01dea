/*
 * Serves as the main tabbed screen. On creation it registers the exception handler, runs the
 * expiry check, starts the media watchdog's initialisation, then builds the Tones, Contacts and
 * Groups tabs, each hosting its own activity through an Intent. The options menu comes from
 * common_menu: Help and Get Ringtones start their activities, and any other item returns false so
 * default handling applies.
 */
package com.zallalix.ringopro;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;

import com.nullwire.trace.ExceptionHandler;

public class ringopro extends TabActivity {

	static final String TAG = "ringopro";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionHandler.register(this);
		EPLog.d(TAG, "onCreate()");

		Prefs.checkForExpiry(this);
		MediaWatchdogService.startInitialise(this);

		TabHost tabHost = getTabHost();
		addTab(tabHost, "Tones", R.drawable.tones_active, DefaultTabControls.class);
		addTab(tabHost, "Contacts", R.drawable.contacts_active, FriendsTabList.class);
		addTab(tabHost, "Groups", R.drawable.groups_active, GroupsTabList.class);
	}

	/**
	 * The label is also the tab's tag, so each tab needs a distinct label.
	 */
	private void addTab(TabHost tabHost, String label, int icon, Class<?> content) {
		tabHost.addTab(tabHost.newTabSpec(label)
				.setIndicator(label, getResources().getDrawable(icon))
				.setContent(new Intent(this, content)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new MenuInflater(this).inflate(R.menu.common_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.HelpMenuId:
			startActivity(new Intent(this, HelpDialog.class));
			return true;
		case R.id.GetRingtonesMenuId:
			startActivity(new Intent(this, GetRingtones.class));
			return true;
		default:
			return false;
		}
	}
}
