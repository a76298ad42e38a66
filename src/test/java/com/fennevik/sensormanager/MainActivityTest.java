/*
 * Tests the activity's lifecycle against Robolectric's Bluetooth and location shadows. scans()
 * reads the set of callbacks registered on the shared LE scanner, so its size shows whether a scan
 * is running. The first test checks that permissions are asked for before any scan and that the
 * scan starts once the result arrives. The second checks the screen text, a known position above
 * one sensor line, and that destroying the activity removes the scan and closes an open sensor
 * connection.
 */
package com.fennevik.sensormanager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;

import static com.fennevik.sensormanager.TestBle.adapter;
import static com.fennevik.sensormanager.TestBle.advertise;
import static com.fennevik.sensormanager.TestBle.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start asks for permissions, scans, shows the position and readings, and stops. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Set<ScanCallback> scans() {
        return shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    @Test
    public void asksForMissingPermissionsBeforeScanning() {
        // Nothing is granted, so onCreate requests all four permissions and does not scan.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(4, asked.length);
        assertTrue(scans().isEmpty());

        TestBle.grantAll();
        // start runs on any result; the permissions are granted first so the scan can be
        // registered.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, scans().size());
    }

    @Test
    public void showsPositionAndReadingsAndStopsOnDestroy() {
        TestBle.grantAll();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);
        // A last known GPS fix gives LocationChecker a position at start.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, scans().size());
        advertise(scan("C4:7C:8D:00:00:09", "Smart Humigadget", "02 01 06"));
        // The Humigadget advertisement starts a connection that is never answered, so it adds no
        // screen line. Only the SwitchBot line follows the position.
        advertise(scan("D2:7E:00:00:00:09", null, "09 16 000D 54 00 DF 05 96 30"));

        String[] lines = TestBle.screen(controller.get()).split("\n");
        assertEquals("59.91 10.75", lines[0]);
        assertTrue(lines[1].startsWith("SwitchBot temp=22.5°C hum=48.0% bat=95% D2:7E:00:00:00:09 "));

        controller.destroy();
        assertTrue(scans().isEmpty());
        // Destroy calls stopScan, which also closes the connection the Humigadget scan opened.
        BluetoothGatt humigadget = shadowOf(adapter().getRemoteDevice("C4:7C:8D:00:00:09")).getBluetoothGatts().get(0);
        assertTrue(shadowOf(humigadget).isClosed());
    }
}
