package com.zallalix.ringopro;

/** utility class for associating friendSettings ids with Contact id and lookup key */
public class FriendToFix
{
	public int mId;
	public int mFriendId;
	public String mLookupKey;

	FriendToFix(int id, int friendId, String lookupKey)
			{
		mId = id;
		mFriendId = friendId;
		mLookupKey = lookupKey;

	}

}
