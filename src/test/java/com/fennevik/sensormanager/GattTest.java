/*
 * Drives each sensor type's GATT reading through a shadowed GATT client. The shadow records every
 * characteristic the app asks to read in `reads`, and can answer reads, report connections and
 * deliver notifications. Each test adds discoverable services and characteristics with preset
 * values, reports the connection, then answers reads or pushes replies. It then checks the reading
 * that reached the collector, the log text, and that the client was closed. The Humigadget tests
 * go through scan results and updateWithScanRecord, so throttling and busy state are covered; the
 * others call readSensor directly.
 */
package com.fennevik.sensormanager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.fennevik.sensormanager.Sensor.SensorData;
import com.fennevik.sensormanager.Sensor.sensors.GenericSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import static com.fennevik.sensormanager.TestBle.advertise;
import static com.fennevik.sensormanager.TestBle.characteristic;
import static com.fennevik.sensormanager.TestBle.device;
import static com.fennevik.sensormanager.TestBle.gatt;
import static com.fennevik.sensormanager.TestBle.scan;
import static com.fennevik.sensormanager.TestBle.service;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Readings read over GATT, with Robolectric's GATT client as the link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestBle.AnsweringGatt.class)
public class GattTest {

    /**
     * Readable characteristics get this property; write-only and notify-only ones leave it out, so
     * the tests can check they are not read.
     */
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The collector stands in for the activity: readings land in results and log messages in logs.
     */
    private final TestBle.Collector collector = new TestBle.Collector();

    /**
     * Gives the test-side shadow of a GATT client, through which reads are answered and state is
     * inspected.
     */
    private static TestBle.AnsweringGatt peer(BluetoothGatt gatt) {
        return Shadow.extract(gatt);
    }

    /** Answers each read that the app asks for, in turn, as the sensor would. */
    private static void answerReads(BluetoothGatt gatt) {
        TestBle.AnsweringGatt peer = peer(gatt);
        // The list size is checked on every pass. A read the app asks for after an earlier answer
        // is therefore answered in the same loop, which is how the three Humigadget reads complete
        // in one call.
        for (int i = 0; i < peer.reads.size(); i++) {
            peer.readIncomingCharacteristic(peer.reads.get(i));
        }
    }

    private static void addHumigadgetServices(BluetoothGatt gatt) {
        BluetoothGattService battery = service("0000180f-0000-1000-8000-00805f9b34fb");
        // The single byte 90 comes back as bat=90%.
        characteristic(battery, "00002a19-0000-1000-8000-00805f9b34fb", READ).setValue(new byte[]{90});
        BluetoothGattService humidity = service("00001234-B38D-4985-720E-0F993A68EE41");
        characteristic(humidity, "00001235-B38D-4985-720E-0F993A68EE41", READ).setValue(Utils.hexStringToByteArray("00003642"));
        BluetoothGattService temperature = service("00002234-B38D-4985-720E-0F993A68EE41");
        characteristic(temperature, "00002235-B38D-4985-720E-0F993A68EE41", READ).setValue(Utils.hexStringToByteArray("0000AC41"));
        peer(gatt).addDiscoverableService(battery);
        peer(gatt).addDiscoverableService(humidity);
        peer(gatt).addDiscoverableService(temperature);
    }

    @Test
    public void humigadgetScanReadsItOncePerInterval() {
        TestBle.grantAll();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String mac = "C4:7C:8D:00:00:01";
        advertise(scan(mac, "Smart Humigadget", "02 01 06"));
        // The client at index 0 is the first connection the sensor opened for this MAC.
        BluetoothGatt gatt = gatt(mac, 0);
        addHumigadgetServices(gatt);
        shadowOf(device(mac, "Smart Humigadget")).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        answerReads(gatt);

        // Three reads, one per characteristic, with the battery read first.
        assertEquals(3, peer(gatt).reads.size());
        assertEquals(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), peer(gatt).reads.get(0).getUuid());
        assertTrue(TestBle.screen(activity).contains("SensironGadget temp=21.5°C hum=45.5% bat=90% " + mac));
        // The connection is closed once the last value has been read.
        assertTrue(peer(gatt).isClosed());

