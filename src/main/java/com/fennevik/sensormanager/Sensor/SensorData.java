/*
 * Holds one reading from a sensor: the measured values, the device identity, the signal strength,
 * a timestamp and the raw payload in hex. It also formats the reading for logs, for the UI, and as
 * an MQTT name. The timestamp is taken when the MAC address is set, so parsers set it after
 * building the reading, and the formatters read it from there.
 */
package com.fennevik.sensormanager.Sensor;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SensorData {
    private String macaddress;
    private double temperature;
    private double humidity;
    private int battery;
    /**
     * Milliseconds since 1970. It stays 0 until setMacaddress is called, and getTimeStampString
     * then shows 1970-01-01 00:00:00.
     */
    private long epoch = 0;
    private String sensorType;
    private String logicalname;
    /**
     * Appended to toString; defaults to "" so an unset payload adds nothing.
     */
    private String rawData = "";
    /**
     * Signal strength from a scan; BeeWi GATT reads pass -1.
     */
    private int rssi = 0;

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getMacaddress() {
        return macaddress;
    }

    /**
     * Stamps the reading with the current time; calling it again restamps it.
     */
    public void setMacaddress(String macaddress) {
        epoch = System.currentTimeMillis();
        this.macaddress = macaddress;
    }

    /**
     * Builds the type, then "_", then the logical name with '#' turned into '_'; with no logical
     * name, the MAC follows the "_". For example, type BeeWi and name room#1 give BeeWi_room_1. A
     * null type gives the prefix "null_".
     */
    public String getMqttName(){
        String ret= this.getSensorType()+"_";
        if (logicalname!=null){
            ret = ret+ this.getLogicalname().replace("#","_");
        }else{
            ret = ret+ this.getMacaddress();
        }

        return ret;
    }
    public String getLogicalname() {
        return logicalname;
    }

    public void setLogicalname(String logicalname) {
        this.logicalname = logicalname;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getHumidity() {
        return humidity;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getSensorType() {
        return sensorType;
    }

    public void setSensorType(String sensorType) {
        this.sensorType = sensorType;
    }

    /**
     * Fields are separated by spaces, and unset names print as "null".
     */
    public String toString() {
        String tx = "";
        tx += this.getTimeStampString() + " : ";
        tx += this.getMacaddress() + " ";
        tx += this.getLogicalname() + " ";
        tx += this.getTemperature() + " ";
        tx += this.getHumidity() + " ";
        tx += this.getBattery() + " ";
        tx += rawData;

        return tx;
    }

    /**
     * String.format uses the default locale, so the decimal separator can be a comma; %2.1f rounds
     * 21.46 to 21.5.
     */
    public String toUiString() {
        String tx = "";

        tx += this.getSensorType() + " ";
        tx += "temp=" + String.format("%2.1f", this.getTemperature()) + "°C ";
        tx += "hum=" + String.format("%2.1f", this.getHumidity()) + "% ";
        tx += "bat=" + String.format("%d", this.getBattery()) + "% ";
        tx += this.getMacaddress() + " ";
         tx += this.getTimeStampString() + " : ";

        return tx;
    }

    public String getLocationString(){
        return "";
    }
    public String getTimeStampString(){return epochToTimeStamp(epoch);}
    public long getEpoch(){
        return epoch;
    }

    /**
     * Formats in UTC as yyyy-MM-dd HH:mm:ss; for example, 0 gives 1970-01-01 00:00:00. Each call
     * builds its own formatter, so none is shared between threads. It returns null if formatting
     * throws.
     */
    public static String epochToTimeStamp(long epoch){

        try{
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date date=new Date(epoch);

            return simpleDateFormat.format(date);
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }
    public String getRawData() {
        return rawData;
    }
}
