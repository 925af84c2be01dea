/*
 * Reads the raw PDUs from an SMS intent's "pdus" extra and parses each with the GSM SmsMessage
 * API. Parts that fail to parse or match a skip rule are dropped. unpackMessages appends each kept
 * part's sender and display body to the caller's vectors.
 */
package com.zallalix.ringopro;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;

import java.util.Vector;

public class SmsAccessor3 extends SmsAccessor {

	static final String TAG="com.zallalix.ringopro.SmsAccessor3";

	SmsAccessor3() {}

	/**
	 * A missing extras bundle or "pdus" entry throws inside the try and returns null.
	 */
	private SmsMessage[] getMessagesFromIntent(Intent intent)
	{
		SmsMessage retMsgs[] = null;
		Bundle bdl = intent.getExtras();
		try{   
			Object pdus[] = (Object [])bdl.get("pdus");
			retMsgs = new SmsMessage[pdus.length];
			// s is the next free slot: with three PDUs and the second skipped, slots 0 and 1 are
			// filled and slot 2 stays null.
			int s = 0;
			for(int n = 0; n < pdus.length; n++) {
				
				EPLog.e(TAG, "got a part in SmsAccessor3");
				
				byte[] byteData = (byte[])pdus[n];
				SmsMessage sms=null;
				try {
					sms = SmsMessage.createFromPdu(byteData);
				} catch (Exception e1) {
					// The part can't be parsed; it is skipped.
					EPLog.i(TAG, "exception from this part");
				} catch (OutOfMemoryError e1) { 
					// OutOfMemoryError is not an Exception, so it needs its own catch; sms stays
					// null and the part is dropped.
					EPLog.i(TAG, "OutOfMemoryError from this part");
				}
				
				boolean isPush = (sms != null) && isRecognisedEmailPush(sms.getMessageBody());  
				
				boolean numberToIgnore = (sms != null) && isNumberToIgnore(sms.getOriginatingAddress());
				
		
				// Skip flash (class 0), replacement, e-mail push and ignored-sender parts.
				if ((sms != null) && (sms.getMessageClass() != SmsMessage.MessageClass.CLASS_0) 
								  && (!sms.isReplace())
								  && (!isPush)
								  && (!numberToIgnore)
								    ) {
					retMsgs[s++] = sms;	
					EPLog.i(TAG, "usign this part");
				} else {
					EPLog.i(TAG, "ignoring this part");
				}
			}
			return retMsgs;
		}  
		catch(Exception e){
			EPLog.e(TAG, "fail", e);
			return retMsgs;
		}
	}
	
	/**
	 * Returns how many sender/body pairs were appended.
	 */
	public int unpackMessages(Intent intent, Vector<String> senders, Vector<String> texts) {
		SmsMessage [] msg = getMessagesFromIntent(intent);
		int count = 0;
		
		if (msg == null) {
			EPLog.i(TAG, "msg == null, ignoring");
		} else {
			
			for (int i=0; i<msg.length; i++) {
				// Null entries are the unused trailing slots left by skipped parts.
				if (msg[i] != null) {
				
					String from = null;
					
					if (msg[i].isEmail()) {
						from = msg[i].getEmailFrom();
					} else {
						try {
							from = msg[i].getOriginatingAddress();
						} catch (Exception e) {
							// The sender stays null if the address can't be read.
						}
					}
					
					String body = msg[i].getDisplayMessageBody();
					
					// A null sender is still added so index i of senders and texts names the same
					// message.
					senders.add(from);
					texts.add(body);
					count++;
					
								
				} else {
					EPLog.i(TAG, "msg[i] == null");
				}
			}
		}
		
		return count;
	}
}
