/*
 * Loads a URL given by the caller into an embedded WebView under the common header, whose back
 * button closes the screen.
 */
package com.beldero.elseplatform.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.ui.base.EBaseActivity;

/**
 * Shows the web page of the "web_url" extra inside the app.
 */
public class EInAppWebActivity extends EBaseActivity {

	public static final String WEB_URL = "web_url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inapp_web);

		setupHeader();

		WebView webView = (WebView) findViewById(R.id.inAppWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this same view.
		webView.setWebViewClient(new WebViewClient());
		// Callers must put WEB_URL in the intent; the page loads again on every create, including
		// after rotation.
		webView.loadUrl(getIntent().getStringExtra(WEB_URL));
	}
}
