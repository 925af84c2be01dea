package com.zallalix.ringopro;

import android.content.Context;
import android.net.Uri;

public class FriendFinder {

    static final String TAG = "com.zallalix.ringopro.FriendFinder";

    static final boolean logThisFile = false;

    String mPersonName;

    String mOtherPersonNames;

    /**
     * -1 means no contact matched; getSmsToneForNumber uses it to choose between per-contact
     * settings and the SMS tone preference.
     */
    long mPersonId = -1;

    Uri mToneUri;

    String mRingtoneUri;

    int mContactPriority;

    int mLedColour = 0;

    int mVibeMode = 0;

    //
    // FriendFinder constructor for looking up contact data.
    //
    FriendFinder(Context context, String callerNumber, boolean callerNumDescription ) {
        // The lookup is handed this object, and the person fields read afterwards (mPersonId,
        // mPersonName, mOtherPersonNames) come from it.
        ContactAccessor.getInstance().findPersonForNumber(context, callerNumber, this);
    }

    //
    // FriendFinder constructor for one-shot getting the tone
    //
    FriendFinder(boolean toHistoryLog, Context aContext, String phoneNumber, boolean allowDefaultReplacement ) {
        mToneUri = getSmsToneForNumber(aContext, phoneNumber, toHistoryLog, allowDefaultReplacement);

    }

    //
    // After constructing, you can just grab the tone for immediate playback.
    //
    public Uri getSmsToneUri() {
        return mToneUri;
    }

    public String getRingtoneUri() {
        return mRingtoneUri;
    }

    public int getContactPriority() {
        return mContactPriority;
    }

    public int getLedColour() {
        return mLedColour;
    }

    public int getVibeMode() {
        return mVibeMode;
    }

    public String getPersonName() {
        return mPersonName;
    }

    public long getPersonId() {
        return mPersonId;
    }
    
    //
    // Looks up the contact for the number and returns their SMS tone, or the default SMS tone.
    //
    private Uri getSmsToneForNumber(Context aContext, String callerNumber, boolean toHistoryLog, boolean allowDefaultReplacement) {
        String logString;
        Uri tempUri;
        // Reset before the lookup so an unknown number reports no LED colour, no vibe mode and no
        // priority rather than leftover values.
        mLedColour = 0;
        mVibeMode = 0;
        mContactPriority = FriendSettingsProvider.FriendSettings.CONTACT_PRIORITY_NONE;

        ContactAccessor.getInstance().findPersonForNumber(aContext, callerNumber, this);

        // History lines are written only for a non-empty number, but the tone lookup below still
        // runs for null or empty input.
        if( callerNumber != null && callerNumber.length() != 0) {
            if( mPersonId == -1 )
                Prefs.mHistory.addHistory(toHistoryLog, Prefs.HistoryRecord.SENDER_LOOKUP, "That number isn't in your contacts.\n");
            else {
                Prefs.mHistory.addHistory(toHistoryLog, Prefs.HistoryRecord.SENDER_LOOKUP, "That matches your contact \"" + mPersonName + "\".\n");
                if(mOtherPersonNames != null && mOtherPersonNames.length()>0)
                    Prefs.mHistory.addHistory(toHistoryLog, Prefs.HistoryRecord.SENDER_LOOKUP, "Other contacts share this number: " + mOtherPersonNames + ".\nShared numbers are a frequent cause of confusion with Ringo. We suggest you try to avoid them.\n");
            }
        }
        //
        // If the contact is valid, check if they have a ringtone.
        //
        if ( mPersonId != -1 )
        {
            tempUri = getFriendToneForPerson(aContext, mPersonId, allowDefaultReplacement);
            logString = tempUri == null? "null": tempUri.toString();
            EPLog.i(TAG, "FriendFinder - Got tone for person: " + logString);
            // A contact set to "default" is swapped for the app's own SMS tone preference instead
            // of the default marker.
            if( Utils.isDefaultRingtone(tempUri) ) {
                //
                // We need to get the real default SMS tone.
                //
                tempUri = Prefs.getSmsTonePref(aContext);
                logString = tempUri == null? "null": tempUri.toString();
                EPLog.i(TAG, "FriendFinder - Person tone is default, replacing with real default: " + logString);
            }
            String personId = String.valueOf(mPersonId);
            // This is a separate wrapper with default replacement off. It only supplies LED, vibe
            // and priority, and is closed straight after.
            FriendSettingsWrapper friendWrapper = new FriendSettingsWrapper(null, aContext, personId, true, false);
            mLedColour = friendWrapper.getLedColour();
            mVibeMode = friendWrapper.getVibeMode();
            mContactPriority = friendWrapper.getContactPriority();
            friendWrapper.close();
        } else {
            tempUri = Prefs.getSmsTonePref( aContext );
            logString = tempUri == null? "null": tempUri.toString();
            EPLog.i(TAG, "FriendFinder - Unknown person, returning default :" + logString);
        }
        return tempUri;
    }

    //
    // Returns the reverse of the number, with only digits retained.
    //
    static String reverseNumber(String num) {
        // Null stays null, and input with no digits gives "". Example: "+1 (555) 0123" gives
        // "32105551".
        String revnum = null;
        if(num == null)
            return null;
        revnum = "";
        for (int i = num.length() - 1; i >= 0; --i ) {
            if(Character.isDigit((num).charAt(i)))
                revnum += num.charAt(i);
        }
        return revnum;
    }

    //
    // Matches the reversed numbers using "weak" matching to give a measure of
    // probability of matching.
    //
    static int matchNumbers( String r1, String r2 ) {
        // The strings are compared from their start. Because they are reversed, this counts shared
        // trailing digits of the original numbers. Null arguments throw.
        int matchingDigitCount = 0;

        //
        // Find as many matching digits as possible.
        //
        while( matchingDigitCount < r1.length() &&
                matchingDigitCount < r2.length() && 
                r1.charAt(matchingDigitCount) == r2.charAt(matchingDigitCount) ) {
            ++matchingDigitCount;
        }

        //
        // Now report a match if we got all r1, and all r2, or seem to match enough.
        //
        if( matchingDigitCount == r1.length() && r1.length() == r2.length() )
            return 10 + matchingDigitCount;    // It's a match!
        // Here the lengths differ or the match stopped early. Example: "32105551" vs "3210555"
        // gives 7. Fewer than 5 shared digits gives 0.
        if( matchingDigitCount >= 5 )
            return matchingDigitCount;  // Probably a match!
        return 0;                       // Definitely no match.
    }

    public static Uri getFriendToneForPerson( Context aContext, long personId, boolean allowDefaultReplacement ) {
        String personIdString = String.valueOf(personId);
        // A wrapper is opened and closed on every call. Nothing is cached.
        FriendSettingsWrapper friendSettingsWrapper = new FriendSettingsWrapper(null, aContext, personIdString, true, allowDefaultReplacement);
        Uri uri = friendSettingsWrapper.getToneUri();
        friendSettingsWrapper.close();
        return uri;
    }
}
