/*
 * Turns an incoming SMS broadcast Intent into sender and body strings. It parses each raw PDU in
 * the Intent's "pdus" extra, logs its details and keeps only ordinary parts. unpackMessages then
 * copies the kept parts into caller-supplied vectors.
 */
package com.zallalix.ringopro;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.Vector;

public class SmsAccessor4 extends SmsAccessor {

	static final String TAG="com.zallalix.ringopro.SmsAccessor4";
	static final boolean logThisFile=true;
	
	SmsAccessor4() {}

	/**
	 * Returns an array as long as the PDU list, with the kept parts packed from index 0 and null
	 * in the remaining slots. For example, with three PDUs where the second is a replace message,
	 * the result is [p0, p2, null]. If the extras or the "pdus" entry are missing, the exception
	 * comes before allocation and null is returned.
	 */
	private SmsMessage[] getMessagesFromIntent(Intent intent)
	{
		SmsMessage retMsgs[] = null;
		Bundle bdl = intent.getExtras();
		try{   
			Object pdus[] = (Object [])bdl.get("pdus");
			retMsgs = new SmsMessage[pdus.length];
			int s = 0;
			for(int n = 0; n < pdus.length; n++) {
				
				EPLog.e(TAG, "got a part in SmsAccessor4");
				
				SmsMessage sms= null;
				byte[] byteData = (byte[])pdus[n];
				// A part that fails to parse, even by running out of memory, leaves sms null and
				// is not stored.
				try {
					sms = SmsMessage.createFromPdu(byteData);
				} catch (Exception e) {
					EPLog.e(TAG, "exception from this part");
				} catch (OutOfMemoryError e) { 
					EPLog.e(TAG, "OutOfMemoryError from this part");
				}
				
				// Parts are stored only inside this branch, so a part is kept only when it parsed
				// and logThisFile is true.
				if(logThisFile&&sms!=null){
					
					boolean isPush = isRecognisedEmailPush(sms.getMessageBody());  

					boolean numberToIgnore = isNumberToIgnore(sms.getOriginatingAddress());
			
					EPLog.e(TAG, "isPush "+isPush);
					EPLog.e(TAG, "numberToIgnore "+numberToIgnore);
					EPLog.e(TAG, "Protocol identifier "+sms.getProtocolIdentifier());
					EPLog.e(TAG, "Message class "+sms.getMessageClass());
					EPLog.e(TAG, "getIndexOnIcc "+sms.getIndexOnIcc());
					EPLog.e(TAG, "isReplace "+sms.isReplace());
					EPLog.e(TAG, "isCphsMwiMessage "+sms.isCphsMwiMessage()); // voicemail indication
					EPLog.e(TAG, "isMWIClearMessage (ignored!)"+sms.isMWIClearMessage());
					EPLog.e(TAG, "isMWISetMessage (ignored!)"+sms.isMWISetMessage());
					EPLog.i(TAG, "isMwiDontStore " + sms.isMwiDontStore());
					
					if (sms.getMessageBody()==null) {
						EPLog.e(TAG, "Message body is null");
					} else {
						EPLog.e(TAG, "Message body length "+sms.getMessageBody().length());
					}
					EPLog.e(TAG, "isStatusReportMessage (ignored!)"+sms.isStatusReportMessage());
					
					logPdu(byteData);

					
					// Skip replacement, voicemail-indication, don't-store, e-mail push
					// and ignored-sender parts.
					if (
						    (!sms.isReplace())
							&& (!sms.isCphsMwiMessage())
						    && (!sms.isMwiDontStore())  
						    && (!isPush)
						    && (!numberToIgnore) 
					) {
					// s advances only for accepted parts, which keeps them contiguous.
					retMsgs[s++] = sms;	
					EPLog.e(TAG, "using this part");
					} else {
						EPLog.e(TAG, "ignoring this part");
					}
				}
			}
			return retMsgs;
		}  
		catch(Exception e){
			EPLog.e(TAG, "Exception in getMessagesFromIntent", e);
			return retMsgs;
		}
	}
	
	/**
	 * Each byte becomes two lowercase hex digits, and negative bytes print unsigned. For example,
	 * 0x0a and -1 give "pdu = { 0a, ff,  };".
	 */
	private void logPdu(byte[] byteData) {
		String s  = "pdu = { ";
		for (int i=0; i<byteData.length;i++) {
			s += String.format("%02x, ", byteData[i]);
		}
		s += " };";
		EPLog.e(TAG, s);
	}
	
	/**
	 * Appends one sender and one body for each non-null part, so the two vectors stay
	 * index-aligned. Returns the number of pairs added, which is 0 when nothing could be parsed.
	 */
	public int unpackMessages(Intent intent, Vector<String> senders, Vector<String> texts) {
		SmsMessage [] msg = getMessagesFromIntent(intent);
		int count = 0;
		
		if (msg == null) {
			EPLog.e(TAG, "msg == null, ignoring"); 
		} else {
			
			for (int i=0; i<msg.length; i++) {
				if (msg[i] != null) {
				
					String from = null;
					
					// Messages from an email gateway take their sender from the email field
					// instead of the originating address.
					if (msg[i].isEmail()) {
						from = msg[i].getEmailFrom(); 
						EPLog.i(TAG, "Is email, from " + from);
					} else {
						try {
							from = msg[i].getOriginatingAddress();
							EPLog.i(TAG, "From " + from);
						} catch (Exception e) {
							// The sender stays null if the address can't be read.
						}
					}
					
					String body = msg[i].getDisplayMessageBody();
					
					senders.add(from);
					texts.add(body);
					count++;
					
								
				} else {
					EPLog.e(TAG, "msg[i] == null");
				}
			}
		}
		
		return count;
	}
}
