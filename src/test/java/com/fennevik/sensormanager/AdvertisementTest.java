/*
 * Runs the real activity with every permission granted and feeds it fake scan results through
 * TestBle.advertise. The tests then read the screen text back, finding each sensor's line by its
 * MAC. Together they check how devices are classified, that one sensor object per MAC throttles
 * repeated advertisements, how each sensor type's advertised frame becomes temperature, humidity
 * and battery, and that frames that are absent, short or of another shape leave no line.
 */
package com.fennevik.sensormanager;


import com.fennevik.sensormanager.Sensor.sensors.GenericSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.fennevik.sensormanager.TestBle.advertise;
import static com.fennevik.sensormanager.TestBle.device;
import static com.fennevik.sensormanager.TestBle.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Advertisements scanned by the running app put readings on its screen. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisementTest {

    private MainActivity activity;

    /**
     * Permissions are granted before the activity is built, so onCreate starts scanning directly
     * instead of requesting them.
     */
    @Before
    public void launch() {
        TestBle.grantAll();
        // setup() runs the lifecycle through onCreate, so start has already registered the scan
        // callback that advertise feeds.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the first screen line containing the MAC, or null when that sensor has no reading
     * shown.
     */
    private String lineOf(String mac) {
        for (String line : TestBle.screen(activity).split("\n")) {
            if (line.contains(mac)) return line;
        }
        return null;
    }

    @Test
    public void sensorsAreRecognisedByMacPrefixOrName() {
        // These three types are recognised by MAC prefix alone; the name is null.
        assertEquals("BeeWi", GenericSensor.checkSensor(device("F0:C7:7F:89:00:01", null)).getType());
        assertEquals("SwitchBot", GenericSensor.checkSensor(device("D2:7E:00:00:00:01", null)).getType());
        assertEquals("Boveda", GenericSensor.checkSensor(device("0C:1A:10:00:00:01", null)).getType());
        // C4-prefixed devices need a name. "smart humigadget" in lower case is still accepted,
        // while the ATC_ prefix must be upper case.
        assertEquals("SensironGadget", GenericSensor.checkSensor(device("C4:00:00:00:00:01", "smart humigadget")).getType());
        assertEquals("XiaomiSensor", GenericSensor.checkSensor(device("C4:00:00:00:00:02", "MJ_HT_V1")).getType());
        assertEquals("XiaomiSensorIICustom", GenericSensor.checkSensor(device("C4:00:00:00:00:03", "ATC_0003")).getType());
        assertNull(GenericSensor.checkSensor(device("C4:00:00:00:00:04", "atc_0004")));
        // A C4 MAC with no name matches no type.
        assertNull(GenericSensor.checkSensor(device("C4:00:00:00:00:05", null)));
    }

    @Test
    public void oneSensorPerMacAndUnknownDevicesIgnored() {
        // An unrecognised device is ignored even when its frame would parse as a SwitchBot
        // reading.
        advertise(scan("AA:BB:CC:00:00:01", "Headphones", "09 16 000D 54 00 DF 05 96 30"));
        assertNull(lineOf("AA:BB:CC:00:00:01"));

        advertise(scan("D2:7E:00:00:00:01", null, "09 16 000D 54 00 DF 05 96 30"));
        // The same sensor object throttles the second advertisement, so the first reading stays.
        advertise(scan("D2:7E:00:00:00:01", null, "09 16 000D 54 00 DF 01 97 31"));
        // The assertion checks the values from the first frame, which ends 96 30; the second
        // frame's values would differ.
        assertTrue(lineOf("D2:7E:00:00:00:01").contains("temp=22.5°C hum=48.0%"));
    }

    @Test
    public void beeWiManufacturerData() {
        advertise(scan("F0:C7:7F:89:00:01", "BeeWi SmartClim", "0E FF 0D00 05 00 F6 FF 00 2D 00 00 00 00 50"));
        String line = lineOf("F0:C7:7F:89:00:01");
        // The line is passed as the failure message. The trailing space checks that the MAC is
        // followed by more text.
        assertTrue(line, line.startsWith("BeeWi temp=-1.0°C hum=45.0% bat=80% F0:C7:7F:89:00:01 "));
    }

    @Test
    public void switchBotServiceData() {
        advertise(scan("D2:7E:00:00:00:02", "WoSensorTH", "09 16 000D 54 00 DF 05 96 30"));
        assertTrue(lineOf("D2:7E:00:00:00:02").startsWith("SwitchBot temp=22.5°C hum=48.0% bat=95% "));
    }

    @Test
    public void bovedaManufacturerData() {
        advertise(scan("0C:1A:10:00:00:02", null, "0C FF 9401 00 00 00 00 00 17 70 08 34"));
        assertTrue(lineOf("0C:1A:10:00:00:02").startsWith("Boveda temp=21.0°C hum=60.0% bat=100% "));
    }

    @Test
    public void xiaomiTemperatureAndHumidityFrame() {
        advertise(scan("4C:65:A8:00:00:01", "MJ_HT_V1", "15 16 95FE 50 20 AA 01 01 11 22 33 44 55 66 0D 10 04 D7 00 C2 01"));
        assertTrue(lineOf("4C:65:A8:00:00:01").startsWith("XiaomiSensor temp=21.5°C hum=45.0% bat=100% "));
    }

    @Test
    public void atcThirteenAndFifteenByteFrames() {
        advertise(scan("A4:C1:38:00:00:01", "ATC_000001", "10 16 1A18 A4 C1 38 00 00 01 00 FA 2D 5A 0B B8 01"));
        advertise(scan("A4:C1:38:00:00:02", "ATC_000002", "12 16 1A18 A4 C1 38 00 00 02 E4 09 88 13 0B B8 4B 01 00"));
        assertTrue(lineOf("A4:C1:38:00:00:01").startsWith("XiaomiSensorIICustom temp=25.0°C hum=45.0% bat=90% "));
        assertTrue(lineOf("A4:C1:38:00:00:02").startsWith("XiaomiSensorIICustom temp=25.3°C hum=50.0% bat=75% "));
        advertise(scan("A4:C1:38:00:00:04", "ATC_000004", "10 16 1A18 A4 C1 38 00 00 04 FF 9C 2D 5A 0B B8 01"));
        advertise(scan("A4:C1:38:00:00:05", "ATC_000005", "12 16 1A18 A4 C1 38 00 00 05 18 FC 88 13 0B B8 4B 01 00"));
        assertTrue(lineOf("A4:C1:38:00:00:04").startsWith("XiaomiSensorIICustom temp=-10.0°C "));
        assertTrue(lineOf("A4:C1:38:00:00:05").startsWith("XiaomiSensorIICustom temp=-10.0°C "));
    }

    @Test
    public void absentShortOrOtherFramesGiveNoReading() {
        // The frame carries only a flags structure, with no service data to read.
        advertise(scan("D2:7E:00:00:00:03", null, "02 01 06"));
        advertise(scan("D2:7E:00:00:00:04", null, "08 16 000D 54 00 DF 05 96"));
        advertise(scan("0C:1A:10:00:00:03", null, "0B FF 9401 00 00 00 00 00 17 70 08"));
        advertise(scan("4C:65:A8:00:00:02", "MJ_HT_V1", "14 16 95FE 50 20 AA 01 01 11 22 33 44 55 66 0D 10 04 D7 00 C2"));
        advertise(scan("4C:65:A8:00:00:03", "MJ_HT_V1", "13 16 95FE 50 20 AA 01 01 11 22 33 44 55 66 0A 10 01 5A"));
        advertise(scan("A4:C1:38:00:00:03", "ATC_000003", "11 16 1A18 A4 C1 38 00 00 03 00 FA 2D 5A 0B B8 01 00"));
        advertise(scan("F0:C7:7F:89:00:02", null, "0D FF 0D00 05 00 F6 FF 00 2D 00 00 00 50"));
        advertise(scan("F0:C7:7F:89:00:03", null, "02 01 06"));
        // The regex removes only the first line, the position, so an empty remainder means no
        // sensor line was written.
        assertEquals("", TestBle.screen(activity).replaceAll("^[^\n]*\n", ""));
    }
}
