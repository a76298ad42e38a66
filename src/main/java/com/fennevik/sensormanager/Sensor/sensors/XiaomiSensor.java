/*
 * Decodes BLE advertisements from a hygrometer matched by its exact device name into SensorData
 * reports. checkSignature decides whether a scanned device belongs here. updateWithScanRecord
 * takes the fe95 service data and the RSSI from each scan result and passes them to parseData.
 * parseData selects the frame type by the byte at index 11 and reports only complete 0D frames
 * through reportSensorData.
 */
package com.fennevik.sensormanager.Sensor.sensors;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;

import com.fennevik.sensormanager.Sensor.BleSensorTool;
import com.fennevik.sensormanager.Sensor.SensorData;
import com.fennevik.sensormanager.Utils;

public class XiaomiSensor extends GenericSensor {


	private static final String XIAOMI_GADGET_NAME = "MJ_HT_V1";
	private static final String XIAOMI_ADVERTISEMENT_SERVICE = "0000fe95-0000-1000-8000-00805f9b34fb";
	
	
	/**
	 * Battery level sent with every 0D report in place of a measured value.
	 */
	private static int DEFAULT_BATTERY = 100;
	private static int CODE_POSITION = 11; // frame code byte

	/**
	 * These are byte offsets into the service data, doubled to index the hex string, so
	 * temperature starts at character 28 and humidity at character 32.
	 */
	private static int DATA_POSITION1 = CODE_POSITION + 3; // temperature
	private static int DATA_POSITION2 = CODE_POSITION + 5; // humidity

	public XiaomiSensor(BluetoothDevice idevice){
		macadress = idevice.getAddress();
		devicename="";

	}

	/**
	 * The whole name must match, ignoring case, and a device with no name is rejected.
	 */
	public static boolean checkSignature(BluetoothDevice idevice){
		if(idevice.getName()==null){
			return false;
		}

		if(idevice.getName().equalsIgnoreCase(XIAOMI_GADGET_NAME)){
			return true;
		}
		return false;
	}
	@Override
	public void updateWithScanRecord(Context context,ScanResult result, BleSensorTool.SensorInfoCallBack callBack){

		ScanRecord scanRecord = result.getScanRecord();
		int rssi = result.getRssi();
		trace(result.toString());
		if (scanRecord == null) {
			return;
		}
		// When the scan record has no fe95 service entry, getServiceData gives null and parseData
		// returns without reporting.
		parseData(scanRecord.getServiceData(ParcelUuid.fromString(XIAOMI_ADVERTISEMENT_SERVICE)),rssi,callBack);
	}
	@Override
	public String getType() {
		return "XiaomiSensor";
	}

	public boolean parseData(byte[] data,int rssi, BleSensorTool.SensorInfoCallBack callBack) {


		if (data == null) {
			return false;
		}

		String str = Utils.byteArrayToHexString(data);

		// At least 12 bytes (24 hex characters) are needed to read the code byte at index 11.
		if (str == null || str.length() < CODE_POSITION * 2 + 2) {
			return false;
		}

		String code = str.substring(CODE_POSITION*2, CODE_POSITION*2+2);

		trace("DATA : "+code +" = "+ str );

		// Code 0A: only traced. Code 0D: little-endian temperature and humidity, in tenths.
		if (code.equals("0A")) {
			trace("DATA_DET : " + code + " = " + str);
			if (str.length() < DATA_POSITION1 * 2 + 2) {
				return false;
			}

			String GT_Hex = str .substring(DATA_POSITION1 * 2, DATA_POSITION1 * 2 + 2);
			trace("DATA_DET : " + code + " = " + str+ " gt="+GT_Hex);

			return true;
		}
		if (code.equals("0D")) {
			trace("DATA_DET : " + code + " = " + str);
			// An 0D frame needs 18 bytes (36 characters) so that both two-byte values, at bytes
			// 14-15 and 16-17, are present.
			if (str.length() < DATA_POSITION2 * 2 + 4) {
				return false;
			}
			String temperatureHex = str .substring(DATA_POSITION1 * 2, DATA_POSITION1 * 2 + 4);
			String humidityHex =    str .substring(DATA_POSITION2 * 2, DATA_POSITION2 * 2 + 4);

			double temperature = Utils.toLittleEndian(temperatureHex) / 10d;           //*.1  => 27.2
			double humidity = Utils.toLittleEndian(humidityHex) / 10d;

			traceDebug("DATA" + " temp=" + temperature + " hum=" + humidity);
			SensorData sensorData = new SensorData();
			sensorData.setTemperature(temperature);
			sensorData.setHumidity(humidity);
			sensorData.setBattery(DEFAULT_BATTERY); // not supported for the moment
			sensorData.setLogicalname(getName());
			sensorData.setMacaddress(getMacAdress());
			sensorData.setSensorType(getType());
			sensorData.setRssi(rssi);
			sensorData.setRawData(Utils.byteArrayToHexString(data));
			reportSensorData(sensorData, callBack);


		}

		// Frames with any other code also end here with true, although nothing was reported.
		return true;
	}

}
