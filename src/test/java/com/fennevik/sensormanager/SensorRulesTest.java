/*
 * Exercises three sensor rules with Robolectric's clock: a scan reading is dropped until 15 s
 * after the last one passed on, a Smart Humigadget's read window depends on which device it is,
 * and a SensorData renders its UI text, log text and MQTT name. Scan results and the callback come
 * from TestBle, so the sensors run against the shadow Bluetooth adapter.
 */
package com.fennevik.sensormanager;

import android.content.Context;
import android.os.SystemClock;

import com.fennevik.sensormanager.Sensor.SensorData;
import com.fennevik.sensormanager.Sensor.sensors.GenericSensor;
import com.fennevik.sensormanager.Sensor.sensors.SensironGadget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static com.fennevik.sensormanager.TestBle.device;
import static com.fennevik.sensormanager.TestBle.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The throttle, the per-sensor settings and a reading's text. */
@RunWith(RobolectricTestRunner.class)
public class SensorRulesTest {

    /**
     * The Robolectric application, handed to updateWithScanRecord as its Context.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void readingsArePassedOnAtMostOncePer15Seconds() {
        TestBle.Collector collector = new TestBle.Collector();
        // A device with no name, so checkSensor has only the MAC to go on.
        GenericSensor sensor = GenericSensor.checkSensor(device("D2:7E:00:00:00:12", null));
        sensor.updateWithScanRecord(app, scan("D2:7E:00:00:00:12", null, "09 16 000D 54 00 DF 05 96 30"), collector);
        // 14999 ms is one short of 15000, so the reading sent next is dropped.
        ShadowSystemClock.advanceBy(Duration.ofMillis(14999));
        sensor.updateWithScanRecord(app, scan("D2:7E:00:00:00:12", null, "09 16 000D 54 00 DF 01 97 31"), collector);
        assertEquals(1, collector.results.size());
        // The total is now 15000 ms, so the same advertisement now gets through.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        sensor.updateWithScanRecord(app, scan("D2:7E:00:00:00:12", null, "09 16 000D 54 00 DF 01 97 31"), collector);
        assertEquals(2, collector.results.size());
        // The second result carries the later advertisement's value, not the first one's.
        assertEquals(23.1, collector.results.get(1).getTemperature(), 0);
    }

    @Test
    public void readIntervalIsTakenFromTheSensorsSettings() {
        // The cast holds only if checkSensor picks SensironGadget for this name; otherwise it
        // throws ClassCastException.
        SensironGadget configured = (SensironGadget) GenericSensor.checkSensor(device("C4:7C:8D:00:00:13", "Smart Humigadget"));
        SensironGadget other = (SensironGadget) GenericSensor.checkSensor(device("C4:7C:8D:00:00:14", "Smart Humigadget"));
        // With no read recorded yet, the read counts as stale.
        assertFalse(configured.isLastReadRecent());
        configured.setLastread();
        other.setLastread();
        // Both devices are read at the same moment, so only their address can explain the
        // different answers after 60 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        assertFalse(configured.isLastReadRecent());
        assertTrue(other.isLastReadRecent());
    }

    @Test
    public void readingText() {
        // 1000000000000 ms after the epoch is 2001-09-09 01:46:40 UTC, the time both strings below
        // show.
        SystemClock.setCurrentTimeMillis(1000000000000L);
        SensorData data = new SensorData();
        data.setSensorType("BeeWi");
        data.setMacaddress("F0:C7:7F:89:00:01");
        data.setTemperature(-1.04);
        data.setHumidity(45);
        data.setBattery(80);
        data.setRawData("05");
        // The UI text rounds -1.04 to one decimal, while toString keeps the full -1.04 and adds
        // the raw data.
        assertEquals("BeeWi temp=-1.0°C hum=45.0% bat=80% F0:C7:7F:89:00:01 2001-09-09 01:46:40 : ", data.toUiString());
        assertEquals("2001-09-09 01:46:40 : F0:C7:7F:89:00:01 null -1.04 45.0 80 05", data.toString());
        assertEquals("BeeWi_F0:C7:7F:89:00:01", data.getMqttName());
        // The logical name replaces the MAC in the MQTT name, and '#' becomes '_'.
        data.setLogicalname("a#1");
        assertEquals("BeeWi_a_1", data.getMqttName());
        // Epoch zero formats as 1970-01-01 00:00:00, with no zone offset added.
        assertEquals("1970-01-01 00:00:00", SensorData.epochToTimeStamp(0));
    }
}
