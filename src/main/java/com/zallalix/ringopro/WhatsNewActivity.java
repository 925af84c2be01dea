/*
 * Registers the exception handler, then loads into a WebView the page whose address is the
 * whats_new_link string resource.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.nullwire.trace.ExceptionHandler;

public class WhatsNewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionHandler.register(this);
		setContentView(R.layout.whats_new_activity);

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl(getString(R.string.whats_new_link));
	}
}
