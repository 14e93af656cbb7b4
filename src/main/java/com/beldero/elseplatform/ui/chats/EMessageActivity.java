/*
 * Displays one pushed message passed in by the launching intent: an optional picture above an HTML
 * body rendered in a WebView. The picture, when present, opens a full image screen on tap, and any
 * link tapped in the body opens an in-app browser. The body comes from an asset template whose
 * placeholders are filled with the message's title and text and with theme colors before loading.
 * Without the extra, only a debug log line is written.
 */
package com.beldero.elseplatform.ui.chats;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.ui.EInAppWebActivity;
import com.beldero.elseplatform.ui.EPostImageActivity;
import com.beldero.elseplatform.ui.base.BaseLogeableActivity;
import com.beldero.elseplatform.util.EUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class EMessageActivity extends BaseLogeableActivity {
  public static final String TAG = "EMessageActivity";
  /**
   * Intent key under which callers must store a Serializable EMessage.
   */
  public static final String EXTRA_PUSH_OBJECT = "extra_push_object";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_else_message);
    ImageButton btnBack = (ImageButton) findViewById(R.id.btnHeaderBack);
    btnBack.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        finish();
      }
    });

    EMessage pushObject = null;
    if (getIntent().hasExtra(EXTRA_PUSH_OBJECT)) {
      Bundle bundle = getIntent().getExtras();
      // The cast assumes the extra really is an EMessage; any other Serializable throws
      // ClassCastException here.
      pushObject = (EMessage) bundle.getSerializable(EXTRA_PUSH_OBJECT);
    }
    // Records whether a picture is shown, which later picks the template's top margin.
    boolean image = false;

    if (pushObject != null) {
      final ImageView imgMessage = (ImageView) findViewById(R.id.messageImageView);
      final String pictureUrl = pushObject.getImageUrl();
      if (pictureUrl != null) {
        image = true;
        imgMessage.setVisibility(View.VISIBLE);
        // Picasso fetches and sets the image asynchronously, so the view may stay blank briefly.
        Picasso.with(this).load(pictureUrl).into(imgMessage);
        imgMessage.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            Intent intent = new Intent(EMessageActivity.this, EPostImageActivity.class);
            intent.putExtra(EPostImageActivity.IMAGE_URL, pictureUrl);
            startActivity(intent);
          }
        });
      } else {
        imgMessage.setVisibility(View.GONE);
      }

      WebView messageWebView = (WebView) findViewById(R.id.messageWebView);
      messageWebView.setBackgroundColor(Color.TRANSPARENT);
      messageWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
      messageWebView.setWebViewClient(new WebViewClient() {
        // Every link navigation is handed to EInAppWebActivity, and returning true keeps the
        // WebView itself on the message page.
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
          Intent intent = new Intent(EMessageActivity.this, EInAppWebActivity.class);
          intent.putExtra(EInAppWebActivity.WEB_URL, url);
          startActivity(intent);
          return true;
        }
      });
      try {
        String html = EUtils.loadFile("message_template.html", false, this);
        // Null title or text becomes an empty string so no raw placeholder is left visible;
        // replace() substitutes every occurrence.
        if (pushObject.getTitle() != null) {

          html = html.replace("@TITLE@", pushObject.getTitle());
        } else {
          html = html.replace("@TITLE@", "");
        }

        if (pushObject.getDescription() != null) {
          html = html.replace("@TEXT@", pushObject.getDescription());
        } else {
          html = html.replace("@TEXT@", "");
        }

        // The color int is printed as ARGB hex and the first two chars (alpha) are dropped, e.g.
        // 0xFF336699 gives "ff336699", then "336699".
        html = html.replace("@TITLECOLOR@",
            Integer.toHexString(getResources().getColor(R.color.header_text_color))
                .substring(2));
        html = html.replace("@TEXTCOLOR@",
            Integer.toHexString(getResources().getColor(R.color.base_text_color)).substring(2));
        html = html.replace("@BACKGROUNDCOLOR@",
            Integer.toHexString(getResources().getColor(R.color.screen_background_color))
                .substring(2));
        // Without a picture the body is pushed down 100px.
        html = html.replace("@MARGINTOP@", image ? "0px" : "100px");

        // The asset base URL lets relative references inside the template resolve to files in the
        // app's assets folder.
        messageWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html",
            "UTF-8", null);
      } catch (IOException e) {
        // If the template can't be read, the WebView simply stays empty.
        e.printStackTrace();
      }
    } else {
      Log.d(TAG, "no post object found");
    }
  }
}
