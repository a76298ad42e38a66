/*
 * Reads a humidity gadget, matched by its advertised name, over GATT on demand. Each scan result
 * calls readSensor, which connects, discovers services and reads the battery, humidity and
 * temperature characteristics one after another, unless a read is already in progress or the last
 * one is recent. operationMode is the shared state: it blocks new reads, tells
 * onCharacteristicRead which value has just arrived, and is reset by closeConnectGatt. Two timers
 * bound each attempt, and decoded values leave through processGattData and the inherited
 * throttling in reportSensorData.
 */
package com.fennevik.sensormanager.Sensor.sensors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.fennevik.sensormanager.Sensor.BleSensorTool;
import com.fennevik.sensormanager.Sensor.SensorConfig;
import com.fennevik.sensormanager.Sensor.SensorData;
import com.fennevik.sensormanager.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class SensironGadget extends GenericSensor {

    private final static String SENSIRON_GADGET_NAME = "Smart Humigadget";
    /**
     * Default minimum gap between successful reads, overridable per MAC through the read_interval
     * config value.
     */
    private final static long READ_INTERVAL = 5 *60 * 1000; // 5 minutes

    // GATT
    private final static String HUMIDITY_SERVICE_UUID = "00001234-B38D-4985-720E-0F993A68EE41";
    private final static String TEMPERATURE_SERVICE_UUID = "00002234-B38D-4985-720E-0F993A68EE41";
    private final static String HUMIDITY_LEVEL_CHARACTERISTIC_UUID = "00001235-B38D-4985-720E-0F993A68EE41";
    private final static String TEMPERATURE_LEVEL_CHARACTERISTIC_UUID = "00002235-B38D-4985-720E-0F993A68EE41";
    private final static String BATTERY_SERVICE_UUID = "0000180F-0000-1000-8000-00805f9b34fb";
    private final static String BATTERY_LEVEL_CHARACTERISTIC_UUID = "00002a19-0000-1000-8000-00805f9b34fb";


    /**
     * Connection state: only NOT_CONNECTED lets readSensor start a new attempt, and the three
     * READING values say which characteristic the next read reply belongs to.
     */
    private final static int OPERATION_MODE_NOT_CONNECTED = 0;
    private final static int OPERATION_MODE_CONNECTING = 1;
    private final static int OPERATION_MODE_DISCOVERING = 2;
    private final static int OPERATION_MODE_READING_BATTERY = 3;
    private final static int OPERATION_MODE_READING_HUMIDITY = 4;
    private final static int OPERATION_MODE_READING_TEMPERATURE = 5;
    private int operationMode = OPERATION_MODE_NOT_CONNECTED;

    /**
     * Raw values of the current read, kept until processGattData decodes them; they are also
     * logged and sent as hex raw data.
     */
    private byte[] raw_bat = null;
    private byte[] raw_humidity = null;
    private byte[] raw_temperature = null;
    /**
     * wait_start marks when the current attempt began; wait_count counts the calls refused while
     * it runs.
     */
    private int wait_count = 0;
    private long wait_start = 0;
    private long lastRead = 0;

    /**
     * The single GATT client currently held; an older one is closed before each new connect.
     */
    private BluetoothGatt connectgatt = null;
    private BluetoothDevice mBluetoothDevice = null;
    private int last_rssi = 0;

    /**
     * Matches on the device name, ignoring case; devices without a name never match.
     */
    public static boolean checkSignature(BluetoothDevice device){
        if (device.getName() == null) return false;
        if (device.getName().equalsIgnoreCase(SENSIRON_GADGET_NAME)){
            return true;
        }
        return false;
    }

    /**
     * devicename stays empty, so getName and the reported logical name are empty for this sensor.
     */
    public SensironGadget(BluetoothDevice device){
        debugMode = true;
        macadress = device.getAddress();
        devicename = "";
    }

    @Override
    public String getType(){
        return "SensironGadget";
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void updateWithScanRecord(Context context, ScanResult result, BleSensorTool.SensorInfoCallBack callback){
        // The scan RSSI is kept for the next decoded reading. Every scan result also attempts a
        // read, which readSensor skips while busy or throttled.
        last_rssi = result.getRssi();
        readSensor(context, callback);
    }

    /**
     * Called only after all three values have arrived, so a failed attempt does not delay the next
     * try.
     */
    public void setLastread(){
        lastRead = System.currentTimeMillis();
    }
    public boolean isLastReadRecent(){
        // lastRead of 0 means there has been no successful read yet, so the first attempt is never
        // throttled.
        if (lastRead == 0) return false;
        return  (System.currentTimeMillis() - lastRead) < SensorConfig.getLongConfig(getMacAdress(), "read_interval", READ_INTERVAL);
    }

    /**
     * Whole seconds since the current attempt began, truncated; for example, 2999 ms gives 2.
     */
    int getWaitTime(){
        return (int)( (float)(System.currentTimeMillis() - wait_start) / 1000);
    }

    public void readSensor(Context context, BleSensorTool.SensorInfoCallBack callback){
        // A read in progress blocks new ones. Once the attempt has run longer than 160 s, each
        // refused call logs the mode and both counters.
        if (operationMode != OPERATION_MODE_NOT_CONNECTED){
            wait_count++;
            if (getWaitTime() > 160){
                traceDebug("Cannot read operation mode is = " + operationMode + " on " + toString() +" / " + wait_count + " / " + getWaitTime() + "s");
            }
            return;
        }
        if (isLastReadRecent()){
            return;
        }

        // The mode moves to CONNECTING before any Bluetooth call, so each early return below must
        // set it back to NOT_CONNECTED.
        wait_count = 0; wait_start = System.currentTimeMillis();
        operationMode = OPERATION_MODE_CONNECTING;

        // The BluetoothDevice is resolved from the MAC once and reused by later reads.
        if (mBluetoothDevice == null){
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                traceDebug("Cannot get BluetoothManager");
                operationMode = OPERATION_MODE_NOT_CONNECTED;
                return;
            }
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                traceDebug("Cannot get BluetoothAdapter");
                operationMode = OPERATION_MODE_NOT_CONNECTED;
                return;
            }

            this.mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(getMacAdress());
            if (mBluetoothDevice == null){
                traceDebug("Cannot get bluetoothDevice");
                operationMode = OPERATION_MODE_NOT_CONNECTED;
                return;
            }
            // Stops any ongoing discovery scan before connecting.
            mBluetoothAdapter.cancelDiscovery();
        }

        traceDebug("Start read");
        String loginfo = toString();
        // Closes a client left from an earlier attempt so that only one stays open.
        if (connectgatt != null) { connectgatt.close(); connectgatt = null;}
        connectgatt = mBluetoothDevice.connectGatt(context,false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                traceDebug("onConnectionStateChange st=" + status + "/" + newState);
                // On connect, discovery starts and the pending timer is replaced by a 20 s one,
                // which closes the client if services are not discovered in time.
                if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_CONNECTED)) {
                    operationMode = OPERATION_MODE_DISCOVERING;
                    gatt.discoverServices();
                    if (timeoutTimer != null) timeoutTimer.cancel();
                    timeoutTimer = new Timer();
                    timeoutTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                traceDebug("Device disconnected after timeout");
                                closeConnectGatt();
                                timeoutTimer = null;
                            } catch (Exception e) { }
                        }
                    }, 20000);
                }
                // A disconnect cancels any timer and frees the state. The client itself is closed
                // by closeConnectGatt or at the start of the next readSensor attempt.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (timeoutTimer != null) {timeoutTimer.cancel(); timeoutTimer = null;}
                    operationMode = OPERATION_MODE_NOT_CONNECTED;
                }
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                // A null guard means it has already fired and closed the connection.
                if (timeoutTimer == null) return;
                timeoutTimer.cancel(); timeoutTimer = null;
                traceDebug("onServicesDiscovered");
                // Battery is read first; each reply in onCharacteristicRead requests the next
                // characteristic and advances operationMode.
                operationMode = OPERATION_MODE_READING_BATTERY;
                BluetoothGattService gattService = gatt.getService(UUID.fromString(BATTERY_SERVICE_UUID));
                // Without the battery service the attempt ends and lastRead is not set, so the
                // next readSensor call can retry at once.
                if (gattService == null) { closeConnectGatt(); return; }
                BluetoothGattCharacteristic battery = gattService.getCharacteristic(UUID.fromString(BATTERY_LEVEL_CHARACTERISTIC_UUID));
                gatt.readCharacteristic(battery);
                return;
            }
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
                traceDebug("onCharacteristicRead op=" + operationMode);
                // Any failed read ends the attempt without reporting anything.
                if (status != BluetoothGatt.GATT_SUCCESS) { closeConnectGatt(); return; }
                if ((operationMode == OPERATION_MODE_READING_BATTERY)){
                    raw_bat = characteristic.getValue();
                    BluetoothGattService gattService = gatt.getService(UUID.fromString(HUMIDITY_SERVICE_UUID));
                    BluetoothGattCharacteristic humidity = gattService.getCharacteristic(UUID.fromString(HUMIDITY_LEVEL_CHARACTERISTIC_UUID));
                    gatt.readCharacteristic(humidity);
                    operationMode = OPERATION_MODE_READING_HUMIDITY;
                }else if ((operationMode == OPERATION_MODE_READING_HUMIDITY)){
                    raw_humidity = characteristic.getValue();
                    BluetoothGattService gattService = gatt.getService(UUID.fromString(TEMPERATURE_SERVICE_UUID));
                    BluetoothGattCharacteristic temperature = gattService.getCharacteristic(UUID.fromString(TEMPERATURE_LEVEL_CHARACTERISTIC_UUID));
                    gatt.readCharacteristic(temperature);
                    operationMode = OPERATION_MODE_READING_TEMPERATURE;
                }else if ((operationMode == OPERATION_MODE_READING_TEMPERATURE)){
                    raw_temperature = characteristic.getValue();
                    traceDebug("disconnecting GATT");
                    setLastread();
                    closeConnectGatt();
                    processGattData(callback);
                }
            }
        });

        // Avoid GATT to stay open
        if (connectgatt != null){
            // Overall limit of 200 s for the attempt, covering the wait for a connection; the
            // connect callback replaces it with the 20 s discovery limit.
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        traceDebug("Device disconnected durring con after timeout");
                        operationMode = OPERATION_MODE_NOT_CONNECTED;
                        closeConnectGatt();
                        timeoutTimer = null;
                    } catch (Exception e) { }
                }
            }, 200000);
        } else {
            // connectGatt returned no client, so the attempt ends at once.
            operationMode = OPERATION_MODE_NOT_CONNECTED;
        }
    }

    /**
     * Resets the state and drops the client. Timeouts, a missing battery service, a failed read,
     * completion and cleanConnections all end an attempt through here.
     */
    private void closeConnectGatt(){
        operationMode = OPERATION_MODE_NOT_CONNECTED;
        if (connectgatt != null){
            connectgatt.close();
            connectgatt = null;
        }
    }

    @Override
    public void cleanConnections(){
        traceDebug("cleanConnections");
        closeConnectGatt();
    }

    /**
     * Humidity and temperature arrive as 4-byte little-endian floats; for example, bytes 00 00 C8
     * 41 decode to 25.0. Battery is the first byte of its value, passed through
     * Utils.unsignedToBytes.
     */
    private void processGattData(BleSensorTool.SensorInfoCallBack callback){
        traceDebug("done =" + Utils.byteArrayToHexString(raw_bat) + "/" + Utils.byteArrayToHexString(raw_humidity) + "/" + Utils.byteArrayToHexString(raw_temperature));

        float humi = ByteBuffer.wrap(raw_humidity).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        float temp = ByteBuffer.wrap(raw_temperature).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        int battery = Utils.unsignedToBytes(raw_bat[0]);

        String extlog = "result on " + toString() + "=" + battery + "/" + humi + "/" + temp + " wait= " + getWaitTime();
        // The log line goes out unthrottled. The reading itself passes through reportSensorData
        // and is dropped if it comes within MIN_SEND_INTERVAL of the last delivered one.
        callback.onSensorLog(extlog);

        SensorData sensorData = new SensorData();
        sensorData.setTemperature(temp);
        sensorData.setHumidity(humi);
        sensorData.setBattery(battery);
        sensorData.setLogicalname(getName());
        sensorData.setMacaddress(getMacAdress());
        sensorData.setSensorType(getType());
        sensorData.setRssi(last_rssi);
        // Raw data is the three hex strings joined in battery, humidity, temperature order.
        String rawdata = Utils.byteArrayToHexString(raw_bat) + Utils.byteArrayToHexString(raw_humidity) + Utils.byteArrayToHexString(raw_temperature);
        sensorData.setRawData(rawdata);
        reportSensorData(sensorData, callback);
    }


}
