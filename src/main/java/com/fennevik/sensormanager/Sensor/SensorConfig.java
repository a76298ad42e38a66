package com.fennevik.sensormanager.Sensor;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * Per-sensor settings, read once from sensorconfig.properties beside this class. A key is the
 * MAC, a dot and the setting's name; the colons of the MAC are escaped, as the properties format
 * asks: 0C\:1A\:10\:00\:00\:01.read_interval=60000
 */
public class SensorConfig {

    private static Properties config = null;

    private static synchronized Properties getConfig(){
        if (config == null){
            config = new Properties();
            try (InputStream in = SensorConfig.class.getResourceAsStream("sensorconfig.properties")){
                if (in != null) config.load(in);
            } catch (Exception e){
                Log.v("SensorConfig", "Cannot read settings " + e.toString());
            }
        }
        return config;
    }

    /**
     * The setting for this MAC as a long, or defaultValue when it is not set.
     */
    public static long getLongConfig(String mac, String key, long defaultValue){
        String value = getConfig().getProperty(mac + "." + key);
        if (value == null) return defaultValue;
        return Long.parseLong(value.trim());
    }
}
