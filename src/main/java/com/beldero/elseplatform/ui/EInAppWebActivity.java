package com.beldero.elseplatform.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.ui.base.EBaseActivity;
import com.beldero.elseplatform.util.Typefaces;

/**
 * Shows the web page of the "web_url" extra inside the app.
 */
public class EInAppWebActivity extends EBaseActivity {

	public static final String WEB_URL = "web_url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inapp_web);

		TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
		txtHeader.setTypeface(Typefaces.get(this, getResources().getString(R.string.header_font)));
		ImageButton btnHeaderBack = (ImageButton) findViewById(R.id.btnHeaderBack);
		btnHeaderBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WebView webView = (WebView) findViewById(R.id.inAppWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this same view.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra(WEB_URL));
	}
}
