/*
 * Exchanges single preference values between packages through broadcasts, each one addressed to a
 * PreferenceWorker class in the target package. requestPreference sends GET_PREF naming the
 * requesting package; the receiving side reads its default SharedPreferences and replies with
 * SET_PREF through sendPreference. A SET_PREF receipt writes and commits the value, then refreshes
 * the activity stored by the last requestPreference in this process. Values travel as a "String"
 * or "boolean" type tag.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// receives requests to set or read preferences and sends values between packages.
public class PreferenceWorker extends BroadcastReceiver
{
	/**
	 * Static so it outlives each receiver instance; only requestPreference sets it, and
	 * setPrefFromIntent reads it.
	 */
	static Activity mActivity;
	
	public void requestPreference( Activity activity, String prefName, String prefType, String fromPackage )
	{
		try
		{
			mActivity = activity;
			EPLog.i("PreferenceWorker", "Requesting " + prefName + " from " + fromPackage );

			Intent i1 = new Intent();
			// The class name is the package name plus ".PreferenceWorker", so the target must
			// declare its receiver under exactly that name.
			i1.setClassName(fromPackage, fromPackage + ".PreferenceWorker");
			i1.setAction("com.zallalix.ringopro.GET_PREF");
			i1.putExtra("PrefName", prefName );
			i1.putExtra("PrefType", prefType );
			// Names where the remote side sends its SET_PREF reply.
			i1.putExtra("ReplyTo", activity.getPackageName() );
			mActivity.sendBroadcast( i1 );
		}
		catch( Exception e )
		{
			EPLog.e("PreferenceWorker", "requestPreference", e );
		}
	}

	public void sendPreference( Context context, String prefName, String prefValue, String toPackage )
	{
		try
		{
			EPLog.i("PreferenceWorker", "sending " + prefName + " : " + prefValue + " to " + toPackage );
			
			Intent i1 = new Intent();
			i1.setClassName(toPackage, toPackage + ".PreferenceWorker");
			i1.setAction("com.zallalix.ringopro.SET_PREF");
			i1.putExtra("PrefName", prefName );
			i1.putExtra("PrefValue", prefValue );
			// The type tag tells setPrefFromIntent whether to use getStringExtra or
			// getBooleanExtra.
			i1.putExtra("PrefType", "String" );
			context.sendBroadcast( i1 );
		}
		catch( Exception e )
		{
			EPLog.e("PreferenceWorker", "sendPreference", e );
		}
	}

	
	public void sendPreference( Context context, String prefName, boolean prefValue, String toPackage )
	{
		try
		{
			EPLog.i("PreferenceWorker", "sending " + prefName + " : " + prefValue + " to " + toPackage );
			
			Intent i1 = new Intent();
			i1.setClassName(toPackage, toPackage + ".PreferenceWorker");
			i1.setAction("com.zallalix.ringopro.SET_PREF");
			i1.putExtra("PrefName", prefName );
			i1.putExtra("PrefValue", prefValue );
			i1.putExtra("PrefType", "boolean" );
			context.sendBroadcast( i1 );
		}
		catch( Exception e )
		{
			EPLog.e("PreferenceWorker", "sendPreference", e );
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		
		EPLog.i("PreferenceWorker","OnReceive " + action );

		// These are two separate checks; an action matching neither constant is only logged.
		if ( action.equals("com.zallalix.ringopro.SET_PREF") )
		{
			setPrefFromIntent( context, intent );
		}

		if ( action.equals("com.zallalix.ringopro.GET_PREF") )
		{
			getAndSendPrefFromIntent( context, intent );
		}
	}
	
	
	private void getAndSendPrefFromIntent( Context context, Intent intent )
	{
		String prefName = intent.getStringExtra("PrefName");
		String prefType = intent.getStringExtra("PrefType");
		String replyTo = intent.getStringExtra("ReplyTo");
		
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );

			// An unknown type sends no reply, and a missing key replies with null or false. A null
			// PrefType throws inside the try and is only logged.
			if ( prefType.equals("String") )
			{
				String prefValue = prefs.getString(prefName, null );
				sendPreference( context, prefName, prefValue, replyTo );
			}
			
			else if ( prefType.equals("boolean") )
			{
				boolean prefValue = prefs.getBoolean(prefName, false );
				sendPreference( context, prefName, prefValue, replyTo );
			}
		}
		catch( Exception e )
		{
			EPLog.e( "GetAndSendPrefFromIntent", "Exception: ", e );
		}
	}

	private void setPrefFromIntent( Context context, Intent intent )
	{
		String prefName = intent.getStringExtra("PrefName");
		String prefType = intent.getStringExtra("PrefType");
		
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
			SharedPreferences.Editor editor = prefs.edit();
			
			if ( prefType.equals("String") )
			{
				String prefValue = intent.getStringExtra("PrefValue");
				editor.putString( prefName, prefValue );
				EPLog.i("PreferenceWorker", "set pref " + prefName + " : " + prefValue );
			}
			
			else if ( prefType.equals("boolean") )
			{
				boolean prefValue = intent.getBooleanExtra("PrefValue", false);
				editor.putBoolean( prefName, prefValue );
				EPLog.i("PreferenceWorker", "set pref " + prefName + " : " + prefValue );
			}
			
			// Runs even for an unknown type, then committing no edits; commit writes
			// synchronously.
			editor.commit();
			
			// Non-null only after requestPreference ran in this process. The cast assumes that
			// activity is a DefaultTabControls, and any failure is caught below.
			if ( mActivity != null )
			{
				DefaultTabControls d = (DefaultTabControls) mActivity;
				
				d.updateAfterPrefsWorker();
			}
		}
		catch( Exception e )
		{
			EPLog.e( "setPrefFromIntent", "Exception: ", e );
		}
	}

}
