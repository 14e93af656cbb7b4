/*
 * Exercises the main map screen end to end against the test backend. Helpers sign travellers up
 * around one shared place, log each out, then log one in and open the map with a faked GPS fix;
 * tests read the markers, lists and panes the screen builds. ownPlace must run first in every
 * test, because traveller, openMap and the name suffix all read the lat, lng and tag fields it
 * sets. waitForSearch blocks until a search has finished before markers or toasts are read, and
 * controller holds the last opened activity so tests can recreate, pause or destroy it.
 */
package com.beldero.elseplatform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldero.elseplatform.BackendTestCase;
import com.beldero.elseplatform.LocationTrackerAlarmReceiver;
import com.beldero.elseplatform.R;
import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.model.InviteObject;
import com.beldero.elseplatform.ui.chats.EChatsActivity;
import com.beldero.elseplatform.ui.fragment.EInviteFragment;
import com.beldero.elseplatform.ui.fragment.EMapFragment;
import com.beldero.elseplatform.ui.fragment.ESearchFragment;
import com.beldero.elseplatform.ui.fragment.FindPersonFragment;
import com.beldero.elseplatform.util.ChatParseUtils;
import com.beldero.elseplatform.util.Prefs;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseQuery;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;
import com.quickblox.q_municate_core.models.AppSession;
import com.quickblox.q_municate_core.qb.commands.QBLoginCommand;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class MainScreenTest extends BackendTestCase {

    /**
     * The place every traveller of the current test is put around, set by ownPlace and read by
     * traveller, openMap and mapWithItsFixOnTheServer.
     */
    private double lat;
    private double lng;
    /**
     * A space plus the nanosecond clock, appended to every name so this test's users differ from
     * any other user on the backend; for example "Anna" + tag gives "Anna 123456789", and marker
     * titles are compared with that full text.
     */
    private String tag;

    private void ownPlace() {
        double[] place = newPlace();
        lat = place[0];
        lng = place[1];
        tag = " " + System.nanoTime();
    }

    /** A traveller who signed up, filled in the profile and opened the map at a place. */
    private ElseUser traveller(String name, String type, double northKm) {
        // signUp leaves the new user logged in, which is why the profile can be saved here and why
        // the method logs out at the end.
        ElseUser user = signUp(name + tag);
        user.put("travel_what", type);
        user.setGender("female");
        // The birthday is thirty years before today, formatted MM/dd/yyyy in the US locale so the
        // stored text does not depend on the device locale.
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        user.setBirthday(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(birthday.getTime()));
        awaitSave(user::saveInBackground);
        // northKm / 111.2 turns kilometres into degrees of latitude: 10 km puts the user about
        // 0.0899 degrees north of lat, with lng unchanged.
        updateLocation(lat + northKm / 111.2, lng);
        // Logging out leaves no session, so the next traveller signs up cleanly and openMap logs
        // in as whichever user it is given.
        ParseUser.logOut();
        return user;
    }

    /**
     * The controller of the activity last built by openMap; recreate, pause and destroy in the
     * tests act on it, while mapWithItsFixOnTheServer builds its own and leaves this unchanged.
     */
    private org.robolectric.android.controller.ActivityController<EMainActivity> controller;

    private EMainActivity openMap(ElseUser me) {
        // A login only happens when nobody is logged in, so a user straight from signUp is used as
        // is.
        if (ParseUser.getCurrentUser() == null) {
            // The login callback's user argument is dropped and only its error is handed on.
            awaitSave(callback -> ParseUser.logInInBackground(me.getUsername(), PASSWORD, (u, e) -> callback.done(e)));
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // The fix is stored as the last known GPS location before the activity is built, so the
        // location read during setup already sees it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        controller = Robolectric.buildActivity(EMainActivity.class, new Intent(app, EMainActivity.class)).setup();
        return controller.get();
    }

    private static EMapFragment mapFragment(EMainActivity main) {
        // The map pane is found by its tag "pane1", while the search, invite and find-person panes
        // are found by the container id pane2.
        return (EMapFragment) main.getSupportFragmentManager().findFragmentByTag("pane1");
    }

    private static GoogleMap map(EMainActivity main) {
        return ((MapView) mapFragment(main).getView().findViewById(R.id.mapview)).getMap();
    }

    private static Set<String> markerTitles(EMainActivity main) {
        Set<String> titles = new HashSet<>();
        for (Marker marker : map(main).getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private static void waitForSearch(EMainActivity main) {
        // The bottom loading layout is visible while a search runs, so GONE marks a finished
        // search; marker and toast checks come after this.
        waitUntil(() -> mapFragment(main).getView().findViewById(R.id.bottomLoadingLayout).getVisibility() == View.GONE);
    }

    @Test
    public void startSetsTheTrackingAlarmAndShowsMapAndSearch() {
        ownPlace();
        EMainActivity main = openMap(traveller("Me", "Backpacker", 0));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The tracking alarm repeats every 5 * 60 * 1000 = 300000 ms and fires
        // LocationTrackerAlarmReceiver, and the shared preference flag records that tracking is
        // on.
        assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(LocationTrackerAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(app.getSharedPreferences("com.elseglobe.prefs", Context.MODE_PRIVATE).getBoolean("currentlyTracking", false));
        assertNotNull(mapFragment(main).getView().findViewById(R.id.mapview));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.pane2) instanceof ESearchFragment);
        waitForSearch(main);

        // turned, the screen keeps its one map and one search pane, and a search still reaches the map
        controller.recreate();
        EMainActivity turned = controller.get();
        // recreate rebuilds the activity as on a rotation; exactly one child in each pane shows
        // the fragments were not added a second time.
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.pane1)).getChildCount());
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.pane2)).getChildCount());
        // The search is sent on the new instance and waitForSearch reads that instance's map
        // fragment, so this proves the new search pane reaches the new map.
        turned.onSearchSend();
        waitForSearch(turned);
    }

    @Test
    public void theFixReachesTheBackendAndNearbyTravellersAppearOnTheMap() {
        ownPlace();
        traveller("Near", "Backpacker", 10);
        traveller("Close", "Local", 30);
        ElseUser me = signUp("Me" + tag);
        EMainActivity main = openMap(me);
        waitForSearch(main);
        // Only the two other travellers get markers, not the user's own position, and the saved
        // location equals the faked fix, so the fix reached the backend.
        assertEquals(new HashSet<>(List.of("Near" + tag, "Close" + tag)), markerTitles(main));
        fetch(me);
        assertEquals(new LatLng(lat, lng), me.getLatitudeLongitude());
    }

    @Test
    public void withNobodyAroundTheMapSaysSo() {
        ownPlace();
        EMainActivity main = openMap(signUp("Alone" + tag));
        waitForSearch(main);
        // With no other traveller near, the finished search shows this message and places no
        // markers.
        assertEquals(main.getString(R.string.there_is_nobody_else_here), ShadowToast.getTextOfLatestToast());
        assertTrue(map(main).getMarkers().isEmpty());
    }

    private static Marker marker(EMainActivity main, String title) {
        for (Marker marker : map(main).getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        // The failure lists all present titles, so a missing marker can be told apart from a wrong
        // title.
        throw new AssertionError("no marker " + title + " in " + markerTitles(main));
    }

    /** Taps the marker; answers the profiles list once the nearby users are appended. */
    private static ListView tapMarker(EMainActivity main, String title, int expectedRows) {
        map(main).tapMarker(marker(main, title));
        ListView list = (ListView) mapFragment(main).getView().findViewById(R.id.usersListView);
        // Rows are appended after the tap, so the wait is for the exact expected count and not
        // just a non-null adapter.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == expectedRows);
        return list;
    }

    /** The name on the profile view of the map, or null while it has none. */
    private static String profileName(EMainActivity main) {
        TextView name = (TextView) mapFragment(main).getView().findViewById(R.id.userProfileFragment).findViewById(R.id.txtName);
        // The profile container holds no name view while no profile is open, and findViewById then
        // gives null.
        return name != null ? name.getText().toString() : null;
    }

    private static View row(ListView list, int position) {
        // Each row is inflated fresh from the adapter with no recycled view, so it reflects the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.txtName)).getText().toString();
    }

    @Test
    public void aTappedClusterFillsTheProfilesListAndOpensProfiles() {
        ownPlace();
        traveller("Anna", "Backpacker", 10);
        traveller("Bea", "Backpacker", 11);
        traveller("Cleo", "Backpacker", 60);
        EMainActivity main = openMap(traveller("Me", "Backpacker", 0));
        waitForSearch(main);
        // Anna at 10 km and Bea at 11 km share the "2 travellers" marker; Cleo at 60 km is outside
        // it but still comes as the third row.
        ListView list = tapMarker(main, "2 travellers", 3);
        // The two cluster members can come in either order, so they are compared as a set.
        Set<String> cluster = new HashSet<>(List.of(name(row(list, 0)), name(row(list, 1))));
        assertEquals(new HashSet<>(List.of("Anna" + tag, "Bea" + tag)), cluster);
        assertEquals("Cleo" + tag, name(row(list, 2)));

        row(list, 0).findViewById(R.id.btnProfile).performClick();
        View mapView = mapFragment(main).getView();
        // Opening a profile shows the bottom layout at once, while its name is filled in later,
        // hence the wait.
        assertEquals(View.VISIBLE, mapView.findViewById(R.id.bottomUserProfileLayout).getVisibility());
        waitUntil(() -> name(row(list, 0)).equals(profileName(main)));
        // Next and previous step through the list rows in order, and the profile name follows the
        // row shown.
        mapView.findViewById(R.id.btnNext).performClick();
        waitUntil(() -> name(row(list, 1)).equals(profileName(main)));
        mapView.findViewById(R.id.btnPrevious).performClick();
        waitUntil(() -> name(row(list, 0)).equals(profileName(main)));
        mapView.findViewById(R.id.btnReady).performClick();
        // Ready empties the profile container and hides the bottom layout again.
        waitUntil(() -> ((ViewGroup) mapView.findViewById(R.id.userProfileFragment)).getChildCount() == 0);
        assertEquals(View.GONE, mapView.findViewById(R.id.bottomUserProfileLayout).getVisibility());
    }

    @Test
    public void anInviteGoesToTheInvitePaneAndIsSaved() {
        ownPlace();
        ElseUser anna = traveller("Anna", "Backpacker", 10);
        ElseUser me = traveller("Me", "Backpacker", 0);
        EMainActivity main = openMap(me);
        waitForSearch(main);
        ListView list = tapMarker(main, "Anna" + tag, 1);
        row(list, 0).findViewById(R.id.btnInvite).performClick();
        // Invite swaps the search pane for the invite pane and counts the chosen profiles on the
        // map's selection button.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.pane2) instanceof EInviteFragment);
        assertEquals("1 selected", ((Button) mapFragment(main).getView().findViewById(R.id.btnProfilesSelected)).getText().toString());

        View invite = main.getSupportFragmentManager().findFragmentById(R.id.pane2).getView();
        assertEquals("Anna" + tag, name(row((ListView) invite.findViewById(R.id.list), 0)));
        invite.findViewById(R.id.btnTravelDate).performClick();
        // The date picker is a dialog fragment added by a transaction; running pending
        // transactions makes it findable by its tag at once, and done with no change keeps today.
        main.getSupportFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) main.getSupportFragmentManager().findFragmentByTag(EInviteFragment.DATEPICKER_TAG);
        picker.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
        ((EditText) invite.findViewById(R.id.txtLocation)).setText("Harbour");
        ((EditText) invite.findViewById(R.id.txtOwnActivity)).setText("Sailing");
        invite.findViewById(R.id.btnSend).performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.pane2) instanceof ESearchFragment);
        assertEquals(main.getString(R.string.thank_you_you_send_your_invitations_succesfull), ShadowToast.getTextOfLatestToast());

        AtomicReference<List<InviteObject>> sent = new AtomicReference<>();
        ParseQuery<InviteObject> query = ParseQuery.getQuery(InviteObject.class);
        query.whereEqualTo("created_user", me);
        // The saved invites are read back by creator; the AtomicReference carries the callback's
        // result to the waitUntil check.
        query.findInBackground((found, e) -> sent.set(found));
        waitUntil(() -> sent.get() != null);
        assertEquals(1, sent.get().size());
        assertEquals(anna.getObjectId(), sent.get().get(0).getInvitedUser().getObjectId());
        assertEquals("Harbour", sent.get().get(0).getLocation());
        // With one selected profile the stored invite records one invited user, Anna, at the typed
        // location.
        assertEquals(1, sent.get().get(0).getNumberOfInvites());
    }

    @Test
    public void aBlockedTravellerLeavesTheMap() throws Exception {
        ownPlace();
        traveller("Anna", "Backpacker", 10);
        traveller("Bo", "Backpacker", 40);
        EMainActivity main = openMap(traveller("Me", "Backpacker", 0));
        waitForSearch(main);
        // a block that can't reach the server says so
        ParseTestAccess.setServer(NO_NETWORK);
        ShadowToast.reset();
        // Two rows come back: Anna's own and Bo at 40 km.
        row(tapMarker(main, "Anna" + tag, 2), 0).findViewById(R.id.btnBlock).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNotEquals("User is blocked", ShadowToast.getTextOfLatestToast());
        waitForSearch(main);
        // Restoring the server before the second try lets the block succeed, after which a fresh
        // search drops Anna's marker and leaves only Bo.
        ParseTestAccess.setServer(SERVER);
        ListView list = tapMarker(main, "Anna" + tag, 2);
        row(list, 0).findViewById(R.id.btnBlock).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "User is blocked".equals(ShadowToast.getTextOfLatestToast()));
        waitForSearch(main);
        waitUntil(() -> markerTitles(main).equals(Set.of("Bo" + tag)));
    }

    @Test
    public void theChosenMapTypeIsSetAndKept() {
        ownPlace();
        EMainActivity main = openMap(traveller("Me", "Backpacker", 0));
        // With nothing stored the map starts hybrid; item 1 of the type dialog is satellite, and
        // the choice is applied to the map and stored in Prefs.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(main).getMapType());
        mapFragment(main).getView().findViewById(R.id.btnMap).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(main).getMapType());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, Prefs.getMapType(app));
    }

    @Test
    public void theSearchPaneSearchesAgainAndFindsAPersonByName() {
        ownPlace();
        traveller("Anna", "Backpacker", 10);
        traveller("Lou", "Local", 30);
        EMainActivity main = openMap(traveller("Me", "Backpacker", 0));
        waitForSearch(main);
        assertEquals(Set.of("Anna" + tag, "Lou" + tag), markerTitles(main));

        View search = main.getSupportFragmentManager().findFragmentById(R.id.pane2).getView();
        ((Spinner) search.findViewById(R.id.spinnerType)).setSelection(5);
        search.findViewById(R.id.btnSearch).performClick();
        waitForSearch(main);
        waitUntil(() -> markerTitles(main).equals(Set.of("Lou" + tag)));

        search.findViewById(R.id.btnFindPerson).performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.pane2) instanceof FindPersonFragment);
        View find = main.getSupportFragmentManager().findFragmentById(R.id.pane2).getView();
        ((EditText) find.findViewById(R.id.txtSearchUser)).setText("anna" + tag);
        find.findViewById(R.id.btnSearch).performClick();
        ListView found = (ListView) find.findViewById(R.id.list);
        waitUntil(() -> found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        assertEquals(Set.of("Anna" + tag), markerTitles(main));
        // Choosing the result shows only that person and centres the camera on her, 10 / 111.2,
        // about 0.0899 degrees north of lat, checked to within 1e-6.
        assertEquals(lat + 10 / 111.2, map(main).getCameraTarget().latitude, 1e-6);
    }

    @Test
    public void theBadgeCountsUnreadPostsAndTheNotesAndProfileScreensAnswer() throws Exception {
        ownPlace();
        ElseUser anna = traveller("Anna", "Backpacker", 10);
        ElseUser me = traveller("Me", "Backpacker", 0);
        for (int i = 0; i < 2; i++) {
            // Two unread else_message Push rows pointing at this user are created directly on the
            // backend, so the badge must read 2.
            operatorCreate("Push", "{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + me.getObjectId()
                    + "\"},\"pushtype\":\"else_message\",\"read_status\":false,\"title\":\"Post " + i + "\"}");
        }
        EMainActivity main = openMap(me);
        waitForSearch(main);
        TextView badge = (TextView) mapFragment(main).getView().findViewById(R.id.txtPostsBadge);
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());

        mapFragment(main).getView().findViewById(R.id.btnNotes).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult notes = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EChatsActivity.class.getName(), notes.intent.getComponent().getClassName());
        controller.pause();
        // The result is delivered between pause and resume, as the platform does; the returned
        // userId makes the map open that user's profile.
        shadowOf(main).receiveResult(notes.intent, Activity.RESULT_OK, new Intent().putExtra("userId", anna.getObjectId()));
        controller.resume();
        waitUntil(() -> ("Anna" + tag).equals(profileName(main)));

        // The search pane is kept to detect that a RESULT_OK from the profile screen replaces it
        // with a new search pane instance.
        ESearchFragment before = (ESearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.pane2);
        mapFragment(main).getView().findViewById(R.id.btnProfile).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult profile = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EProfileActivity.class.getName(), profile.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(profile.intent, Activity.RESULT_OK, null);
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.pane2) != before);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.pane2) instanceof ESearchFragment);
    }

    @Test
    public void theMapSignsUpToTheChatOnceAndLoadsTheChatPartners() {
        ownPlace();
        ElseUser bob = traveller("Bob", "Backpacker", 10);
        ElseUser ann = traveller("Ann", "Backpacker", 0);
        waitForSearch(openMap(bob));
        // The chat session's login is the backend object id, so a match means the map signed this
        // user in to chat.
        waitUntil(() -> AppSession.getSession() != null && bob.getObjectId().equals(AppSession.getSession().getUser().getLogin()));
        QBUser bobChat = AppSession.getSession().getUser();
        // The chat password ends up in the user's backend record, read here with operatorRequest.
        waitUntil(() -> operatorRequest("GET", "users/" + bob.getObjectId(), null).contains(bobChat.getPassword()));
        // The first map is torn down before switching users, so only the next opened map runs.
        controller.pause().stop().destroy();
        ParseUser.logOut();
        EMainActivity first = openMap(ann);
        waitUntil(() -> AppSession.getSession() != null && ann.getObjectId().equals(AppSession.getSession().getUser().getLogin()));
        QBUser annChat = AppSession.getSession().getUser();
        waitForSearch(first);
        controller.pause().stop().destroy();
        // Ann's chat password is her own, kept in her record where Bob can't read it
        assertNotEquals(bobChat.getPassword(), annChat.getPassword());
        waitUntil(() -> operatorRequest("GET", "users/" + ann.getObjectId(), null).contains(annChat.getPassword()));
        ParseUser.logOut();
        awaitSave(callback -> ParseUser.logInInBackground(bob.getUsername(), PASSWORD, (u, e) -> callback.done(e)));
        AtomicReference<ElseUser> annForBob = new AtomicReference<>();
        ParseQuery.getQuery(ElseUser.class).getInBackground(ann.getObjectId(), (u, e) -> annForBob.set(u));
        waitUntil(() -> annForBob.get() != null);
        // Read by another logged-in user, Ann's record carries no chat password.
        assertNull(annForBob.get().getChatPassword());

        // Bob's device opens a chat with Ann
        QBLoginCommand.start(app, bobChat);
        waitUntil(() -> bob.getObjectId().equals(AppSession.getSession().getUser().getLogin()));
        createPrivateDialog(app, annChat);

        // Ann logs in again: her record brings her chat password
        ParseUser.logOut();
        openMap(ann);
        waitUntil(() -> ann.getObjectId().equals(AppSession.getSession().getUser().getLogin()));
        // Ann's second login reuses her chat account: the id equals the one from her first login.
        assertEquals(annChat.getId(), AppSession.getSession().getUser().getId());
        // ChatParseUtils maps a chat login back to its backend user; Bob appears once the partners
        // of Ann's dialogs are loaded.
        waitUntil(() -> ChatParseUtils.getInstance().getParseUserWithLogin(bob.getObjectId()) != null);
        assertEquals("Bob" + tag, ChatParseUtils.getInstance().getParseUserWithLogin(bob.getObjectId()).getName());
    }

    @Test
    public void aDeletedAccountIsLoggedOutToTheLoginScreen() throws Exception {
        ownPlace();
        ElseUser me = signUp("Me" + tag);
        EMainActivity main = mapWithItsFixOnTheServer(me);
        // Deleting the account from the backend makes the app's next read of it fail, so the
        // screen logs out, finishes and starts the login screen.
        operatorRequest("DELETE", "users/" + me.getObjectId(), null);
        waitUntil(main::isFinishing);
        assertNull(ParseUser.getCurrentUser());
        assertEquals(ELoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNetworkDropWhileReadingTheAccountBackKeepsItLoggedIn() throws Exception {
        ownPlace();
        ElseUser me = signUp("Me" + tag);
        EMainActivity main = mapWithItsFixOnTheServer(me);
        ShadowToast.reset();
        // With the network gone the account read fails in another way: the screen stays, the
        // session survives, a toast appears and the loading layout is hidden.
        ParseTestAccess.setServer(NO_NETWORK);
        waitUntil(() -> main.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        assertFalse(main.isFinishing());
        assertEquals(me.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        assertEquals(View.GONE, mapFragment(main).getView().findViewById(R.id.bottomLoadingLayout).getVisibility());
    }

    /** The map, back at the front with the device's first fix, once that fix has reached the server and before the app reads the account back. */
    private EMainActivity mapWithItsFixOnTheServer(ElseUser me) throws Exception {
        // Built directly rather than through openMap, so no last known fix is set during setup and
        // controller is left as it was.
        EMainActivity main = Robolectric.buildActivity(EMainActivity.class, new Intent(app, EMainActivity.class)).setup().get();
        waitUntil(() -> AppSession.getSession() != null && me.getObjectId().equals(AppSession.getSession().getUser().getLogin()));
        // the device gets its first fix while the map comes back to the front; the location reaches
        // the server while the app's main thread waits
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        mapFragment(main).onResume();
        // Resuming the map fragment with the fix in place and running exactly one main-looper task
        // starts sending the location without running tasks queued after it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The backend record is polled for up to 30000 ms, every 50 ms, with a plain sleep, so
        // nothing here runs the main looper's queued tasks meanwhile.
        long deadline = System.currentTimeMillis() + 30000;
        while (!operatorRequest("GET", "users/" + me.getObjectId(), null).contains("\"location\"")) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        return main;
    }
}
