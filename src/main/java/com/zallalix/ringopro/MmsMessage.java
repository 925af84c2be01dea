/*
 * Holds an MMS message's sender and subject exactly as passed to the constructor.
 */
package com.zallalix.ringopro;

class MmsMessage {
		String mSender;
		String mSubject;
		
		MmsMessage(String sender, String subject) { 
			mSender = sender;
			mSubject = subject;
		}
		
		String getSender() {
			return mSender;
		}
		
		String getSubject() {
			return mSubject;
		}
	}