        advertise(scan(mac, "Smart Humigadget", "02 01 06"));
        // A second advertisement inside the read interval opens no new connection.
        assertEquals(1, shadowOf(device(mac, "Smart Humigadget")).getBluetoothGatts().size());
        // Moving the clock forward five minutes is enough for the interval to pass, so the next
        // advertisement connects again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        advertise(scan(mac, "Smart Humigadget", "02 01 06"));
        assertEquals(2, shadowOf(device(mac, "Smart Humigadget")).getBluetoothGatts().size());
    }

    @Test
    public void humigadgetIsBusyWhileConnectingAndFreedByAFailedConnection() {
        String mac = "C4:7C:8D:00:00:02";
        GenericSensor sensor = GenericSensor.checkSensor(device(mac, "Smart Humigadget"));
        sensor.updateWithScanRecord(app, scan(mac, "Smart Humigadget", "02 01 06"), collector);
        // The second scan arrives while the first connection is still pending, and opens no second
        // one.
        sensor.updateWithScanRecord(app, scan(mac, "Smart Humigadget", "02 01 06"), collector);
        assertEquals(1, shadowOf(device(mac, "Smart Humigadget")).getBluetoothGatts().size());

        // A disconnect with a non-success status ends the pending attempt and frees the sensor, so
        // the next scan connects at once.
        shadowOf(device(mac, "Smart Humigadget")).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        sensor.updateWithScanRecord(app, scan(mac, "Smart Humigadget", "02 01 06"), collector);
        assertEquals(2, shadowOf(device(mac, "Smart Humigadget")).getBluetoothGatts().size());
    }

    @Test
    public void humigadgetWithoutBatteryServiceOrWithAFailedReadIsClosedAndReadAgain() {
        String mac = "C4:7C:8D:00:00:03";
        GenericSensor sensor = GenericSensor.checkSensor(device(mac, "Smart Humigadget"));
        sensor.updateWithScanRecord(app, scan(mac, "Smart Humigadget", "02 01 06"), collector);
        peer(gatt(mac, 0)).addDiscoverableService(service("00001234-B38D-4985-720E-0F993A68EE41"));
        peer(gatt(mac, 0)).notifyConnection(mac);
        // Without the battery service the sensor closes the connection rather than waiting.
        assertTrue(peer(gatt(mac, 0)).isClosed());

        sensor.updateWithScanRecord(app, scan(mac, "Smart Humigadget", "02 01 06"), collector);
        BluetoothGatt gatt = gatt(mac, 1);
        addHumigadgetServices(gatt);
        peer(gatt).notifyConnection(mac);
        BluetoothGattCharacteristic battery = peer(gatt).reads.get(0);
        battery.setValue((byte[]) null);
        peer(gatt).getGattCallback().onCharacteristicRead(gatt, battery, BluetoothGatt.GATT_FAILURE);
        // After the battery read fails, no further read is asked for.
        assertEquals(1, peer(gatt).reads.size());
        assertTrue(peer(gatt).isClosed());

        sensor.updateWithScanRecord(app, scan(mac, "Smart Humigadget", "02 01 06"), collector);
        // A third connection opens straight away, so neither failure started the read interval.
        assertEquals(3, shadowOf(device(mac, "Smart Humigadget")).getBluetoothGatts().size());
    }

    /** Calls readSensor on the sensor that the MAC makes, and gives its GATT client. */
    private BluetoothGatt readSensor(String mac) {
        // readSensor is called on a freshly classified sensor, skipping scan handling and
        // throttling; the first client the MAC opened is returned.
        GenericSensor.checkSensor(device(mac, null)).readSensor(app, collector);
        return gatt(mac, 0);
    }

    @Test
    public void beeWiReadSensor() {
        String mac = "F0:C7:7F:89:00:05";
        BluetoothGatt gatt = readSensor(mac);
        BluetoothGattService service = service("a8b3fa04-4834-4051-89d0-3de95cddd318");
        characteristic(service, "a8b3fb43-4834-4051-89d0-3de95cddd318", READ)
                .setValue(Utils.hexStringToByteArray("00D700002D0000000050"));
        peer(gatt).addDiscoverableService(service);
        peer(gatt).notifyConnection(mac);
        answerReads(gatt);

        // The test checks only the values the sensor reports, not how it parses the bytes.
        SensorData reading = collector.results.get(0);
        assertEquals(21.5, reading.getTemperature(), 0);
        assertEquals(45.0, reading.getHumidity(), 0);
        assertEquals(80, reading.getBattery());
        assertTrue(peer(gatt).isClosed());
    }

    private BluetoothGattCharacteristic switchBot(String mac) {
        BluetoothGatt gatt = readSensor(mac);
        BluetoothGattService service = service("cba20d00-224d-11e6-9fb8-0002a5d5c51b");
        // The command characteristic is write-only. The reply characteristic notifies and has the
        // standard client configuration descriptor, 0x2902, so notifications can be enabled on it.
        characteristic(service, "cba20002-224d-11e6-9fb8-0002a5d5c51b", BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattCharacteristic replies = characteristic(service, "cba20003-224d-11e6-9fb8-0002a5d5c51b",
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        replies.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        peer(gatt).addDiscoverableService(service);
        peer(gatt).notifyConnection(mac);
        // On connection, the first command is already written without any read.
        assertArrayEquals(Utils.hexStringToByteArray("570200"), peer(gatt).getLatestWrittenBytes());
        return replies;
    }

    private static void reply(String mac, BluetoothGattCharacteristic replies, String hex) {
        replies.setValue(Utils.hexStringToByteArray(hex));
        // Replies come as notifications on the reply characteristic, not as read results.
        peer(gatt(mac, 0)).getGattCallback().onCharacteristicChanged(gatt(mac, 0), replies);
    }

    @Test
    public void switchBotReadSensorAnswersTwoCommands() {
        String mac = "D2:7E:00:00:00:05";
        BluetoothGattCharacteristic replies = switchBot(mac);
        reply(mac, replies, "015A000000");
        // Only after the first reply does the sensor write its second command.
        assertArrayEquals(Utils.hexStringToByteArray("570F3100"), peer(gatt(mac, 0)).getLatestWrittenBytes());
        reply(mac, replies, "01059730");

        SensorData reading = collector.results.get(0);
        assertEquals(23.5, reading.getTemperature(), 0);
        assertEquals(48.0, reading.getHumidity(), 0);
        assertEquals(90, reading.getBattery());
        // The log text includes the sensor type, the MAC and a trailing null.
        assertTrue(collector.logs.contains("Device End connection on " + reading.getSensorType() + "/" + mac + "/null"));
        assertTrue(peer(gatt(mac, 0)).isClosed());
    }

    @Test
    public void switchBotReplyOfTheWrongLengthReportsNothing() {
        String mac = "D2:7E:00:00:00:06";
        BluetoothGattCharacteristic replies = switchBot(mac);
        reply(mac, replies, "015A000000");
        // The reply is three bytes where the passing test sends four, so it is rejected.
        reply(mac, replies, "010597");
        assertTrue(collector.results.isEmpty());
        assertTrue(collector.logs.contains("Invalid value read"));
    }

    @Test
    public void bovedaReadSensorLogsAndReadsEachReadableCharacteristic() {
        String mac = "0C:1A:10:00:00:05";
        BluetoothGatt gatt = readSensor(mac);
        BluetoothGattService boveda = service("c6edd504-3e96-11e6-ac61-9e71128cae77");
        characteristic(boveda, "5030b45c-3e9d-11e6-ac61-9e71128cae77", READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                .setValue(new byte[]{0x17, 0x70});
        characteristic(boveda, "5030bcfe-3e9d-11e6-ac61-9e71128cae77", READ | BluetoothGattCharacteristic.PROPERTY_WRITE)
                .setValue(new byte[]{0x3C});
        characteristic(boveda, "5030c4d8-3e9d-11e6-ac61-9e71128cae77", BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattService battery = service("0000180f-0000-1000-8000-00805f9b34fb");
        characteristic(battery, "00002a19-0000-1000-8000-00805f9b34fb", READ).setValue(new byte[]{90});
        peer(gatt).addDiscoverableService(boveda);
        peer(gatt).addDiscoverableService(battery);
        peer(gatt).notifyConnection(mac);
        answerReads(gatt);
        assertTrue(peer(gatt).isClosed());

        Set<String> read = new HashSet<>();
        for (BluetoothGattCharacteristic characteristic : peer(gatt).reads) read.add(characteristic.getUuid().toString());
        // Each readable characteristic in every service is read once; the write-only one is left
        // out.
        assertEquals(Set.of("5030b45c-3e9d-11e6-ac61-9e71128cae77", "5030bcfe-3e9d-11e6-ac61-9e71128cae77",
                "00002a19-0000-1000-8000-00805f9b34fb"), read);
        Set<String> logged = new HashSet<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Boveda" + mac)) logged.add(item.msg);
        assertTrue(logged.contains("SVC :  c6edd504-3e96-11e6-ac61-9e71128cae77"));
        // For the write-only characteristic only the last flag is true.
        assertTrue(logged.contains("  CHAR : 5030c4d8-3e9d-11e6-ac61-9e71128cae77 false/false/true"));
        // The battery value 90 is logged as hex 5A and as the character Z.
        assertTrue(logged.contains("READ :  00002a19-0000-1000-8000-00805f9b34fb=5A 1 Z"));
    }

    @Test
    public void bovedaWithoutItsServiceReadsTheOthers() {
        String mac = "0C:1A:10:00:00:06";
        BluetoothGatt gatt = readSensor(mac);
        BluetoothGattService battery = service("0000180f-0000-1000-8000-00805f9b34fb");
        characteristic(battery, "00002a19-0000-1000-8000-00805f9b34fb", READ).setValue(new byte[]{90});
        peer(gatt).addDiscoverableService(battery);
        peer(gatt).notifyConnection(mac);
        answerReads(gatt);
        // Without its own service, the Boveda still reads the battery and closes.
        assertEquals(1, peer(gatt).reads.size());
        assertTrue(peer(gatt).isClosed());
    }
}
