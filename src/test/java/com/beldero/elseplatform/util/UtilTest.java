/*
 * Robolectric tests with ShadowGeocodingProvider installed, each driving one helper through its
 * public calls. The first checks Prefs' map type before and after a save. The second registers a
 * user in ChatParseUtils' shared instance and looks it up by id. The third runs
 * DownloadDestinationsTask against the shadow's static answer and unreachable fields, which must
 * be set before execute.
 */
package com.beldero.elseplatform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.location.Address;

import com.beldero.elseplatform.BackendTestCase;
import com.beldero.elseplatform.ShadowGeocodingProvider;
import com.beldero.elseplatform.model.ElseUser;
import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

@Config(shadows = ShadowGeocodingProvider.class)
public class UtilTest extends BackendTestCase {

    @Test
    public void mapTypeIsHybridUntilOneIsSaved() {
        // 4 is returned while nothing is saved under ELSE_MAP_TYPE.
        assertEquals(4, Prefs.getMapType(app));
        Prefs.saveIntValue(app, 2, Prefs.ELSE_MAP_TYPE);
        assertEquals(2, Prefs.getMapType(app));
    }

    @Test
    public void chatParseUtilsFindsUsersByObjectIdInAnyCase() {
        ElseUser user = ParseObject.createWithoutData(ElseUser.class, "AbCd12Ef");
        ChatParseUtils.getInstance().addParseUser(user);
        // Registered as AbCd12Ef and found as abcd12ef, so the lookup ignores case; an id never
        // added gives null.
        assertSame(user, ChatParseUtils.getInstance().getParseUserWithLogin("abcd12ef"));
        assertNull(ChatParseUtils.getInstance().getParseUserWithLogin("unknown1"));
    }

    @Test
    public void destinationsTaskHandsTheMatchesOrNullToItsListener() {
        Address paris = new Address(Locale.US);
        paris.setLocality("Paris");
        ShadowGeocodingProvider.answer = Arrays.asList(paris);
        ShadowGeocodingProvider.unreachable = false;
        AtomicReference<Object> found = new AtomicReference<>();
        new DownloadDestinationsTask(app, addresses -> found.set(addresses)).execute("Paris");
        waitUntil(() -> found.get() != null);
        assertEquals(Arrays.asList(paris), found.get());

        ShadowGeocodingProvider.unreachable = true;
        // found still holds the Paris list, so its becoming null proves the listener was handed
        // null; called gives waitUntil a signal that does not depend on found.
        AtomicReference<Boolean> called = new AtomicReference<>();
        new DownloadDestinationsTask(app, addresses -> {
            found.set(addresses);
            called.set(true);
        }).execute("Paris");
        waitUntil(() -> called.get() != null);
        assertNull(found.get());
    }
}
