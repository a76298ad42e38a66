/*
 * Reads Boveda sensors, which are recognised by the start of their MAC address. Scan results give
 * a reading from the manufacturer data for id 404, parsed into humidity and temperature with the
 * battery fixed at 100; the data for id 76 is only traced. readSensor connects over GATT and
 * queues every readable characteristic into toread during service discovery. It enables
 * notification on the humidity and temperature buffer, then reads the queue one entry at a time,
 * each completion starting the next read, and disconnects when the queue is empty. GATT values are
 * only traced and produce no SensorData.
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

import com.fennevik.sensormanager.Sensor.BleSensorTool;
import com.fennevik.sensormanager.Sensor.SensorData;
import com.fennevik.sensormanager.Utils;

import java.util.ArrayList;
import java.util.UUID;

public class BovedaSensor  extends GenericSensor{


    private static String BOVEDA_SERVICE = "c6edd504-3e96-11e6-ac61-9e71128cae77";
    private static String HUMID_TEMP_BUFFER_CHARACTERISTIC = "5030b45c-3e9d-11e6-ac61-9e71128cae77";
    private static final String BOVEDA_MAC = "0C:1A:10";
    /**
     * The standard Bluetooth client characteristic configuration descriptor UUID.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG="00002902-0000-1000-8000-00805f9b34fb";

    private static String HUMID_TEMP_SAMPLING_INTERVAL_CHARACTERISTIC =
            "5030bcfe-3e9d-11e6-ac61-9e71128cae77";
    private static String REGISTRATION_CHARACTERISTIC =
            "5030c4d8-3e9d-11e6-ac61-9e71128cae77";


    private static String    BLUSTREAM_SERVICE = "480821a6-3ead-11e6-ac61-9e71128cae77";
    private static String    BLINK_CHARACTERISTIC = "5030b5b0-3e9d-11e6-ac61-9e71128cae77";

    /**
     * Read queue filled during service discovery, which starts the first read. Android GATT allows
     * one outstanding operation, so entries are read one by one, each completion starting the next.
     */
    private ArrayList<BluetoothGattCharacteristic> toread = new ArrayList<>();

    /**
     * Only the address is taken from the device; the name is not set here.
     */
    public BovedaSensor(BluetoothDevice dev){
        this.debugMode =false;

        this.macadress = dev.getAddress();
    }

    public static  boolean checkSignature(BluetoothDevice dev){

        if (dev.getAddress().startsWith(BOVEDA_MAC)){
            return true;
        }
        return false;
    }


    @Override
    public void updateWithScanRecord(Context ctx, ScanResult scanrecord, BleSensorTool.SensorInfoCallBack cb) {

        int rssi = scanrecord.getRssi();
        ScanRecord scanRecord = scanrecord.getScanRecord();
        traceDebug("BOVEDA"+scanRecord.toString());
        // Only the id 404 payload becomes a reading; the id 76 payload is only traced.
        byte[] mandata404 = scanRecord.getManufacturerSpecificData(404);
        byte[] mandata76 = scanRecord.getManufacturerSpecificData(76);
        traceDebug("BOVEDA"+scanRecord.getManufacturerSpecificData());

        if (mandata404!=null){
            parseData(mandata404,rssi,cb);
            traceDebug("BOVEDA [404]"+Utils.byteArrayToHexString(mandata404));
        }
        if (mandata76!=null)
            traceDebug("BOVEDA [76]"+Utils.byteArrayToHexString(mandata76));

    }


    /**
     * With two hex digits per byte, characters 10 to 13 are bytes 5 and 6 (humidity) and
     * characters 14 to 17 are bytes 7 and 8 (temperature). Both are big-endian hundredths. For
     * example, 17 70 and 08 98 give 6000, that is, 60.00 %, and 2200, that is, 22.00 °C. They are
     * parsed unsigned, so values run from 0 to 655.35.
     */
    public boolean parseData(byte[] data,int rssi,BleSensorTool.SensorInfoCallBack cb){


        // Byte 8 is the last byte read, so payloads shorter than 9 bytes are rejected.
        if (data.length < 9) return false;
        try {
            SensorData sensorData = new SensorData();
            double temperature =0,humidity=0;

            String hexData = Utils.byteArrayToHexString(data);
            humidity = Long.parseLong(
                    hexData.substring(10, 14), 16) / 100.d;
            temperature = Long.parseLong(
                    hexData.substring(14, 18), 16) / 100.d;

            sensorData.setHumidity( humidity );
            // The battery level is not decoded; it is always reported as 100.
            sensorData.setBattery( 100 );
            sensorData.setTemperature( temperature );
            sensorData.setLogicalname( this.getName() );
            sensorData.setMacaddress( this.getMacAdress() );
            sensorData.setSensorType( this.getType() );
            sensorData.setRawData(Utils.byteArrayToHexString(data));
            sensorData.setRssi(rssi);
            reportSensorData( sensorData, cb );
            return true;

        } catch (Exception e) {

        }

        // A parse failure is swallowed and reported as false, with no reading sent.
        return false;
    }


    @Override
    public void readSensor(Context ctx,BleSensorTool.SensorInfoCallBack callback) {

        // There is no in-progress guard, so each call opens its own connection, and all
        // connections share the one toread queue.
        BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            trace( "Cannot get BluetoothManager");
            return;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            trace( "Cannot get BluetoothAdapter");
            return;
        }
        BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(this.getMacAdress());

        if (btDevice==null){
            return;
        }

        callback.onSensorLog("Start read on "+this.toString());

        BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Discovers services once connected; any other outcome closes the client.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    traceDebug( "Connected");
                    gatt.discoverServices();
                } else {
                    gatt.close();
                }
            }


            // The value is logged as hex, as its length, and as text. The next queued read then
            // starts whatever the status, so a failed read does not stall the queue.
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic, int status) {

                if (characteristic.getValue()==null){
                    trace("READ :  " + characteristic.getUuid()+"= null");
                }else {
                    trace("READ :  " + characteristic.getUuid()+"="
                            +Utils.byteArrayToHexString(characteristic.getValue())+" "+ characteristic.getValue().length+" "+new String(characteristic.getValue()));
                }

                readNexCha(gatt);

            }
            // Notifications from the buffer characteristic are only traced.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged( gatt, characteristic );
                traceDebug("onCharacteristicChanged " + characteristic.getUuid()  );


            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite( gatt, descriptor, status );
                traceDebug("onDescriptorWrite " + descriptor.getCharacteristic().getUuid()  );

            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                // Queues every readable characteristic of every service, dropping any left from
                // an earlier connection.
                toread.clear();
                for (BluetoothGattService svc:gatt.getServices()
                     ) {
                    trace("SVC :  " + svc.getUuid());

                    for (BluetoothGattCharacteristic cha:svc.getCharacteristics()
                         ) {
                        // The property bits decide the entry: only characteristics with
                        // PROPERTY_READ are queued, and the notify and write flags are only
                        // logged.
                        boolean read = (cha.getProperties()&BluetoothGattCharacteristic.PROPERTY_READ)!=0;
                        boolean notify = (cha.getProperties()&BluetoothGattCharacteristic.PROPERTY_NOTIFY)!=0;
                        boolean write = (cha.getProperties()&BluetoothGattCharacteristic.PROPERTY_WRITE)!=0;
                        if (read){
                            toread.add( cha );
                        }
                        trace( "  CHAR : "+cha.getUuid()+" "+read+"/"+notify+"/"+write);

                    }
                }

                BluetoothGattService bovedaService = gatt.getService(UUID.fromString(BOVEDA_SERVICE));
                if (bovedaService != null) {
                    BluetoothGattCharacteristic dcharacteristic = bovedaService.getCharacteristic(UUID.fromString(HUMID_TEMP_BUFFER_CHARACTERISTIC));
                    // Turns on notification delivery for the buffer characteristic, and its
                    // descriptors are listed in the debug trace.
                    gatt.setCharacteristicNotification(dcharacteristic, true);

                    for (BluetoothGattDescriptor desc:dcharacteristic.getDescriptors()
                         ) {
                        traceDebug( "  DESC "+desc.getUuid() );

                    }
                }

                // The first read starts only after the whole queue is built.
                readNexCha(gatt);
                super.onServicesDiscovered( gatt, status );
            }
            // Removes the queue head before reading it; an empty queue ends the chain and the
            // connection.
            private void readNexCha(BluetoothGatt gatt) {
                if (toread.size()>0){
                    BluetoothGattCharacteristic cha = toread.get( 0 );
                    toread.remove( 0 );
                    gatt.readCharacteristic(cha);
                } else {
                    // Disconnecting triggers a non-connected state change, and the callback then
                    // closes the client.
                    gatt.disconnect();
                }

            }
        };

        //Connection BluetoothGattCallback to an external remote Bluetooth device.
        btDevice.connectGatt(ctx, false, bluetoothGattCallback);
    }

    /**
     * Becomes the sensor type, and the MQTT name prefix, of every reading.
     */
    @Override
    public String getType(){
        return "Boveda";
    }
}
