/*
 * Shows a web tone store inside a WebView and turns taps on tone file links into imports. onCreate
 * checks for an SD card, sets up the WebView with JavaScript and a bridge object, then loads the
 * store page with version, distributor and trial parameters. The WebView client catches each link:
 * tone files go to downloadTone, which picks the ringtone or notification type for a ToneImporter,
 * and other links load in the same view.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import java.net.URLEncoder;

public class GetRingtones extends Activity  {
	private static final String LOG_TAG = "GetRingtones";
	private WebView mWebView;
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		ExceptionHandler.register(this);
		FlurryAgent.onEvent("GetRingtones - OnCreate", null);

		setContentView(R.layout.get_ringtones);

        if (!ToneImporter.isPrimarySDCardAvailable())
        {
        	Toast toast = Toast.makeText(this, "You need an SD card to get tones", Toast.LENGTH_LONG);
        	toast.show();
    		finish();
        }

		// Initialize the WebView, load the URL,
		// enable JavaScript and expose a JavaScript interface
		this.mWebView = (WebView) this.findViewById(R.id.webview);
		WebSettings settings = mWebView.getSettings();

		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		this.mWebView.setWebViewClient(new MyWebViewClient());
		this.mWebView.addJavascriptInterface(new DemoJavaScriptInterface(), "demo");
	    
	    try
	    {
	    	// Both values are URL-encoded so spaces or ampersands in them cannot split the query
	    	// string.
	    	String urlStr = "https://toneshop.example/ringotones/android.php?android=1&userng=1&version=" + 
	    			 URLEncoder.encode(Prefs.getVersionName(this), "UTF-8") +
	    			 "&distributor=" +  URLEncoder.encode(Prefs.getVendorUrlFromModuleDescription(), "UTF-8");
	    	// Locked installs add trial=1 so the page can tell them apart from unlocked ones.
	    	if (!Prefs.getIsUnlockedPref(this))
	    	{
	    		urlStr += "&trial=1";
	    	}
	    	
			// If building the URL throws, the empty catch means nothing is loaded.
			mWebView.loadUrl(urlStr);
	    }
	    catch (Exception ex)
	    {
	    }
	}
	
	private class MyWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	Uri uri = null;
	    	
	    	if (url != null)
	    	{
	    		uri = Uri.parse(url);
	    	}
	    	String type = "";
	    	if (uri != null)
	    	{
	    		type = ToneImporter.mimeTypeForFile(uri.getLastPathSegment());
	    	}

	    	if (type.length() == 0)
	    	{
	    		// Not a downloadable MIME type, so we'll just load it in the webview
	    		view.loadUrl(url);
	    	}
	    	else
		    {
		    	// A tone file: import it as a ringtone, SMS tone or preview
	    		String param = uri.getQueryParameter("download");
	    		// With download and sms present the tone becomes a notification tone, with
	    		// download alone a ringtone, and with no download parameter a preview. For
	    		// example, "?download=1&sms=1" leads to downloadTone(url, false, false).
	    		if (param != null)
	    		{
	    			param = uri.getQueryParameter("sms");
	    			if (param != null)
	    			{
	    				downloadTone(url, false, false);
	    			}
	    			else
	    			{
	    				downloadTone(url, true, false);
	    			}
	    		}
	    		else
	    		{
	    			// Download a preview 
		    		downloadTone(url, false, true);
	    		}
		    }
	        return true;
	    }

	}
	
	
	final class MyWebChromeClient extends WebChromeClient {
	    @Override
	    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	        // Logs the alert text and confirms it, so page scripts go on without a dialog.
	        EPLog.d(LOG_TAG, message);
	        result.confirm();
	        return true;
	    }
	}

	final class DemoJavaScriptInterface {

	    public void clickOnAndroid() {
	        // Bridge calls come from page JavaScript off the UI thread, so the loadUrl is posted
	        // through mHandler to run on the main thread.
	        GetRingtones.this.mHandler.post(new Runnable() {
	            public void run() {
	                GetRingtones.this.mWebView.loadUrl("javascript:wave()");
	            }
	        });
	    }

	}
	
	private void downloadTone(String uri, boolean isRingtone, boolean isPreview)
	{
		FlurryAgent.onEvent("GetRingtones - downloadTone", null);
		
    	ToneImporter importer;    		
    	// Previews pass isRingtone false, so they are imported with the notification type and
    	// isPreview set.
    	if (isRingtone)
    	{
    		importer = new ToneImporter(this, uri, RingtoneManager.TYPE_RINGTONE, 
    				true, isPreview);
    	}
    	else
    	{
   			importer = new ToneImporter(this, uri, RingtoneManager.TYPE_NOTIFICATION, true,
					isPreview);
    	}
		importer.doImport();
	}
	
}
