/*
 * Shows the group titles loaded by GroupManager and, when one is tapped, opens GroupEditor with
 * that group's id.
 */
package com.zallalix.ringopro;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class GroupsTabList extends ListActivity {


	GroupManager mGroupManager = new GroupManager();

	private ListAdapter mAdapter;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This fills the group title and id arrays before the adapter is built over the titles.
		mGroupManager.getGroupsList(this, false);
		
		
        setContentView(R.layout.groups_tab_controls);
        
        setTitle("Pick Group");

		
		mAdapter = new ArrayAdapter<CharSequence>(this,
				R.layout.groups_tab_list_item,
				R.id.group_name,
				mGroupManager.mGroupTitles);
		
		setListAdapter(mAdapter);

	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		
		// The list position indexes mGroupIds directly, so it relies on that array staying
		// parallel to mGroupTitles.
		long groupId = mGroupManager.mGroupIds[position];
		
		
		Intent i = new Intent(Intent.ACTION_EDIT);
		i.setClass(this, GroupEditor.class);
		i.putExtra("groupId", groupId);
		
        startActivity(i);
	}

}
