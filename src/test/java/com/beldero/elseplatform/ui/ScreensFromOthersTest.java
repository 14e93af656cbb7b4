/*
 * Drives several single-purpose screens and checks what each shows and what it hands back. These
 * are the travel-period calendar's result, the URL loaded by the video and in-app web screens, the
 * HTML the message screen renders and where its taps lead, and the post image screen loading a
 * file saved to the backend. Each test builds its activity with an intent carrying the extras that
 * screen reads. It runs setup, so create, start and resume have all happened, and then inspects
 * the activity and its views through Robolectric shadows.
 */
package com.beldero.elseplatform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.beldero.elseplatform.BackendTestCase;
import com.beldero.elseplatform.R;
import com.beldero.elseplatform.model.PushObject;
import com.beldero.elseplatform.ui.chats.EMessage;
import com.beldero.elseplatform.ui.chats.EMessageActivity;
import com.parse.ParseFile;
import com.squareup.timessquare.CalendarPickerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.Calendar;
import java.util.Date;

public class ScreensFromOthersTest extends BackendTestCase {

    /**
     * Gives local midnight of today shifted by the given number of days, so the result can equal
     * the day values the travel screen returns. Zeroing the time fields first keeps the value on
     * midnight whatever time the test runs: days = 3 on a Monday at 15:40 gives Thursday
     * 00:00:00.000.
     */
    private static Date daysFromToday(int days) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Adding to DAY_OF_MONTH carries over into the next month or year, so a run near a month's
        // end still lands on the right day.
        day.add(Calendar.DAY_OF_MONTH, days);
        return day.getTime();
    }

    /**
     * A fresh activity with no extras on each call; after setup its menu and calendar are ready to
     * be clicked.
     */
    private ETravelPeriodActivity openTravelPeriod() {
        return Robolectric.buildActivity(ETravelPeriodActivity.class, new Intent(app, ETravelPeriodActivity.class)).setup().get();
    }

    @Test
    public void travelPeriodReturnsFirstAndLastSelectedDay() {
        ETravelPeriodActivity activity = openTravelPeriod();
        assertEquals(app.getString(R.string.select_a_travel_period), activity.getActionBar().getTitle());
        CalendarPickerView calendar = (CalendarPickerView) activity.findViewById(R.id.calendar_view);
        calendar.selectDate(daysFromToday(3));
        calendar.selectDate(daysFromToday(10));
        // clickMenuItem sends the item to the activity's options handling as a real tap would, so
        // the screen builds its result from the two selected days.
        shadowOf(activity).clickMenuItem(R.id.action_travel_done);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(daysFromToday(3), shadow.getResultIntent().getSerializableExtra("start_date"));
        assertEquals(daysFromToday(10), shadow.getResultIntent().getSerializableExtra("end_date"));
    }

    @Test
    public void travelPeriodEmptyGivesNoDatesAndNothingSelectedGivesNoResult() {
        // Two separate instances. The empty action must finish with RESULT_OK and an intent with
        // no extras at all, not an empty bundle. Done with no day selected must finish with
        // RESULT_CANCELED instead.
        ETravelPeriodActivity emptied = openTravelPeriod();
        shadowOf(emptied).clickMenuItem(R.id.action_travel_empty);
        assertEquals(Activity.RESULT_OK, shadowOf(emptied).getResultCode());
        assertNull(shadowOf(emptied).getResultIntent().getExtras());
        assertTrue(emptied.isFinishing());

        ETravelPeriodActivity untouched = openTravelPeriod();
        shadowOf(untouched).clickMenuItem(R.id.action_travel_done);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(untouched).getResultCode());
        assertTrue(untouched.isFinishing());
    }

    @Test
    public void videoScreenLoadsTheUrlOfItsExtra() {
        Intent intent = new Intent(app, EVideoActivity.class).putExtra(EVideoActivity.VIDEO_URL, "http://127.0.0.1:1337/video");
        EVideoActivity activity = Robolectric.buildActivity(EVideoActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.videoWebView);
        assertEquals("http://127.0.0.1:1337/video", shadowOf(webView).getLastLoadedUrl());
        // The header back button is expected to finish the screen.
        activity.findViewById(R.id.btnHeaderBack).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Puts only the non-null arguments, so a null leaves the key absent instead of storing null;
     * the all-null case further down depends on this.
     */
    private static EMessage message(String title, String text, String imageUrl) {
        PushObject post = new PushObject();
        if (title != null) {
            post.put("title", title);
        }
        if (text != null) {
            post.put("text", text);
        }
        if (imageUrl != null) {
            post.put("image_url", imageUrl);
        }
        return new EMessage(post);
    }

    private EMessageActivity openMessage(EMessage message) {
        // EMessage is passed as an extra and read back with getSerializableExtra elsewhere, so it
        // must stay serializable.
        Intent intent = new Intent(app, EMessageActivity.class).putExtra(EMessageActivity.EXTRA_PUSH_OBJECT, message);
        return Robolectric.buildActivity(EMessageActivity.class, intent).setup().get();
    }

    @Test
    public void messageScreenFillsTheTemplateAndOpensImageAndLinks() {
        EMessageActivity activity = openMessage(message("Welcome", "See <a href=\"http://127.0.0.1:1337/page\">this</a>", "http://127.0.0.1:1337/post.png"));
        WebView webView = (WebView) activity.findViewById(R.id.messageWebView);
        // The message page is loaded with loadDataWithBaseURL, so the last such call holds the
        // filled-in template.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("<h1>Welcome</h1>"));
        assertTrue(page.data.contains("See <a href=\"http://127.0.0.1:1337/page\">this</a>"));
        // With an image present the text block sits at a 0px top margin; the test without an image
        // expects 100px.
        assertTrue(page.data.contains("margin-top: 0px"));
        assertFalse(page.data.contains("@"));

        ImageView image = (ImageView) activity.findViewById(R.id.messageImageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        // Tapping the image must start EPostImageActivity with the same URL under "imageUrl".
        image.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(EPostImageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1337/post.png", opened.getStringExtra("imageUrl"));

        // A link in the page is intercepted: the client returns true, so the web view does not
        // navigate, and EInAppWebActivity is started with the link under "web_url".
        // getNextStartedActivity removes each intent it returns, so this second call yields the
        // link's activity and not the image screen again.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:1337/page"));
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(EInAppWebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1337/page", opened.getStringExtra("web_url"));
    }

    @Test
    public void messageWithoutTitleTextOrImage() {
        EMessageActivity activity = openMessage(message(null, null, null));
        String page = shadowOf((WebView) activity.findViewById(R.id.messageWebView)).getLastLoadDataWithBaseURL().data;
        // A missing title or text must render as an empty element, not as the word null.
        assertTrue(page.contains("<h1></h1>"));
        assertTrue(page.contains("<div></div>"));
        assertTrue(page.contains("margin-top: 100px"));
        // With no image URL the view is GONE, so it takes no space, rather than merely INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.messageImageView).getVisibility());
    }

    @Test
    public void webAndImageScreensLoadTheirExtra() throws Exception {
        Intent web = new Intent(app, EInAppWebActivity.class).putExtra("web_url", "http://127.0.0.1:1337/page");
        EInAppWebActivity webActivity = Robolectric.buildActivity(EInAppWebActivity.class, web).setup().get();
        assertEquals("http://127.0.0.1:1337/page", shadowOf((WebView) webActivity.findViewById(R.id.inAppWebView)).getLastLoadedUrl());

        // Real image bytes are saved as a ParseFile so the screen downloads through a backend URL.
        // getUrl is only set once the save completes, hence the awaitSave before reading it.
        ParseFile file = new ParseFile("post.png", app.getResources().openRawResource(R.drawable.elseglobe_logo).readAllBytes());
        awaitSave(file::saveInBackground);
        Intent image = new Intent(app, EPostImageActivity.class).putExtra("imageUrl", file.getUrl());
        EPostImageActivity imageActivity = Robolectric.buildActivity(EPostImageActivity.class, image).setup().get();
        ImageView imageView = (ImageView) imageActivity.findViewById(R.id.postImageView);
        // The drawable arrives asynchronously, so the test polls for it instead of asserting right
        // after setup.
        waitUntil(() -> imageView.getDrawable() != null);
        assertNotNull(imageView.getDrawable());
    }
}
