/*
 * Robolectric shadow that replaces Geocoder's name lookup with whatever the static fields hold.
 * Tests set answer to the addresses to return, or set unreachable to make every lookup throw an
 * IOException.
 */
package com.beldero.elseplatform;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.List;

/** Stands in for the device's geocoding provider: answers the addresses a test gave it. */
@Implements(Geocoder.class)
public class ShadowGeocodingProvider {
    public static List<Address> answer;
    public static boolean unreachable;

    /**
     * Both fields are static, so they keep their values after a test unless the test resets them.
     */
    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
        if (unreachable) {
            throw new IOException("service not available");
        }
        return answer;
    }
}
