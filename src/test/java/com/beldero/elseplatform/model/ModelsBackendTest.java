/*
 * Round-trip tests of ElseUser and InviteObject against the backend. Values go in through cloud
 * functions or saves and are read back with fetch or a query, then the model getters are checked
 * on the result. signUp leaves the newest user logged in, so logOut and logIn calls choose who
 * acts.
 */
package com.beldero.elseplatform.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.beldero.elseplatform.BackendTestCase;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class ModelsBackendTest extends BackendTestCase {

    @Test
    public void userKeepsItsLastPlaceTravelledDistanceAndPicture() {
        ElseUser user = signUp("Ann");
        updateLocation(52.52, 13.405);
        // After two posted positions the user keeps the second one, and the travelled distance is
        // expected to equal their distance in kilometres, rounded as computed with ParseGeoPoint.
        updateLocation(48.8566, 2.3522);
        fetch(user);

        assertEquals(new LatLng(48.8566, 2.3522), user.getLatitudeLongitude());
        long km = Math.round(new ParseGeoPoint(52.52, 13.405).distanceInKilometersTo(new ParseGeoPoint(48.8566, 2.3522)));
        assertEquals(km, user.getTravelledDistance());
        // The picture URL is served under the backend's files path and matches the stored file;
        // removing the field makes it null.
        assertTrue(user.getPictureUrl().startsWith(SERVER + "files/"));
        assertEquals(user.getProfilePicture().getUrl(), user.getPictureUrl());
        assertFalse(user.isFacebookUser());
        user.remove("profile_picture");
        assertNull(user.getPictureUrl());

        Location berlin = new Location("");
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.405);
        // The distance to the given location is kept in kilometres, the metres from
        // Location.distanceTo divided by 1000, and falls between 850 and 900 for these two cities.
        user.calculateDistanceToUserLocation(berlin);
        assertEquals(berlin.distanceTo(locationOf(user)) / 1000, user.getDistanceToSelectedUser(), 0.001);
        assertTrue(user.getDistanceToSelectedUser() > 850 && user.getDistanceToSelectedUser() < 900);
    }

    private static Location locationOf(ElseUser user) {
        Location location = new Location("");
        location.setLatitude(user.getLatitudeLongitude().latitude);
        location.setLongitude(user.getLatitudeLongitude().longitude);
        return location;
    }

    @Test
    public void savingDestinationAndHometownSplitsCityAndCountry() {
        ElseUser user = signUp("Ann");
        // The test expects the getters to split at the comma: Paris, France gives the city Paris
        // and the country France.
        user.put("destination", "Paris, France");
        user.put("hometown", "Lyon, France");
        awaitSave(user::saveInBackground);
        fetch(user);
        assertEquals("Paris", user.getDestinationCity());
        assertEquals("Lyon", user.getHomeTownCity());
        assertEquals("France", user.getHomeTownCountry());

        // A value with no comma gives the whole value as the city and an empty country, and the
        // destination stays as it was.
        user.put("hometown", "Lyon");
        awaitSave(user::saveInBackground);
        fetch(user);
        assertEquals("Lyon", user.getHomeTownCity());
        assertEquals("", user.getHomeTownCountry());
        assertEquals("Paris", user.getDestinationCity());
    }

    @Test
    public void blockAddsTheIdToTheCallersBlockedList() {
        String bobId = signUp("Bob").getObjectId();
        // Logging out before the second sign-up makes the second user the caller of block.
        ParseUser.logOut();
        ElseUser ann = signUp("Ann");
        Map<String, Object> params = new HashMap<>();
        params.put("blockid", bobId);
        callCloud("block", params);
        fetch(ann);
        // The blocked list holds exactly the one id.
        assertEquals(Arrays.asList(bobId), ann.getList("blocked"));
    }

    @Test
    public void inviteReadsBackForTheInvitedUser() {
        ElseUser bob = signUp("Bob");
        ParseUser.logOut();
        ElseUser ann = signUp("Ann");
        Calendar date = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the formatted string matches to the
        // minute.
        date.clear();
        date.set(2027, Calendar.MARCH, 5, 14, 30);
        InviteObject invite = new InviteObject();
        invite.put("created_user", ann);
        invite.put("invited_user", bob);
        invite.put("type", "Drinks");
        invite.put("location", "");
        invite.put("own_activity", "coffee");
        invite.put("date", date.getTime());
        invite.put("status", false);
        invite.put("number_of_invites", 1);
        awaitSave(invite::saveInBackground);
        // Read by its creator, the sender shows as You; the invited user's picture URL comes from
        // the invited user object.
        assertEquals("You", invite.getSenderName());
        assertEquals(bob.getPictureUrl(), invite.getInvitedUserPictureUrl());

        ParseUser.logOut();
        awaitSave(callback -> ParseUser.logInInBackground(bob.getUsername(), PASSWORD, (u, e) -> callback.done(e)));
        AtomicReference<List<InviteObject>> found = new AtomicReference<>();
        ParseQuery<InviteObject> query = ParseQuery.getQuery(InviteObject.class);
        query.whereEqualTo("invited_user", ParseUser.getCurrentUser());
        // include brings the creator along with each invite, so the sender's name can be read
        // without another request.
        query.include("created_user");
        query.findInBackground((list, e) -> found.set(list));
        waitUntil(() -> found.get() != null);

        InviteObject received = found.get().get(0);
        assertEquals("Ann", received.getSenderName());
        assertNull(received.getLocation());
        assertEquals("coffee", received.getOwnActivity());
        assertEquals("Mar 05, 2027, 14:30", received.getFormattedInviteString());
        assertFalse(received.getAcceptedStatus());
        // While the invite is marked modified, the accepted status follows the local setAccepted;
        // once unmarked, it reports the stored value again.
        received.setObjectModified(true);
        received.setAccepted(true);
        assertTrue(received.getAcceptedStatus());
        received.setObjectModified(false);
        assertFalse(received.getAcceptedStatus());
    }
}
