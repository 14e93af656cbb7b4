/*
 * Plays a video page in a WebView, loading the URL passed in the VIDEO_URL extra with JavaScript
 * enabled and keeping link navigation inside the view. The header back button finishes the screen.
 * On destroy the view is switched to a blank page so the loaded page stops.
 */
package com.beldero.elseplatform.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.ui.base.EBaseActivity;
import com.beldero.elseplatform.util.Typefaces;

public class EVideoActivity extends EBaseActivity {
	
	public static final String VIDEO_URL = "videoUrl";
	private WebView mWebView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_video);
		
		TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
		txtHeader.setTypeface(Typefaces.get(this, getResources().getString(R.string.header_font)));
		Button btnHeaderBack = (Button) findViewById(R.id.btnHeaderBack);
		btnHeaderBack.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
		btnHeaderBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EVideoActivity.this.finish();
			}
		});
		
		mWebView = (WebView) findViewById(R.id.videoWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Keep link navigation inside the webview
	    mWebView.setWebViewClient(new WebViewClient(){

	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url){
	            // Returning false makes the WebView load the link itself instead of handing it to
	            // another app.
	            return false;
	        }
	    });
	    
	    // Without extras nothing is loaded and the view stays empty.
	    if (getIntent().getExtras() != null) {
	    	String videoUrl = getIntent().getExtras().getString(VIDEO_URL);
	    	mWebView.loadUrl(videoUrl);
	    }		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Replacing the page on destroy stops any media the video page was still playing.
		mWebView.loadUrl("about:blank");
	}
}
