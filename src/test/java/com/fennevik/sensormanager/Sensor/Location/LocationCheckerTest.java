/*
 * Tests LocationChecker with a shadowed Geocoder that names a city by latitude. AsyncTask work is
 * run on the calling thread, so a city lookup has finished before the assertions. setUp enables
 * GPS and sets a last known network fix. With permission, the checker first reports the last known
 * fix and its city, then replaces them with one live GPS fix and stops listening. Without
 * permission, the position stays empty and no listener is registered.
 */
package com.fennevik.sensormanager.Sensor.Location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.fennevik.sensormanager.TestBle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The position from the last known fixes and one live fix, with each fix's city. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationCheckerTest.CityGeocoder.class)
public class LocationCheckerTest {

    /** A geocoder that knows two cities, split at latitude 62. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            // Latitudes below 62 give Oslo and the rest give Trondheim, so each fix in the tests
            // resolves to a known city.
            address.setLocality(latitude < 62 ? "Oslo" : "Trondheim");
            return List.of(address);
        }
    }

    private final LocationManager locationManager =
            (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Before
    public void setUp() {
        // Runs AsyncTask work at once on the calling thread, so any geocoding done that way
        // finishes before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only the network provider has a last known fix, so the first position and provider both
        // come from it.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 59.91, 10.75));
    }

    @Test
    public void lastKnownFixThenOneLiveFixEachWithItsCity() {
        TestBle.grantAll();
        LocationChecker checker = new LocationChecker(RuntimeEnvironment.getApplication());
        // Idling the main looper delivers any work posted while the checker was being built.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("59.91 10.75", checker.getLocation());
        assertEquals(LocationManager.NETWORK_PROVIDER, LocationChecker.getLastlocationprovider());
        assertEquals("Oslo", LocationChecker.city);

        // This live GPS fix is north of latitude 62, so the city changes along with the position.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 63.43, 10.39));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("63.43 10.39", checker.getLocation());
        assertEquals(LocationManager.GPS_PROVIDER, LocationChecker.getLastlocationprovider());
        assertEquals("Trondheim", LocationChecker.city);
        // No listener remains after the first live fix, so location updates stop after one fix.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutLocationPermissionDoesNothing() {
        // No permissions are granted here, so the checker neither reads a fix nor registers a
        // listener.
        LocationChecker checker = new LocationChecker(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", checker.getLocation());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
