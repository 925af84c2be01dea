/*
 * Shows a contact's photo scaled to fit the whole view, loaded lazily: setting a new person id
 * shows the placeholder and marks the photo pending, and fetchPhoto loads it once and skips repeat
 * calls until the id changes.
 */
package com.zallalix.ringopro;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

public class ContactPhotoView extends AbsoluteLayout {
	Bitmap 		mBitmap;
	private long 	mPersonId;
	ImageView 	mImageView;
	boolean 	mDone;
    private Context mContext;
	
	public ContactPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mImageView = new ImageView(context);
		mDone = false;
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView( mImageView, new AbsoluteLayout.LayoutParams( 
				LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT,
				0, 
				0));
	}

	public boolean isDone() {
		return mDone;
	}	
	
	public void fetchPhoto() {
		if ( ! mDone ) {
			mBitmap = null;
			// Negative ids skip the lookup, so the placeholder is shown; the default id of 0 is
			// still looked up.
			if (mPersonId > -1) {
				mBitmap = Utils.getContactPhoto(mContext, mPersonId, 0);
			}			
				
			if ( mBitmap != null ) {
				mImageView.setImageBitmap( mBitmap );
		    }
			else {
			    mImageView.setImageResource( R.drawable.contacts_active );			
			}
			mDone = true;
		}
	}
	
	public void setPersonIdLazy( long personId )
	{
		// Setting the same id again keeps a photo already loaded instead of forcing another fetch.
		if ( mPersonId != personId ) {
			mPersonId = personId;
		    mImageView.setImageResource( R.drawable.contacts_active );
			mDone = false;
		}
	}

	public void setPersonIdImmediately( long personId )
	{
		setPersonIdLazy(personId);
		fetchPhoto();
	}
	
}
