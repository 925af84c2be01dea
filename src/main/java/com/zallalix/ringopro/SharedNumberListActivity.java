/*
 * Shows the people who share a phone number with one contact, grouped by that number, and opens an
 * editor for whichever person is tapped. onCreate reads the contact id from the intent's data URI
 * and asks the contact accessor for number groups. addRowsFromSharers flattens those groups into
 * ShareRow entries in mRows. The adapter shows the number caption only on the first row of each
 * group. List positions index straight into mRows, so the click handler and the adapter must see
 * the same list.
 */
package com.zallalix.ringopro;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SharedNumberListActivity extends ListActivity {


    Uri mTargetUri;
    /**
     * One entry per shared number, each with all its users; it may be null, which leaves mRows
     * empty and the list blank.
     */
    ArrayList<ContactAccessorSdk5.NumberUsage> mSharers;
    /**
     * Backs the adapter; a clicked position is used directly as an index here.
     */
    ArrayList<ShareRow> mRows;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shared_number_list_activity);

        mTargetUri = getIntent().getData();
        
        // Long.valueOf throws NumberFormatException when the last path segment is not numeric; a
        // URI ending in /42 gives id 42.
        long targetId = Long.valueOf(mTargetUri.getLastPathSegment());
        
        mSharers = ContactAccessor.getInstance().personsSharingNumberWithPerson(this, targetId);
        mRows = new ArrayList<ShareRow>();
        
        addRowsFromSharers(targetId);
        
        ListAdapter adapter = new SharedNumberListAdapter(this, mRows);
        
        setListAdapter(adapter);
    }

    /**
     * A group is kept only when at least one of its users is not targetId, so a number used by the
     * target alone adds no rows. Each user in a kept group becomes a row unless an existing row
     * already matches it. mFirst is true only for the first row actually added from that group. If
     * every user of a group is a duplicate, no row from it carries the caption.
     */
    private void addRowsFromSharers(long targetId) {
        if (mSharers != null) {
            for (ContactAccessorSdk5.NumberUsage nu: mSharers) {
                boolean gotStranger = false;
                for (ContactAccessorSdk5.NumberUser user: nu.mUsers) {
                    if (user.mPersonId != targetId)
                        gotStranger = true;
                }
                
                if (gotStranger) {
                    boolean first = true;
                    for (ContactAccessorSdk5.NumberUser user: nu.mUsers) {
                        ShareRow newRow = new ShareRow(nu.mNumber, user.mName, user.mPersonId, first);
                        boolean gotIt = false;
                        for (ShareRow sr: mRows) {
                            if (newRow.matches(sr))
                                gotIt = true;
                        }
                        if (! gotIt) {
                            mRows.add(newRow);
                            first = false;
                        }
                    }
                }
            }
            
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        editRingoContact(position);
    }

    /**
     * Builds the friend URI from the row's person id and opens FriendEditor in edit mode on that
     * person.
     */
    private void editRingoContact(int position) {
        long pid = mRows.get(position).mPersonId;
        Uri sharerUri = ContactAccessor.getInstance().friendUriForId(String.valueOf(pid));
     
        Intent i = new Intent(Intent.ACTION_EDIT);
        i.setClass(this, FriendEditor.class);
        i.setData(sharerUri);
        startActivity(i);
    }
    
    private void editAndroidContact(int position) {
        long pid = mRows.get(position).mPersonId;
        Uri sharerUri = ContactAccessor.getInstance().friendUriForId(String.valueOf(pid));
     
        Intent intent = new Intent(Intent.ACTION_VIEW, sharerUri);
        startActivity(intent);
    }
    
    /**
     * One list line: a person under a shared number, with mFirst marking the row that shows the
     * number caption.
     */
    private class ShareRow {
        
        String mNumber;
        String mName;
        long mPersonId;
        boolean mFirst;
        
        ShareRow(String number, String name, long id, boolean first) {
            mNumber = number;
            mName = name;
            mPersonId = id;
            mFirst = first;
        }

        /**
         * Two rows match when they have the same person id and PhoneNumberUtils.compare treats the
         * numbers as the same phone number, so two formattings of one number still match.
         */
        public boolean matches(ShareRow that) {
            return this.mPersonId == that.mPersonId && PhoneNumberUtils.compare(this.mNumber, that.mNumber);
        }
    }
    
    public class SharedNumberListAdapter extends ArrayAdapter<ShareRow> {

        
        public SharedNumberListAdapter(Context context, ArrayList<ShareRow> objects) {
            // The base adapter inflates shared_number_list_item and fills friend_name with the
            // item's toString; getView then replaces that text with the person's name.
            super(context, R.layout.shared_number_list_item, R.id.friend_name, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            ShareRow row = getItem(position);
            
            ImageView divider = (ImageView)view.findViewById(R.id.divider);
            TextView sharedNumbers = (TextView)view.findViewById(R.id.shared_number);
            sharedNumbers.setText(row.mNumber + " :");
            
            // Both branches are needed because a recycled view may still carry the other
            // visibility; GONE also removes the space the caption takes.
            if (row.mFirst) {
                divider.setVisibility(View.VISIBLE);
                sharedNumbers.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
                sharedNumbers.setVisibility(View.GONE);
            }

            ContactPhotoView friendImage = (ContactPhotoView)view.findViewById(R.id.friend_image);
            // Shows the photo of the row's person in the item's ContactPhotoView.
            friendImage.setPersonIdImmediately(row.mPersonId);

            TextView friendName = (TextView)view.findViewById(R.id.friend_name);
            friendName.setText(row.mName);
            
            return view;
        }
        
    }
}
