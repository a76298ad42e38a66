/*
 * Reads BeeWi sensors, which are recognised by the start of their MAC address. Data can come from
 * two places. Scan results feed the manufacturer data for id 13 to parseData, starting at offset
 * 1, with the scan RSSI. readSensor connects over GATT, discovers services, reads one
 * characteristic, disconnects, and parses from offset 0. parseData decodes temperature, humidity
 * and battery into a SensorData and passes it to reportSensorData. The inReadOperation flag and a
 * one-minute timer keep the GATT read from overlapping itself or hanging.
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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.fennevik.sensormanager.Sensor.BleSensorTool;
import com.fennevik.sensormanager.Sensor.SensorData;
import com.fennevik.sensormanager.Utils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BeeWiSensor extends GenericSensor{

    /**
     * True from the start of a GATT connection until a non-connected state arrives.
     */
    private boolean inReadOperation = false;

    private final static String SERVICE_UUID = "a8b3fa04-4834-4051-89d0-3de95cddd318";
    private final static String CHARACTERISTIC_UUID = "a8b3fb43-4834-4051-89d0-3de95cddd318";



    /**
     * Only the first four octets of the address are compared.
     */
    private static String BEEWI_MAC = "F0:C7:7F:89";

    public BeeWiSensor(BluetoothDevice dev){
        this.devicename = dev.getName();
        this.macadress = dev.getAddress();
    }

    public static  boolean checkSignature(BluetoothDevice dev) {
        if (dev.getAddress().startsWith(BEEWI_MAC)) {
            return true;
        }
        return false;
    }

    @Override
    public void readSensor(Context ctx, BleSensorTool.SensorInfoCallBack callback) {
        // A call made while a read is in progress is skipped, but it clears the flag, so the call
        // after it starts a new connection.
        if (inReadOperation) {
            callback.onSensorLog("AVOID DOUBLE READ"+this.toString());
            inReadOperation=false;
            return;
        }
        String loginfo = this.toString();
        BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
             callback.onSensorLog("Cannot get BluetoothManager");
             return;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            callback.onSensorLog("Cannot get BluetoothAdapter");
            return;
        }
        BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(this.getMacAdress());

        if (btDevice==null){
            return;
        }
        // Set only after every early return has passed, so an aborted call leaves the flag clear.
        inReadOperation=true;

        callback.onSensorLog("Start read on "+this.toString());
        BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                callback.onSensorLog("onConnectionStateChange ("+Integer.toHexString(status)+","+Integer.toHexString(newState)+") "+ loginfo);
                // On connection, services are discovered and a 60 000 ms timer is started that
                // disconnects if no read completes.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                    callback.onSensorLog("Device connected reading on "+loginfo);

                    timeoutTimer =new Timer();
                    timeoutTimer.schedule( new TimerTask() {
                        @Override
                        public void run() {
                            callback.onSensorLog("Device disconnected after timeout");
                            gatt.disconnect();
                            timeoutTimer = null;
                        }
                    }, 1000*60);


                } else {
                    // Every non-connected outcome closes the client. This includes a failed
                    // connect and the disconnect that follows a read or a timeout.
                    gatt.close();

                    // Success with a disconnected state while a read is active is the normal end
                    // of a read; anything else is logged as a failure.
                    if ( inReadOperation && status == BluetoothGatt.GATT_SUCCESS && newState==BluetoothProfile.STATE_DISCONNECTED ) {
                        callback.onSensorLog("Device End connection on "+loginfo);
                    }else {
                        callback.onSensorLog("Device not connected cant read on " + loginfo);
                    }
                    // Clearing the flag here lets the next readSensor call connect again.
                    if (newState!= BluetoothProfile.STATE_CONNECTED) inReadOperation=false;


                }
            }
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                callback.onSensorLog("onServicesDiscovered "+loginfo);

                BluetoothGattService gattService = gatt.getService(UUID.fromString(SERVICE_UUID));
                // Without the BeeWi service the connection is dropped, and the disconnect callback
                // then closes the client.
                if (gattService == null) { gatt.disconnect(); return; }
                BluetoothGattCharacteristic dcharacteristic = gattService.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID));
                gatt.readCharacteristic(dcharacteristic);
            }
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] data = characteristic.getValue();

                // The value is captured before disconnecting, and the timer is cancelled so it
                // does not fire on a finished read.
                gatt.disconnect();

                if (timeoutTimer!=null){
                    timeoutTimer.cancel();
                    timeoutTimer=null;
                }

                // A GATT read has no advertisement RSSI, so -1 is passed and parsing starts at
                // offset 0. A failed read reports nothing.
                if (status == BluetoothGatt.GATT_SUCCESS) parseData(data,0,-1,callback);

            }
        };

        //Connection BluetoothGattCallback to an external remote Bluetooth device.
        btDevice.connectGatt(ctx, false, bluetoothGattCallback);
        Log.v("BeeWiSensor","DONE");

    }

    /**
     * Byte positions are relative to offset: +1 and +2 hold temperature, +4 humidity, and +9
     * battery, so at least 10 bytes must follow offset. It returns false, and reports nothing, for
     * null or short data.
     */
    public boolean parseData(byte[] data,int offset,int rssi,BleSensorTool.SensorInfoCallBack callback) {
        if (data == null || data.length-offset<10){
            return false;
        }

        // temperature is a signed little-endian 16-bit value in tenths of a degree
        String temValue = String.format("%02X",data[offset+2])+String.format("%02X",data[offset+1]);
        int temVInt = Integer.valueOf((temValue), 16);

        // The cast restores the sign. For example, +1=0x9C and +2=0xFF give "FF9C" = 65436, which
        // the short cast turns into -100, that is, -10.0 °C; 0xE6 and 0x00 give 230, that is, 23.0
        // °C.
        double temperature = (short) temVInt /10.;
        // humi
        double humidity = Utils.unsignedToBytes(data[offset+4]);

        // Humidity readings above 100 are capped at 100.
        if (humidity > 100) {
            humidity = 100;
        }

        SensorData sensorData = new SensorData();

        sensorData.setTemperature( temperature );
        sensorData.setHumidity( humidity );

        // The battery byte is taken signed, so values from 0 to 127 arrive unchanged.
        sensorData.setBattery( data[offset+9] );
        sensorData.setLogicalname( this.getName() );
        // Setting the MAC also stamps the reading time.
        sensorData.setMacaddress( this.getMacAdress() );
        sensorData.setSensorType( this.getType() );
        sensorData.setRssi( rssi );
        // Stores the whole array, including any bytes before offset.
        sensorData.setRawData(Utils.byteArrayToHexString(data));

        this.reportSensorData( sensorData,callback );

        return true;

    }

    @Override
    public void updateWithScanRecord(Context ctx, ScanResult scanrecord, BleSensorTool.SensorInfoCallBack cb) {
        ScanRecord scanRecord = scanrecord.getScanRecord();
        int rssi = scanrecord.getRssi();

        byte[] mandata = scanRecord.getManufacturerSpecificData(13);

        // Offset 1, because the advertised payload is shifted by one byte against the GATT value;
        // parseData rejects a missing payload.
        this.parseData( mandata,1,rssi,cb );

    }

    /**
     * Becomes the sensor type, and the MQTT name prefix, of every reading.
     */
    @Override
    public String getType(){
        return "BeeWi";
    }
}
