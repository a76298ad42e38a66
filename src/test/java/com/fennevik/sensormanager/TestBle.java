/*
 * Builds Bluetooth fixtures on Robolectric's shadows: named devices from the shared shadow
 * adapter, scan results parsed from hex advertisements, GATT services with characteristics, and
 * the delivery of a result to each scan the app has started. AnsweringGatt records the
 * characteristic reads the app requests without doing them. Collector keeps whatever the sensor
 * code reports through its callback. Each helper works through adapter(), so a device made by
 * scan() or device() is the same shadow that gatt() later looks up by MAC.
 */
package com.fennevik.sensormanager;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennevik.sensormanager.Sensor.BleSensorTool;
import com.fennevik.sensormanager.Sensor.SensorData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/** Robolectric's Bluetooth shadows as the sensors: devices, scan results, GATT services. */
public class TestBle {

    /**
     * Grants location plus Bluetooth scan and connect, so the app's permission checks pass before
     * it scans or connects.
     */
    public static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Every helper goes through this one adapter, so shadow state set on a device is seen wherever
     * that MAC is looked up.
     */
    public static BluetoothAdapter adapter() {
        Context app = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static BluetoothDevice device(String mac, String name) {
        // The shadow adapter hands back a device for this MAC.
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        // A null name is allowed and stands for a device that advertises no name.
        shadowOf(device).setName(name);
        return device;
    }

    /** A scan result whose advertisement is the given AD structures, in hex. */
    public static ScanResult scan(String mac, String name, String advertisementHex) {
        // Spaces are removed first, so tests can group the hex freely; parseFromBytes then reads
        // the bytes as advertisement data structures.
        ScanRecord record = ScanRecord.parseFromBytes(Utils.hexStringToByteArray(advertisementHex.replace(" ", "")));
        // A fixed RSSI of -60 and a timestamp of 0 nanoseconds, since no test depends on either.
        return new ScanResult(device(mac, name), record, -60, 0);
    }

    /** Hands the scan result to every scan the app has running. */
    public static void advertise(ScanResult result) {
        // Only scans currently registered with the shadow LE scanner receive the result; with none
        // running, nothing happens.
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        // The characteristic is built with no permissions and added to the service, so a lookup on
        // the service finds it.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    public static BluetoothGattService service(String uuid) {
        return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    /** The text on the app's screen. */
    public static String screen(Activity activity) {
        // Assumes the content view's first child is a TextView; any other layout makes the cast
        // throw.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    /** The GATT client as the sensors' peer sees it: each characteristic that the app asks to read. */
    @Implements(BluetoothGatt.class)
    public static class AnsweringGatt extends ShadowBluetoothGatt {
        /**
         * Read requests in the order the app made them.
         */
        public final List<BluetoothGattCharacteristic> reads = new ArrayList<>();

        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            // Only records the request and reports it as started; no device is contacted and no
            // read callback is fired here.
            reads.add(characteristic);
            return true;
        }
    }

    public static BluetoothGatt gatt(String mac, int index) {
        // The index counts the GATT connections opened on this device in order, and it throws if
        // fewer exist.
        return shadowOf(adapter().getRemoteDevice(mac)).getBluetoothGatts().get(index);
    }

    /** The callback as a caller of the sensors' public calls gives it. */
    public static class Collector implements BleSensorTool.SensorInfoCallBack {
        /**
         * Readings in the order they were delivered, one entry per call.
         */
        public final List<SensorData> results = new ArrayList<>();
        /**
         * Log messages from the sensor code, in the order received.
         */
        public final List<String> logs = new ArrayList<>();

        @Override
        public void onSensorResult(SensorData sensorData) {
            results.add(sensorData);
        }

        @Override
        public void onSensorLog(String msg) {
            logs.add(msg);
        }
    }
}
