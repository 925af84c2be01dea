/*
 * Lazily builds one shared SMS-unpacking object, choosing the subclass by the device SDK level and
 * loading it by name through reflection. Subclasses turn a received-SMS intent into parallel
 * sender and text lists. Two shared filters drop a listed sender number and bodies matching known
 * e-mail push formats; SmsAccessor3 applies both.
 */
package com.zallalix.ringopro;

import android.content.Intent;
import android.os.Build;

import java.util.Vector;

abstract public class SmsAccessor {
	static private SmsAccessor sInstance=null;
	 
	/**
	 * If reflection fails, the error is rethrown as IllegalStateException and sInstance stays
	 * null, so a later call tries again.
	 */
	static public SmsAccessor getInstance() {
		if (sInstance==null) {
			// Build.VERSION.SDK is a string, so "3" gives 3 and SmsAccessor3, while "4" or higher
			// gives SmsAccessor4.
			int sdkVersion = Integer.parseInt(Build.VERSION.SDK); 
			EPLog.i("SmsAccessor", "instatiating for SDK "+sdkVersion);
			
			String className;
			// Pick the implementation by SDK level
			if (sdkVersion<4) {  
				className = "com.zallalix.ringopro.SmsAccessor3";
			} else {
				className = "com.zallalix.ringopro.SmsAccessor4";
			}
		 
			Class<? extends SmsAccessor> clazz;
			try {
				clazz = (Class.forName(className)).asSubclass(SmsAccessor.class);
				sInstance = clazz.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		
		return sInstance;
	}
	
	abstract public int unpackMessages(Intent intent, Vector<String> senders, Vector<String> texts);

	public boolean isNumberToIgnore(String number) {
		// Senders whose messages are not reported.
		boolean toIgnore = false;
		// A null number is reported as not ignored.
		if (number != null) {
			if (number.equals("9016")) {
				toIgnore = true;
			}
		}
		return toIgnore;
	}

	public boolean isRecognisedEmailPush(String body) {
		
		boolean recognised = false;
		
		// A null body yields false; the second format needs both the prefix and the substring.
		if (body != null) {
			if (body.startsWith("VZWNMN:")) 
				recognised = true;
			else if ((body.startsWith("FRM:")) && (body.contains("MSG:x-ibm-push:"))) 
				recognised = true;
		}
		
		return recognised;
	}
}
