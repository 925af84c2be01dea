/*
 * Mutable holder pairing a contact's display name with a phone number; both fields stay null until
 * their setters are called.
 */
package com.zallalix.ringopro;

public class ContactInfo
{
    private String mDisplayName;
    private String mPhoneNumber;
    public void setDisplayName(String displayName)
    {
       mDisplayName = displayName;
    }

    public String getDisplayName()
    {
       return mDisplayName;
    }

    public void setPhoneNumber(String phoneNumber)
    {
       mPhoneNumber = phoneNumber;
    }

    public String getPhoneNumber()
    {
       return mPhoneNumber;
    }
}
