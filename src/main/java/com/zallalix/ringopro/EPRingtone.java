package com.zallalix.ringopro;

import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Pairs a URI and title with an android Ringtone that is created only when first needed.
 */
public class EPRingtone {
	
	static final boolean logThisFile = false;
	static final String TAG = "com.zallalix.ringopro.EPRingtone";

	Uri mUri = null;
	String mTitle;
	Ringtone mRingtone = null;
	
	public EPRingtone(Uri uri, String title)
	{
		mUri = uri;
		mTitle = title;
	}
	
	// returns null if the uri is not found on the device.
    public static EPRingtone getRingtone(Context context, Uri uri)
    {
    	// A media-store URI is accepted only if a row exists, its DATA path is non-null and that
    	// file exists. The result then has no Ringtone until makePlayable is called. Other URIs,
    	// and media queries that throw, get their Ringtone and title straight away.
    	EPRingtone result = null;
    	
    	if(!Utils.isMediaContentUri(uri)) {
    		// Not a media DB URI, so we have to ask the Ringtone Manager to find a playable version.
    		result = getPlayableRingtone(context, uri); 	
    	}
    	else {
	    	Cursor c;
	    	try {
	    		c = context.getContentResolver().query(uri, 
	    				new String[]{MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.DATA},
	    				null, null, null);
	    		
	    		if(c == null) {
	    			return null;
	    		}
	    	}
	    	catch (Exception e) {
	    		// This can throw a SecurityException if we don't have the permission to read the content. 
	    		EPLog.e(TAG, "Failed to find URI in media DB: "+uri.toString(), e);
				// We can't find the URI in the database, so we have to ask the Ringtone Manager to find a playable version.
	    		return getPlayableRingtone(context, uri);
	    	}
			int titleIndex = c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
			int dataIndex = c.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
	    	
			if(c.moveToFirst()) {
				String title;
				if(c.isNull(dataIndex)) {
					result = null;
				}
				else {
					String path = c.getString(dataIndex);
					File file = new File(path);
					if(file.exists() == false) {
						result = null;
					}
					else {
				    	title = c.getString(titleIndex);
				    	result = new EPRingtone(uri, title);
					}
				}
			}
			c.close();
    	}
    	
    	return result;
    }
    
    // Returns a playable ringtone, or null if creating it threw.
	public static Ringtone getRealRingtoneSafe(Context context, Uri uri)
	{
		Ringtone result = null;
		
		// RingtoneManager.getRingtone can itself return null, so callers must check the result
		// even when nothing was logged.
		try {
			result = RingtoneManager.getRingtone(context, uri);
		} catch (Exception e) {
			String logMsg = "getRingtoneSafe Exception for ";
			if(uri != null) {
				logMsg += uri.toString();
			}
			else {
				logMsg += "null";
			}
			EPLog.e(TAG, logMsg, e);
		} catch (StackOverflowError e) {
			// StackOverflowError is an Error, not an Exception, so it needs its own catch. Both
			// catches leave the result null.
			String problemMsg = "getRingtoneSafe StackOverflowError for ";
			if(uri != null) {
				problemMsg += uri.toString();
			}
			else {
				problemMsg += "null";
			}
			EPLog.e(TAG, problemMsg, e);
		}
				
		return result;
	}
	
	// Returns a ringtone that we are reasonably confident can be played without blowing up.
	public static EPRingtone getPlayableRingtone(Context context, Uri uri)
	{
		EPRingtone result;
		try {
			// The empty title is a placeholder, replaced by the Ringtone's own title once it is
			// playable.
			result = new EPRingtone(uri, "");

			if(result.makePlayable(context)) {
				result.mTitle = result.mRingtone.getTitle(context);
			}
			else {
				result = null;
			}
		} catch (Exception e) {
			EPLog.e(TAG, "Exception in getPlayableRingtone", e);
			result = null;
		}
		
		return result;				
	}
	
	public void setRingtone(Ringtone ringtone)
	{
		mRingtone = ringtone;
	}
	
    public String getTitle(Context context)
    {
    	return mTitle;
    	
    }

    public boolean makePlayable(Context context)
    {
    	// The underlying Ringtone is only created once.
    	if(mRingtone == null) {
    		// A failed attempt leaves mRingtone null, so the next call tries again.
    		mRingtone = getRealRingtoneSafe(context, mUri);
    	}
    	
    	return mRingtone != null ? true : false;
    }


    /**
     * This and the two methods below do nothing, or report false, while no Ringtone exists.
     */
    public boolean isPlaying()
    {
    	return mRingtone != null ? mRingtone.isPlaying() : false;
    }


    public void play()
    {
    	if(mRingtone != null) {
    		mRingtone.play();
    	}
    }

    public void stop()
    {
    	if(mRingtone != null) {
    		mRingtone.stop();
    	}
    }
}
