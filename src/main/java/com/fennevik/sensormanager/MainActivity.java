/*
 * Shows each recognised Bluetooth LE sensor's latest reading under the current position. onCreate
 * checks four permissions and either starts at once or asks for the missing ones, and the
 * permission result then starts anyway. start creates the LocationChecker and the BleSensorTool
 * once and begins the scan. Readings reach onSensorResult and are posted to the UI thread. There
 * they replace the line for their MAC in a sorted map, and the whole text is rebuilt. onDestroy
 * stops the scan and closes sensor connections if start ever ran.
 */
package com.fennevik.sensormanager;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.fennevik.sensormanager.Sensor.BleSensorTool;
import com.fennevik.sensormanager.Sensor.Location.LocationChecker;
import com.fennevik.sensormanager.Sensor.SensorData;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Asks for the permissions it lacks, then scans for sensors. The screen shows the position and
 * the latest reading of each sensor, one line per MAC.
 */
public class MainActivity extends Activity implements BleSensorTool.SensorInfoCallBack {

    /**
     * Both location permissions and both Bluetooth permissions are checked in onCreate. With none
     * granted, all four are requested together.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT};

    private TextView textView;
    private LocationChecker locationChecker = null;
    private BleSensorTool bleSensorTool = null;
    /**
     * The map is keyed by MAC, so a new reading from the same sensor replaces its old line. Lines
     * are shown in MAC string order, not arrival order. It is only changed inside runOnUiThread.
     */
    private final TreeMap<String, String> lines = new TreeMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        setContentView(textView);

        // Only permissions not yet granted are requested, so an empty list means start can run at
        // once.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS){
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
                missing.add(permission);
            }
        }
        if (missing.isEmpty()){
            start();
        } else {
            // Request code 1 is sent, but onRequestPermissionsResult never reads it.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // start runs whether the permissions were granted or denied. Its null guard stops a
        // repeated result from creating a second scanner.
        start();
    }

    private void start(){
        // If a tool already exists, start has run before; returning keeps a single scan and a
        // single LocationChecker.
        if (bleSensorTool != null) return;
        locationChecker = new LocationChecker(this);
        bleSensorTool = new BleSensorTool(this, this);
        bleSensorTool.startScan();
        // The position line appears straight away, before any reading arrives.
        showLines();
    }

    private void showLines(){
        // The first line is always the position text; it is empty when LocationChecker has no fix,
        // leaving a blank first line.
        String text = locationChecker.getLocation() + "\n";
        // TreeMap.values() iterates in ascending key order, so sensors appear sorted by MAC.
        for (String line : lines.values()){
            text += line + "\n";
        }
        textView.setText(text);
    }

    @Override
    public void onSensorResult(SensorData sensorData) {
        // Logging happens on the calling thread, before the UI update is posted.
        Log.v("SensorManager", sensorData.toString());
        // Results can come from Bluetooth callback threads. The map and the TextView are only
        // touched on the UI thread.
        runOnUiThread(() -> {
            lines.put(sensorData.getMacaddress(), sensorData.toUiString());
            showLines();
        });
    }

    @Override
    public void onSensorLog(String msg) {
        Log.v("SensorManager", msg);
    }

    @Override
    protected void onDestroy() {
        // The tool is null while permissions are still pending, because start has not run yet.
        if (bleSensorTool != null) bleSensorTool.stopScan();
        super.onDestroy();
    }
}
