/*
 * Runs one unfiltered Bluetooth LE scan and passes each advertisement from a recognised sensor to
 * that sensor's object. The first result from a MAC asks GenericSensor.checkSensor to classify the
 * device. A recognised sensor is stored by MAC and reused afterwards; for an unrecognised device
 * nothing is stored, so it is classified again on its next advertisement. Every result for a
 * stored sensor, including the first, goes to updateWithScanRecord with the context and callback,
 * and the sensor reports through that callback. stopScan ends the scan and closes every stored
 * sensor's connections.
 */
package com.fennevik.sensormanager.Sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.fennevik.sensormanager.Sensor.sensors.GenericSensor;

import java.util.HashMap;

/**
 * Scans Bluetooth LE and keeps one sensor object per MAC, so each sensor's throttle and read
 * state lasts between scan results. Devices that no sensor type recognises are ignored.
 */
public class BleSensorTool {

    /**
     * Implemented by MainActivity: onSensorResult receives readings, and onSensorLog receives
     * status text.
     */
    public interface SensorInfoCallBack {
        void onSensorResult(SensorData sensorData);
        void onSensorLog(String msg);
    }

    private final Context context;
    private final SensorInfoCallBack callback;
    /**
     * Entries are added on first recognition and never removed, so each sensor object lasts as
     * long as this tool.
     */
    private final HashMap<String, GenericSensor> sensors = new HashMap<>();
    private BluetoothLeScanner scanner = null;

    /**
     * One callback instance is used for both startScan and stopScan; the scanner matches them by
     * this object.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String mac = result.getDevice().getAddress();
            GenericSensor sensor = sensors.get(mac);
            // Lookup happens before classification, so checkSensor runs only once for each
            // recognised MAC.
            if (sensor == null){
                sensor = GenericSensor.checkSensor(result.getDevice());
                if (sensor == null) return;
                sensors.put(mac, sensor);
                callback.onSensorLog("New sensor " + sensor.toString());
            }
            // The sensor decides whether to use or throttle this advertisement; this tool never
            // drops a result for a known sensor.
            sensor.updateWithScanRecord(context, result, callback);
        }
    };

    public BleSensorTool(Context context, SensorInfoCallBack callback){
        this.context = context;
        this.callback = callback;
    }

    public void startScan(){
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Any missing link leaves scanner null: no Bluetooth service, no adapter, or, as Android
        // does, no LE scanner while Bluetooth is off.
        BluetoothAdapter bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        scanner = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null){
            callback.onSensorLog("Cannot get BluetoothLeScanner");
            return;
        }
        // No filters or settings are given, so every nearby advertisement arrives here.
        scanner.startScan(scanCallback);
        callback.onSensorLog("Scan started");
    }

    /**
     * Ends the scan and closes every sensor's connections.
     */
    public void stopScan(){
        if (scanner != null){
            scanner.stopScan(scanCallback);
            // Clearing the scanner makes a second stopScan skip it; sensor cleanup still runs each
            // time.
            scanner = null;
        }
        // Connections are closed even when the scan never started, so any sensor stored earlier is
        // still released.
        for (GenericSensor sensor : sensors.values()){
            sensor.cleanConnections();
        }
    }
}
