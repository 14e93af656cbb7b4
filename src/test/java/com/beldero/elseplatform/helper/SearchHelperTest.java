/*
 * Checks SearchHelper's filters against real users placed around a fresh spot from newPlace.
 * traveller creates each user, fills in the profile, posts a position and logs out. The searcher
 * then logs back in, blocks one user and runs searches. Each search changes one filter on the
 * shared helper, whose other settings carry over from the previous search.
 */
package com.beldero.elseplatform.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beldero.elseplatform.BackendTestCase;
import com.beldero.elseplatform.model.ElseUser;
import com.parse.ParseUser;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class SearchHelperTest extends BackendTestCase {

    /**
     * Subtracts one extra day so this year's birthday has already passed: for 30, the date is 30
     * years and one day ago, so the age is 30 and not 29.
     */
    private static String birthdayForAge(int years) {
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -years);
        birthday.add(Calendar.DAY_OF_MONTH, -1);
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(birthday.getTime());
    }

    /** A traveller who signed up, filled in the profile and opened the map at a place. */
    static ElseUser traveller(String name, String type, String gender, int age, double lat, double lng) {
        ElseUser user = signUp(name);
        user.put("travel_what", type);
        user.setGender(gender);
        user.setBirthday(birthdayForAge(age));
        awaitSave(user::saveInBackground);
        updateLocation(lat, lng);
        // Logging out leaves no current user, so the next signUp starts clean.
        ParseUser.logOut();
        return user;
    }

    private static Set<String> search(SearchHelper helper) {
        AtomicReference<Set<String>> names = new AtomicReference<>();
        helper.setOnResultListener(new SearchHelper.OnResultListener() {
            @Override
            public void onSearchFinished(ArrayList<ElseUser> users) {
                Set<String> found = new HashSet<>();
                for (ElseUser user : users) {
                    found.add(user.getName());
                }
                names.set(found);
            }

            @Override
            public void onSearchFailed() {
                names.set(null);
                throw new AssertionError("search failed");
            }
        });
        helper.search(null);
        // The names go into a set, so the order the users come back in does not matter.
        waitUntil(() -> names.get() != null);
        return names.get();
    }

    private static Set<String> names(String... names) {
        return new HashSet<>(java.util.Arrays.asList(names));
    }

    @Test
    public void searchFiltersByRadiusTypeGenderAgeAndLeavesOutSelfAndBlocked() {
        double[] place = newPlace();
        double lat = place[0];
        double lng = place[1];
        String tag = " " + System.nanoTime();
        // One degree of latitude is about 111 km, so these offsets put Near about 10 km, Local
        // about 20 km, Blocked about 6 km and Far about 300 km from the spot; Twin and Me share
        // the spot itself.
        traveller("Near" + tag, "Backpacker", "male", 30, lat + 0.09, lng);
        traveller("Local" + tag, "Local", "female", 22, lat - 0.18, lng);
        traveller("Far" + tag, "Backpacker", "male", 30, lat + 2.7, lng);
        ElseUser blocked = traveller("Blocked" + tag, "Backpacker", "male", 30, lat + 0.05, lng);
        traveller("Twin" + tag, "Backpacker", "male", 30, lat, lng);
        ElseUser me = traveller("Me" + tag, "Backpacker", "male", 30, lat, lng);
        // The searcher logs in again, so the block and the searches run as that user.
        awaitSave(callback -> ParseUser.logInInBackground(me.getUsername(), PASSWORD, (u, e) -> callback.done(e)));
        Map<String, Object> params = new HashMap<>();
        params.put("blockid", blocked.getObjectId());
        callCloud("block", params);

        SearchHelper helper = SearchHelper.getInstance();
        helper.initSearchParams(app);
        // At 50 km the result is Near, Local and Twin: Far is out of range, Blocked is blocked and
        // the searcher is left out.
        helper.setSearchRange(50);
        assertEquals(names("Near" + tag, "Local" + tag, "Twin" + tag), search(helper));

        helper.setSearchRange(500);
        assertEquals(names("Near" + tag, "Local" + tag, "Far" + tag, "Twin" + tag), search(helper));

        helper.setSearchWhat("Backpacker");
        assertEquals(names("Near" + tag, "Far" + tag, "Twin" + tag), search(helper));

        helper.setSearchWhat("all");
        helper.setSearchGender("female");
        assertEquals(names("Local" + tag), search(helper));

        helper.setSearchGender("all");
        // Ages 26 to 35 drop Local, who is 22.
        helper.setSearchAge(26, 35);
        assertEquals(names("Near" + tag, "Far" + tag, "Twin" + tag), search(helper));

        helper.setSearchAge(0, 200);
        // A range of -1 is expected to search everywhere, where other tests' users can also
        // appear, so only inclusion and exclusion are checked.
        helper.setSearchRange(-1);
        Set<String> worldwide = search(helper);
        assertTrue(worldwide.containsAll(names("Near" + tag, "Local" + tag, "Far" + tag, "Twin" + tag)));
        assertFalse(worldwide.contains("Blocked" + tag));
        assertFalse(worldwide.contains("Me" + tag));
    }
}
