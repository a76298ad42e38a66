/*
 * Gets readings from sensors matched by MAC prefix, in two ways. Passively, updateWithScanRecord
 * pulls service data from each advertisement and parseData decodes temperature, humidity and
 * battery from it. Actively, readSensor connects over GATT, enables notifications on the read
 * characteristic, writes a general command and then a sensor command, and decodes the two
 * notification replies in processRawData. Both paths report through the inherited throttled
 * reportSensorData, and inReadOperation guards against overlapping GATT reads.
 */
package com.fennevik.sensormanager.Sensor.sensors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import com.fennevik.sensormanager.Sensor.BleSensorTool;
import com.fennevik.sensormanager.Sensor.SensorData;
import com.fennevik.sensormanager.Utils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class SwitchBotSensor extends GenericSensor {

    /**
     * Service holding one characteristic for writing commands and one whose notifications carry
     * the replies.
     */
    private final static String SERVICE_UUID = "cba20d00-224d-11e6-9fb8-0002a5d5c51b";
    private final static String CHARACTERISTIC_WRITE_UUID = "cba20002-224d-11e6-9fb8-0002a5d5c51b";
    private final static String CHARACTERISTIC_READ_UUID = "cba20003-224d-11e6-9fb8-0002a5d5c51b";
    /**
     * Client characteristic configuration descriptor, written to turn notifications on.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Hex command strings; lastcommand holds the one most recently written, so a notification can
     * be matched to it.
     */
    private final static String READ_COMMAND_GENERAL = "570200";
    private final static String READ_COMMAND_SENSOR = "570F3100";
    private String lastcommand = "";

    /**
     * Replies to the general command and to the sensor command; processRawData needs 5 and 4 bytes
     * respectively.
     */
    private byte[] raw_part1 = null;
    private byte[] raw_part2 = null;
    /**
     * True from the start of a GATT read until its connection ends or fails.
     */
    private boolean inReadOperation = false;

    private static String SB_MAC = "D2:7E";

    /**
     * Name and address are copied from the scanned device.
     */
    public SwitchBotSensor(BluetoothDevice device){
        this.devicename = device.getName();
        this.macadress = device.getAddress();
    }

    /**
     * Matches on the first two octets of the MAC address only.
     */
    public static boolean checkSignature(BluetoothDevice device){
        if ((device.getAddress().startsWith(SB_MAC)) ) {
            return true;
        }
        return false;
    }

    @Override
    public String getType(){
        return "SwitchBot";
    }



    @Override
    public void readSensor(Context context, BleSensorTool.SensorInfoCallBack callback){
        final BluetoothDevice device;

        // A call during a read is refused but clears the flag, so the call after it starts a new
        // read even if the earlier connection is still open.
        if (inReadOperation){
            callback.onSensorLog("AVOID DOUBLE READ" + toString());
            inReadOperation = false;
            return;
        }
        // Old replies are cleared so processRawData cannot mix parts from two reads.
        raw_part1 = null; raw_part2 = null;

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager == null) {
            callback.onSensorLog("Cannot get BluetoothManager");
            return;
        }

        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            callback.onSensorLog("Cannot get BluetoothAdapter" );
            return;
        }

        device = mBluetoothAdapter.getRemoteDevice(getMacAdress());
        if (device == null) {
            return;
        }
        inReadOperation = true;
        String loginfo = toString();
        callback.onSensorLog("Start read on " + loginfo );

        // The returned client is not stored; it is closed in onConnectionStateChange when the
        // connection ends or fails.
        device.connectGatt(context,false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

                callback.onSensorLog("onConnectionStateChange (" + Integer.toHexString(status) + "," + Integer.toHexString(newState) + ") " + loginfo);
                // After connecting, discovery starts and a 60 s timer disconnects if the exchange
                // has not finished by then.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                    callback.onSensorLog("Device connected reading " + loginfo);
                    timeoutTimer = new Timer();
                    timeoutTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            callback.onSensorLog("Device disconnected after timeout");
                            gatt.disconnect();
                            timeoutTimer = null;
                        }
                    }, 60000);
                }
                else {
                    // Any outcome other than a successful connect ends the read, closes the
                    // client and frees the flag.
                    gatt.close();
                    // A clean disconnect during a read is logged as the normal end; any other
                    // status or state is logged as a failed connection.
                    if (inReadOperation && status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED){
                        callback.onSensorLog("Device End connection on " + loginfo);
                    } else {
                        callback.onSensorLog("Device not connected cant read on " + loginfo);
                    }
                    if (timeoutTimer != null){
                        timeoutTimer.cancel(); timeoutTimer = null;
                    }
                    inReadOperation = false;
                }
                return;
            }
            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                callback.onSensorLog("onServicesDiscovered " + loginfo);

                // Enabling notifications needs both the local setCharacteristicNotification and
                // writing ENABLE_NOTIFICATION_VALUE to the descriptor; the exchange continues in
                // onDescriptorWrite. A missing service disconnects instead.
                BluetoothGattService gattService = gatt.getService(UUID.fromString(SERVICE_UUID));
                if (gattService == null) { gatt.disconnect(); return; }
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(CHARACTERISTIC_READ_UUID));
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                return;
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
                // The first command is written only after the descriptor write completes, so
                // notifications are on before its reply arrives.
                callback.onSensorLog("onDescriptorWrite "+ status + "/" + loginfo);
                BluetoothGattService gattService = gatt.getService(UUID.fromString(SERVICE_UUID));
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(CHARACTERISTIC_WRITE_UUID));
                lastcommand = READ_COMMAND_GENERAL;
                characteristic.setValue(Utils.hexStringToByteArray(lastcommand));
                gatt.writeCharacteristic(characteristic);
                callback.onSensorLog("writen command 0x" + lastcommand);
            }

            // Each reply arrives as a notification. A reply while the general command is pending
            // becomes part 1 and triggers the sensor command; any other reply becomes part 2 and
            // ends the exchange.
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                byte[]     resVal = characteristic.getValue();
                callback.onSensorLog("onCharacteristicChanged " + loginfo + " / " + Utils.byteArrayToHexString(resVal));
                if (lastcommand ==  READ_COMMAND_GENERAL){
                    raw_part1 = resVal;
                    BluetoothGattService gattService = gatt.getService(UUID.fromString(SERVICE_UUID));
                    BluetoothGattCharacteristic characteristic2 = gattService.getCharacteristic(UUID.fromString(CHARACTERISTIC_WRITE_UUID));
                    lastcommand = READ_COMMAND_SENSOR;
                    characteristic2.setValue(Utils.hexStringToByteArray(lastcommand));
                    gatt.writeCharacteristic(characteristic2);
                    callback.onSensorLog("writen command 0x" + lastcommand);
                } else {
                    raw_part2 = resVal;
                    processRawData();
                    // Notifications are turned off and the link dropped; the disconnect callback
                    // then closes the client and clears inReadOperation.
                    gatt.setCharacteristicNotification(characteristic, false);
                    gatt.disconnect();
                }
            }
            public void processRawData(){
                // A missing part or a wrong length only logs; nothing is reported.
                if ((raw_part2 == null) || (raw_part1 == null) || (raw_part2.length !=4) || (raw_part1.length != 5)){
                    callback.onSensorLog("Invalid value read");
                    return;
                }
                SensorData sensorData = new SensorData();
                String raw_r = Utils.byteArrayToHexString(raw_part1) + Utils.byteArrayToHexString(raw_part2);
                sensorData.setRawData(raw_r);
                sensorData.setLogicalname(getName());
                sensorData.setMacaddress(getMacAdress());
                sensorData.setSensorType(getType());
                sensorData.setBattery( raw_part1[1]);
                sensorData.setHumidity( raw_part2[3]);
                // Temperature is built as text from a whole and a decimal part, with the high bit
                // of the whole part cleared; for example, 0x97 gives 23, and a decimal of 5 gives
                // 23.5.
                int ipart = raw_part2[2] & 0x7F;
                int dpart = raw_part2[1];
                Double temperature = Double.valueOf(String.format("%d.%d", ipart, dpart));
                sensorData.setTemperature(temperature);
                reportSensorData(sensorData, callback);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
                callback.onSensorLog("onCharacteristicRead " + loginfo);
                byte[] dt = characteristic.getValue();
                SensorData sensorData = new SensorData();
                Double temperature = (Utils.unsignedToBytes(dt[2]) + Utils.unsignedToBytes(dt[1]))  / 10.0;
                sensorData.setTemperature(temperature);
                sensorData.setHumidity( dt[4]);
                sensorData.setBattery( dt[9]);
                sensorData.setLogicalname(getName());
                sensorData.setMacaddress(getMacAdress());
                sensorData.setSensorType(getType());
                gatt.disconnect();
                callback.onSensorResult(sensorData);
            }
        });
        Log.v("SwitchBotSensor", "DONE");
    }

    @Override
    public void updateWithScanRecord(Context context, ScanResult result, BleSensorTool.SensorInfoCallBack callback){
        // Service data is looked up under the 16-bit UUID 0x0D00 in the Bluetooth base UUID.
        ScanRecord record = result.getScanRecord();
        int rssi = result.getRssi();
        parseData(record.getServiceData(ParcelUuid.fromString("00000d00-0000-1000-8000-00805f9b34fb")), rssi, callback);
    }


    /**
     * Returns false without reporting when the service data is missing or shorter than 6 bytes.
     * True means a reading was passed to reportSensorData, which may still drop it.
     */
    public boolean parseData(byte[] serviceData, int rssi, BleSensorTool.SensorInfoCallBack callback) {
        // Advertisements without service data are ignored
        if (serviceData == null || serviceData.length < 6) {
            return false;
        }
        SensorData sensorData = new SensorData();

        // Whole degrees are bits 0 to 6 of byte 4 and the tenth is the low nibble of byte 3; for
        // example, bytes 0x05 and 0x97 give 23.5.
        int ipart = serviceData[4] & 0x7F;
        int dpart = serviceData[3] & 0x0F;
        Double temperature = Double.valueOf(String.format("%d.%d", ipart, dpart));
        sensorData.setTemperature(temperature);

        // Humidity and battery take the low 7 bits of bytes 5 and 2, so each stays within 0 to
        // 127.
        sensorData.setHumidity( (serviceData[5] & 0x7F));
        sensorData.setBattery( (serviceData[2] & 0x7F));
        sensorData.setLogicalname(getName());
        sensorData.setMacaddress(getMacAdress());
        sensorData.setSensorType(getType());
        sensorData.setRssi(rssi);
        sensorData.setRawData(Utils.byteArrayToHexString(serviceData));
        reportSensorData(sensorData, callback);
        return true;
    }


}
