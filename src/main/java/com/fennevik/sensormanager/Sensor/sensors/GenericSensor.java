/*
 * Base type for the BLE sensors. checkSensor picks a concrete subclass for a scanned device, and
 * each subclass fills devicename and macadress and overrides the read hooks. Every decoded reading
 * goes through reportSensorData, which throttles callbacks per sensor instance using lastDataSent.
 */
package com.fennevik.sensormanager.Sensor.sensors;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.fennevik.sensormanager.Sensor.BleSensorTool;
import com.fennevik.sensormanager.Sensor.SensorData;

import java.util.Timer;

public class GenericSensor {

    /**
     * Minimum gap between two delivered readings, compared with the difference of two
     * SensorData.getEpoch values.
     */
    private final static long MIN_SEND_INTERVAL = 15000; // 15 secondes = 15000
    protected boolean debugMode = true;
    protected String devicename = "";
    protected String macadress = "";
    protected Timer timeoutTimer = null;
    protected SensorData lastDataSent = null;


    public String getType(){
        return "UNK";
    }

    /**
     * Signatures are tested in a fixed order and the first match decides the subclass, so a device
     * matching two signatures gets the earlier one; null means no known sensor matched.
     */
    public static GenericSensor checkSensor(BluetoothDevice device){
        if (BeeWiSensor.checkSignature(device)){
            return  new BeeWiSensor(device);
        }

        if (SwitchBotSensor.checkSignature(device)){
            return  new SwitchBotSensor(device);
        }

        if (BovedaSensor.checkSignature(device)){
            return  new BovedaSensor(device);
        }

        if (SensironGadget.checkSignature(device)){
            return  new SensironGadget(device);
        }

        if (XiaomiSensor.checkSignature(device)){
            return  new XiaomiSensor(device);
        }

        if (XiaomiSensorIICustom.checkSignature(device)){
            return  new XiaomiSensorIICustom(device);
        }

        return null;
    }

    public String toString(){
        return getType() + "/" + getMacAdress() + "/" + getName();
    }

    public String getName(){
        return devicename;
    }

    public String getMacAdress(){
        return macadress;
    }

    /**
     * The first reading always reaches the callback. Later ones are delivered only when at least
     * MIN_SEND_INTERVAL has passed since the last delivered one: epochs 0 then 10000 drops the
     * second, while 0 then 16000 sends it.
     */
    public void reportSensorData(SensorData sensorData, BleSensorTool.SensorInfoCallBack callback){
        if (lastDataSent == null){
            callback.onSensorResult(sensorData);
            lastDataSent = sensorData;
        }

        long elapsed = (sensorData.getEpoch() - lastDataSent.getEpoch());
        if (elapsed < MIN_SEND_INTERVAL){
            trace("Ignored ts for " + toString() + " elapsed=" + elapsed);
        } else {
            callback.onSensorResult(sensorData);
            lastDataSent = sensorData;
        }
    }

    public void traceDebug(String msg){
        trace(msg, true);
    }

    public void trace(String msg){
        trace(msg, false);
    }

    /**
     * Debug messages are dropped when debugMode is off; plain messages are always logged, tagged
     * with the type followed by the MAC address.
     */
    public void trace(String msg, boolean isdebug){
        if ((debugMode == false) && isdebug) {
            return;
        }
        Log.v(getType() + getMacAdress(), msg);
    }

    public boolean needGattRead(){
        return  false;
    }

    public void readSensor(Context context, BleSensorTool.SensorInfoCallBack callback){
    }

    public void cleanConnections(){
    }

    public void updateWithScanRecord(Context context, ScanResult result, BleSensorTool.SensorInfoCallBack callback){

    }
}
