/*
 * Displays a contact's photo in an image button that fills this absolute layout, or a bundled
 * drawable when no photo is found. setPersonId loads the picture and records whether one exists.
 * Taps reach pickPicture only after setClickable(true), which launches a cropping image picker.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * UI Widget for selecting a new contact photo
 */
public class ContactPhotoButton extends AbsoluteLayout implements View.OnClickListener
{
    private Context mContext;
    ImageButton     mImageButton;
    
    public ContactPhotoButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        mImageButton = new ImageButton(context);
        mImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.addView(mImageButton, new AbsoluteLayout.LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0));
 
        // Apply the default state for selectability

        mImageButton.setFocusable(false);
        mImageButton.setFocusableInTouchMode(false);
   }

    @Override
    public void setClickable(boolean clickable)
    {
        // The toggle acts on the inner button, since it is the view that receives touches;
        // listener and focusability are set and cleared together.
        if (clickable)
        {
            mImageButton.setOnClickListener(this);
            mImageButton.setFocusable(true);
            mImageButton.setFocusableInTouchMode(true);
        }
        else
        {
            mImageButton.setOnClickListener(null);
            mImageButton.setFocusable(false);
            mImageButton.setFocusableInTouchMode(false);
        }
    }

    private long mPersonId;
    public void setPersonId(long personId)
    {
        mPersonId = personId;
        // A null bitmap means no photo was found, and mBitmap keeps that null so hasContactPicture
        // returns false.
        mBitmap = Utils.getContactPhoto(mContext, mPersonId, 0);  
        if (mBitmap != null)
        {
            mImageButton.setImageBitmap(mBitmap);
        
        }
        else
            mImageButton.setImageResource(R.drawable.contacts_active);
    }
    
    Bitmap mBitmap;
    public boolean hasContactPicture()
    {
        return (mBitmap != null);
    }

    @Override
    public void onClick(View v)
    {
        pickPicture();
    }
    
    public void pickPicture()
    {
        // mContext must be an Activity, because the intent is started through a cast to Activity
        // and the result returns there with request code 6.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        // Output size and aspect ratio use the same width and height values, so the crop frame's
        // shape matches the final image.
        intent.putExtra("outputX", ContactAccessorSdk5.CONTACT_BOOK_IMAGE_WIDTH);
        intent.putExtra("outputY", ContactAccessorSdk5.CONTACT_BOOK_IMAGE_HEIGHT);
        intent.putExtra("aspectX", ContactAccessorSdk5.CONTACT_BOOK_IMAGE_WIDTH);
        intent.putExtra("aspectY", ContactAccessorSdk5.CONTACT_BOOK_IMAGE_HEIGHT);
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", false);
        intent.putExtra("setWallpaper", false);
        intent.putExtra("return-data", true);
        ((Activity) mContext).startActivityForResult(intent, 6);
    }
}
