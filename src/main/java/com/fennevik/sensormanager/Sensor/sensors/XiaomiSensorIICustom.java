/*
 * Decodes BLE advertisements from devices whose name begins with "ATC_" into SensorData reports.
 * updateWithScanRecord takes the service data stored under the 181a UUID and passes it, with the
 * RSSI, to parseData. parseData chooses a layout by length alone: 13 bytes give temperature in
 * tenths and humidity in whole percent, and 15 bytes give both in hundredths. Both layouts read
 * battery from the frame, and any other length is accepted without a report.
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

public class XiaomiSensorIICustom extends GenericSensor {


	private static final String GADGET_NAME = "ATC_";
	private static final String XIAOMI_ADVERTISEMENT_SERVICE = "0000181a-0000-1000-8000-00805f9b34fb";

	private static int DEFAULT_BATTERY = 100;
	private static int CODE_POSITION = 11; // frame code byte

	private static int DATA_POSITION1 = CODE_POSITION + 3;
	private static int DATA_POSITION2 = CODE_POSITION + 5;

	public XiaomiSensorIICustom(BluetoothDevice idevice){
		// Only the device address is kept, in the inherited field, and the device name starts
		// empty.
		macadress = idevice.getAddress();
		devicename="";

	}

	/**
	 * The prefix match is case sensitive, and a null name is rejected.
	 */
	public static boolean checkSignature(BluetoothDevice idevice){
		if(idevice.getName()==null){
			return false;
		}

		if(idevice.getName().startsWith(GADGET_NAME)){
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
		parseData(scanRecord.getServiceData(ParcelUuid.fromString(XIAOMI_ADVERTISEMENT_SERVICE)),rssi,callBack);
	}
	@Override
	public String getType() {
		return "XiaomiSensorIICustom";
	}

	public boolean parseData(byte[] data,int rssi, BleSensorTool.SensorInfoCallBack callBack) {


		if (data == null) {
			return false;
		}

		String str = Utils.byteArrayToHexString(data);

		if (str == null) {
			return false;
		}

		// 26 hex characters means the 13-byte layout and 30 means the 15-byte one.
		if (str.length() == 26){

			// Byte 11 is only traced; the values below are read at fixed offsets whatever it
			// holds.
			String code = str.substring(CODE_POSITION*2, CODE_POSITION*2+2);
			trace("DATA : "+code +" = "+ str )	;

			// 13 bytes: MAC (0-5), temperature signed big-endian in tenths (6-7), humidity % (8), battery % (9)
			double temperature = (short) Integer.parseInt(str.substring(12, 16), 16)/10.0;
			// Humidity is a whole percent. Example: temperature "00FA" is 250, giving 25.0, and
			// humidity 0x2D gives 45.0.
			double humidity = Integer.parseInt(str.substring(16, 18), 16); //%
			// Battery is byte 9, so for example "5A" gives 90.
			int batteryPercent = Integer.parseInt(str.substring(18, 20), 16);

			traceDebug("DATA" + " temp=" + temperature + " hum=" + humidity);
			SensorData sensorData = new SensorData();
			sensorData.setTemperature(temperature);
			sensorData.setHumidity(humidity);
			sensorData.setBattery(batteryPercent);
			sensorData.setLogicalname(getName());
			sensorData.setMacaddress(getMacAdress());
			sensorData.setSensorType(getType());
			sensorData.setRssi(rssi);
			sensorData.setRawData(Utils.byteArrayToHexString(data));
			reportSensorData(sensorData, callBack);
		}else if (str.length() == 30) {

			// Temperature is cast to short so values above 0x7FFF turn negative: bytes F6 FF read
			// little-endian give 0xFFF6, which becomes -10 and so -0.10.
			trace("l="+str.length()+"str" + str);

			// 15 bytes: MAC (0-5), temperature (signed) and humidity little-endian in hundredths (6-7, 8-9), battery % (12)
			double temperature = (short) Utils.toLittleEndian(str.substring(12, 16))/100.0;
			// Humidity has no short cast, so it stays unsigned; bytes 10-11 are skipped and
			// battery comes from byte 12 (characters 24-26).
			double humidity = Utils.toLittleEndian(str.substring(16, 20))/100.0; // %
			int batteryPercent = Integer.parseInt(str.substring(24, 26), 16);

			traceDebug("DATA" + " temp=" + temperature + " hum=" + humidity);
			SensorData sensorData = new SensorData();
			sensorData.setTemperature(temperature);
			sensorData.setHumidity(humidity);
			sensorData.setBattery(batteryPercent);
			sensorData.setLogicalname(getName());
			sensorData.setMacaddress(getMacAdress());
			sensorData.setSensorType(getType());
			sensorData.setRssi(rssi);
			sensorData.setRawData(Utils.byteArrayToHexString(data));
			reportSensorData(sensorData, callBack);

		}
	


		// This is reached for every non-null hex string, so true does not mean a reading was
		// reported.
		return true;
	}
}
