/*
 * Tests app parts shared between screens: the location comparison rule, the nationality list, the
 * bus tour download in EMapDataManager, the tracking alarm receiver and the broadcast actions of
 * BaseLogeableActivity. Checks that need the backend create rows or users through BackendTestCase.
 * They poll with waitUntil, because results arrive on other threads.
 */
package com.beldero.elseplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.beldero.elseplatform.data.EBusTour;
import com.beldero.elseplatform.helper.EMapDataManager;
import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.ui.base.BaseLogeableActivity;
import com.beldero.elseplatform.util.ELocationUtil;
import com.beldero.elseplatform.util.EUtils;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class SharedPartsTest extends BackendTestCase {

    /**
     * Builds a GPS fix from a time in milliseconds and an accuracy radius in metres; a smaller
     * radius means a more precise fix.
     */
    static Location fix(double lat, double lng, long time, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void betterLocationRules() {
        // Compared with a fix at time 1,000,000 and accuracy 50: a fix 180,000 ms newer wins even
        // at accuracy 500, one 60,000 ms newer wins only if it is not less accurate, and one
        // 100,000 ms older wins only if it is more accurate.
        Location current = fix(1, 1, 1_000_000, 50);
        assertTrue("none yet", ELocationUtil.isBetterLocation(current, null));
        assertTrue("much newer, less accurate", ELocationUtil.isBetterLocation(fix(1, 1, 1_000_000 + 180_000, 500), current));
        assertTrue("newer, as accurate", ELocationUtil.isBetterLocation(fix(1, 1, 1_060_000, 50), current));
        assertFalse("newer, less accurate", ELocationUtil.isBetterLocation(fix(1, 1, 1_060_000, 60), current));
        assertTrue("older, more accurate", ELocationUtil.isBetterLocation(fix(1, 1, 900_000, 10), current));
        assertFalse("older, as accurate", ELocationUtil.isBetterLocation(fix(1, 1, 900_000, 50), current));
    }

    @Test
    public void nationalitiesAreSortedWithDoesNotMatterFirstOnRequest() {
        String[] plain = EUtils.nationalitiesList(app, false);
        String[] withAny = EUtils.nationalitiesList(app, true);
        assertTrue(Arrays.asList(plain).contains("France"));
        // Checks that the list is alphabetical and starts at Afghanistan; with the true flag, the
        // doesn't-matter entry comes first and the list grows by exactly one.
        assertTrue(Arrays.asList(plain).indexOf("Austria") < Arrays.asList(plain).indexOf("Germany"));
        assertEquals("Afghanistan", plain[0]);
        assertEquals(app.getString(R.string.doesn_t_matter), withAny[0]);
        assertEquals(plain.length + 1, withAny.length);
    }

    @Test
    public void busToursLoadOrderedByLabelAndCallTheListenerBack() throws Exception {
        // A nanoTime tag keeps these labels apart from tour rows left on the same backend by other
        // tests.
        String tag = "" + System.nanoTime();
        operatorCreate("BusTour", "{\"label\":\"Zz tour " + tag + "\"}");
        operatorCreate("BusTour", "{\"label\":\"Aa tour " + tag + "\"}");
        AtomicReference<ArrayList<EBusTour>> loaded = new AtomicReference<>();
        // The listener receives the loaded list, and the test expects the manager to keep that
        // same list as its cache.
        EMapDataManager.getInstance().downloadBusToursWithListener(loaded::set);
        waitUntil(() -> loaded.get() != null);
        List<String> labels = new ArrayList<>();
        for (EBusTour tour : loaded.get()) {
            labels.add(tour.getLabel());
        }
        assertTrue(labels.indexOf("Aa tour " + tag) >= 0);
        assertTrue(labels.indexOf("Aa tour " + tag) < labels.indexOf("Zz tour " + tag));
        assertEquals(loaded.get(), EMapDataManager.getInstance().getBusTours());

        operatorCreate("BusTour", "{\"label\":\"Mm tour " + tag + "\"}");
        // A null listener is accepted, so the second download shows up only through getBusTours;
        // the wait polls the cache for the new label.
        EMapDataManager.getInstance().downloadBusToursWithListener(null);
        waitUntil(() -> {
            for (EBusTour tour : EMapDataManager.getInstance().getBusTours()) {
                if (tour.getLabel().equals("Mm tour " + tag)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void trackerAlarmAddsTheWayAndSendsThePosition() {
        ElseUser user = signUp("Ann");
        SharedPreferences prefs = app.getSharedPreferences("com.elseglobe.prefs", Context.MODE_PRIVATE);
        // Tracking starts with no previous position and a distance of zero, so the first fix sets
        // the starting point and adds no distance.
        prefs.edit().putBoolean("currentlyTracking", true).putBoolean("firstTimeGettingPosition", true)
                .putFloat("totalDistanceInMeters", 0).commit();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        Location berlin = fix(52.52, 13.405, System.currentTimeMillis(), 10);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, berlin);
        // The receiver is called directly, as the alarm would call it, and reads the last known
        // GPS fix set on the shadow location manager.
        new LocationTrackerAlarmReceiver().onReceive(app, new Intent());
        waitForServerLocation(user, new LatLng(52.52, 13.405));
        assertEquals(0, prefs.getFloat("totalDistanceInMeters", -1), 0);

        Location paris = fix(48.8566, 2.3522, System.currentTimeMillis(), 10);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);
        new LocationTrackerAlarmReceiver().onReceive(app, new Intent());
        waitForServerLocation(user, new LatLng(48.8566, 2.3522));
        // The second fix adds the straight-line distance from Berlin to Paris, checked to within
        // 100 m.
        assertEquals(berlin.distanceTo(paris), prefs.getFloat("totalDistanceInMeters", -1), 100);
    }

    /**
     * Polls the server: each outer pass fetches the user, waits for that fetch in a nested
     * waitUntil, then compares the fetched position with the expected one.
     */
    private static void waitForServerLocation(ElseUser user, LatLng expected) {
        waitUntil(() -> {
            AtomicReference<Boolean> fetched = new AtomicReference<>();
            user.fetchInBackground((o, e) -> fetched.set(true));
            waitUntil(() -> fetched.get() != null);
            return expected.equals(user.getLatitudeLongitude());
        });
    }

    @Test
    public void trackerAlarmDoesNothingWhileNotTracking() {
        signUp("Ann");
        SharedPreferences prefs = app.getSharedPreferences("com.elseglobe.prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("currentlyTracking", false).putBoolean("firstTimeGettingPosition", true).commit();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.52, 13.405, 1, 10));
        new LocationTrackerAlarmReceiver().onReceive(app, new Intent());
        // With tracking off, the receiver leaves the first-time flag set and stores no previous
        // latitude.
        assertTrue(prefs.getBoolean("firstTimeGettingPosition", false));
        assertFalse(prefs.contains("previousLatitude"));
    }

    @Test
    public void broadcastActionRunsItsCommandUntilRemoved() {
        BaseLogeableActivity activity = Robolectric.buildActivity(BaseLogeableActivity.class).setup().get();
        List<String> seen = new ArrayList<>();
        // Each action maps a broadcast name to a command that gets the intent's extras; failAction
        // is the activity's own command for error broadcasts.
        activity.addAction("some_action", (Bundle bundle) -> seen.add(bundle.getString("value")));
        activity.addAction("some_fail_action", activity.failAction);
        // Broadcasts are sent only after this call, which the test relies on to register the added
        // actions.
        activity.updateBroadcastActionList();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);

        broadcasts.sendBroadcast(new Intent("some_action").putExtra("value", "one"));
        broadcasts.sendBroadcast(new Intent("some_fail_action").putExtra("error", "it failed"));
        waitUntil(() -> seen.size() == 1);
        assertEquals(Arrays.asList("one"), seen);
        // The fail action's error extra is expected to appear as the text of the latest toast.
        assertEquals("it failed", ShadowToast.getTextOfLatestToast());

        activity.removeAction("some_action");
        broadcasts.sendBroadcast(new Intent("some_action").putExtra("value", "two"));
        // A condition that always holds makes waitUntil run exactly one 20 ms looper pass, enough
        // to deliver the queued broadcast if a receiver still took it.
        waitUntil(() -> true);
        assertEquals(Arrays.asList("one"), seen);
    }
}
