/*
 * Robolectric tests that drive ExampleActivity, PabulumService and PabulumManager against a
 * StandInScale device. setUp fakes a licensed SDK by reflection, sets grams, and hosts the
 * service. connect() runs the scan, the scan result and the service start in that order. after()
 * clears the activity's lines, runs an action, idles the main looper and returns what arrived.
 * only() filters those lines by regex, keeping their order, so each test can ignore unrelated
 * events.
 */
package cn.net.zalvotia.pabulumlibrary.bleprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import cn.net.zalvotia.pabulumlibrary.PabulumSDK;
import cn.net.zalvotia.pabulumlibrary.example.ExampleActivity;
import cn.net.zalvotia.pabulumlibrary.example.ExampleRun;
import cn.net.zalvotia.pabulumlibrary.pabulum.PabulumService;
import cn.net.zalvotia.pabulumlibrary.utils.PabulumBleConfig;
import standin.StandInScale;

/**
 * One test for each use of the library, through the activity, the service, the manager and the
 * stand-in scale.
 */
@RunWith(RobolectricTestRunner.class)
public class BleProfileServiceReadyActivityTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ServiceController<PabulumService> service;
    private ExampleActivity activity;
    private StandInScale scale;

    /** Sets the SDK's state as a successful init would, behind the licence check. */
    private static void licence(Set<Integer> dids) throws Exception {
        // Reflection is needed because init refuses every key. Renaming sCheck or mSet makes these
        // calls throw NoSuchFieldException.
        Field check = PabulumSDK.class.getDeclaredField("sCheck");
        check.setAccessible(true);
        check.set(null, true);
        Field set = PabulumSDK.class.getDeclaredField("mSet");
        set.setAccessible(true);
        // Per the first test, an empty set allows any DID and {7} allows only 7.
        set.set(PabulumSDK.getInstance(), dids);
    }

    @Before
    public void setUp() throws Exception {
        licence(Set.of());
        // PabulumBleConfig is a singleton, so a unit set in one test, such as ounces, would
        // otherwise carry into the next.
        PabulumBleConfig.getInstance().setUnitType(PabulumBleConfig.UNIT_G);
        service = ExampleRun.host();
        activity = Robolectric.buildActivity(ExampleActivity.class).create().get();
        // Type 0x04 and DID 0x1234, which shows up as 4660 in the events.
        scale = new StandInScale("00:11:22:AA:BB:CC", 0x04, 0x1234);
    }

    /** Scans, finds the scale and connects; returns the binder that the activity got. */
    private PabulumService.PabulumBinder connect() {
        activity.scan();
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(scale.getDevice(), -60, scale.advertisement());
        // The activity's connect asks for the service to start; start runs the last start intent
        // and idles the looper.
        ExampleRun.start(service);
        // Set in onServiceBinded, and null if binding never happened.
        return activity.binder;
    }

    /** What the activity gets after the action. */
    private List<String> after(Runnable action) {
        activity.events.clear();
        action.run();
        // Runs work posted to the main thread, such as the service's broadcasts, so every event is
        // in the list before it is copied.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so that later clears of events do not change the returned list.
        return new ArrayList<>(activity.events);
    }

    @Test
    public void licenceRefusesEveryKeyAndTheServiceWaitsForIt() throws Exception {
        PabulumSDK sdk = PabulumSDK.getInstance();
        assertThrows(SecurityException.class, () -> sdk.init(activity, "key", "secret"));
        assertFalse(sdk.isCheck());
        assertFalse(sdk.checkDid(0x1234));
        // Without a licence, starting the service throws as well.
        assertThrows(SecurityException.class, () -> Robolectric.buildService(PabulumService.class).create().startCommand(0, 1));
        licence(Set.of(7));
        assertTrue(sdk.checkDid(7));
        assertFalse(sdk.checkDid(8));
        licence(Set.of());
        // Going back to the empty set allows 8 again.
        assertTrue(sdk.checkDid(8));
    }

    @Test
    public void scanReportsOnlyScalesAndStopsWhenBluetoothTurnsOff() {
        activity.scan();
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:AA:BB:DD");
        // One 128-bit list holding ffb0, stored little-endian, followed by a manufacturer
        // structure with data AC 05.
        byte[] ffb0In128Bits = {17, 0x07, (byte) 0xFB, 0x34, (byte) 0x9B, 0x5F, (byte) 0x80, 0, 0, (byte) 0x80,
                0, 0x10, 0, 0, (byte) 0xB0, (byte) 0xFF, 0, 0, 3, (byte) 0xFF, (byte) 0xAC, 0x05};
        List<String> events = after(() -> {
            // The first record lists ffb1 rather than ffb0; the second lists ffb0 with byte 0x06.
            // Neither is expected to be reported.
            callback.onLeScan(other, -70, new byte[]{3, 0x03, (byte) 0xB1, (byte) 0xFF, 3, (byte) 0xFF, (byte) 0xAC, 0x04});
            callback.onLeScan(other, -70, new byte[]{3, 0x03, (byte) 0xB0, (byte) 0xFF, 3, (byte) 0xFF, (byte) 0xAC, 0x06});
            callback.onLeScan(other, -70, ffb0In128Bits);
        });
        // Only the third record is reported, and the device type becomes TYPE_05.
        assertEquals(List.of("onLeScanCallback 00:11:22:AA:BB:DD -70"), only(events, "onLeScan.*"));
        assertEquals(PabulumBleConfig.TYPE_05, PabulumBleConfig.getInstance().getDeviceType());

        activity.scan();
        after(() -> activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF)));
        // A TURNING_OFF broadcast is expected to stop the running scan.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(adapter).setEnabled(false);
        activity.scan();
        // With Bluetooth off, scanning asks the user to enable it instead of scanning.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(adapter).setEnabled(true);
        ActivityController<ExampleActivity> left = Robolectric.buildActivity(ExampleActivity.class).create();
        left.get().scan();
        // Destroying an activity while it scans must also stop its scan.
        left.destroy();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectGoesThroughItsStatesAndTheHandshakeToTheDid() {
        List<String> events = after(this::connect);
        // The states arrive in this order, and the DID 4660 (0x1234) comes only after the
        // handshake.
        assertEquals(List.of("onStateChanged 2", "onStateChanged 1", "onStateChanged 5", "onStateChanged 4", "getBleDID 4660"),
                only(events, "onStateChanged.*|getBleDID.*"));
        assertTrue(activity.binder.isConnected());
    }

    @Test
    public void disconnectEndsTheLinkAndTheService() {
        PabulumService.PabulumBinder binder = connect();
        assertEquals(List.of("onStateChanged 0"), after(binder::disconnect));
        assertFalse(activity.isDeviceConnected());
        // After disconnecting, the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aRefusedDidEndsTheLinkWithAnError() throws Exception {
        licence(Set.of(1));
        List<String> events = only(after(this::connect), "onError.*|onStateChanged 0|getBleDID.*");
        // 257 is GATT_FAILURE from the refused DID. The error comes before the disconnected state.
        assertEquals(List.of("onError DID not allowed: 4660 257", "onStateChanged 0"), events);
        assertFalse(activity.isDeviceConnected());
        assertTrue(shadowOf(shadowOf(scale.getDevice()).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void aFailedWriteEndsTheLinkWithAnError() {
        connect();
        BluetoothGatt gatt = shadowOf(scale.getDevice()).getBluetoothGatts().get(0);
        // Takes the first characteristic of the first service as the write characteristic, so this
        // depends on the layout StandInScale builds.
        BluetoothGattCharacteristic write = gatt.getServices().get(0).getCharacteristics().get(0);
        // Calls the GATT callback directly with status 133 to make the write fail.
        List<String> events = only(after(() -> shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, write, 133)),
                "onError.*|onStateChanged 0");
        assertEquals(List.of("onError Write failed 133", "onStateChanged 0"), events);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void weightFramesOfBothTypesReachTheActivity() {
        connect();
        assertTrue(after(() -> scale.weigh(1234, 0, 0, true)).contains("getFoodData -123.40 unit 0 -123.4 g"));
        // Disconnects first so that the next connect() uses the new scale at the DD address, with
        // type 0x05.
        after(activity.binder::disconnect);
        scale = new StandInScale("00:11:22:AA:BB:DD", 0x05, 0x1234);
        connect();
        // Expected as -123.45 in unit 3 (ounces, since UNIT_OZ reports 3 below) and -3499.75 g,
        // because 123.45 × 28.3495 ≈ 3499.75.
        assertTrue(after(() -> scale.weigh(12345, 3, 2, true)).contains("getFoodData -123.45 unit 3 -3499.75 g"));
    }

    @Test
    public void unitsAreListedAndSet() {
        PabulumService.PabulumBinder binder = connect();
        assertTrue(after(binder::getUnits).contains("getUnits [0, 1, 2, 3]"));
        assertTrue(after(() -> binder.setUnit(PabulumBleConfig.UNIT_OZ)).contains("getUnit 3"));
        // 123.4 g ÷ 28.3495 ≈ 4.353, shown with two decimals as 4.35.
        assertTrue(after(() -> scale.weigh(1234, 0, 0, false)).contains("getFoodData 4.35 unit 3 123.4 g"));
    }

    @Test
    public void versionAndDidAreReadAndChecked() {
        PabulumService.PabulumBinder binder = connect();
        assertTrue(after(binder::getVersion).contains("getBleVersion 20240315_1.2"));
        // Expected accept and reject pairs: the eight-digit prefix passes and the seven-digit one
        // fails; the full address matches and the shortened one does not.
        assertTrue(PabulumBleConfig.getInstance().isVersionOK("20240315_1.2"));
        assertFalse(PabulumBleConfig.getInstance().isVersionOK("2024315_1.2"));
        assertTrue(PabulumBleConfig.getInstance().compareAddress("00:11:22:AA:BB:CC"));
        assertFalse(PabulumBleConfig.getInstance().compareAddress("00:11:22:AA:BB"));
        assertTrue(after(binder::getDid).contains("getBleDID 4660"));
    }

    @Test
    public void timerCommandsAreConfirmed() {
        PabulumService.PabulumBinder binder = connect();
        assertTrue(after(binder::startTime).contains("getTimeStatus 1"));
        assertTrue(after(() -> binder.startTimeLess(90)).contains("getCountdownStart 90"));
        assertTrue(after(() -> binder.pauseTime(75)).contains("getSynTime 36 75"));
        assertTrue(after(() -> binder.pauseTimeLess(30)).contains("getSynTime 37 30"));
        assertTrue(after(binder::resetTime).contains("getTimeStatus 3"));
        // A timing frame sent by the scale with command 0x22 arrives as getSynTime 34 (0x22 = 34).
        assertTrue(after(() -> scale.time(0x22, 150)).contains("getSynTime 34 150"));
    }

    @Test
    public void alarmAndFaultsReachTheActivity() {
        PabulumService.PabulumBinder binder = connect();
        assertTrue(after(binder::stopAlarm).contains("getStopAlarm"));
        assertEquals(List.of("getStopAlarm"), after(scale::alarm));
        assertEquals(List.of("getErrCodes [1, 0]"), after(() -> scale.fault(1)));
        // A fault with code 0 is expected to produce no event at all.
        assertEquals(List.of(), after(() -> scale.fault(0)));
    }

    @Test
    public void settingsWriteTheirFrames() {
        PabulumService.PabulumBinder binder = connect();
        // The net-weight frame is checked byte for byte, and it is the only event.
        assertEquals(List.of("onWriteSuccess AC 04 FE 14 01 00 CC DF"), after(binder::netWeight));
        assertTrue(after(() -> binder.setWeight(1234)).contains("getFoodData 123.40 unit 0 123.4 g"));
        // A weight of 70000 is rejected by throwing.
        assertThrows(UnsupportedOperationException.class, () -> binder.setWeight(70000));
        List<String> codes = new ArrayList<>();
        for (String e : after(() -> {
            binder.setCal(1); binder.setAllCal(1); binder.setFat(1); binder.setPro(1);
            binder.setCar(1); binder.setFib(1); binder.setCho(1); binder.setSod(1);
            binder.setSug(1); binder.setAllFat(1); binder.setAllPro(1); binder.setAllCar(1);
            binder.setAllFib(1); binder.setAllCho(1); binder.setAllSod(1); binder.setAllSug(1);
        })) {
            // Removes the fixed frame prefix and the last three characters (a space and the final
            // byte), leaving the one code byte that each setter writes.
            codes.add(e.substring("onWriteSuccess AC 04 01 00 00 00 ".length(), e.length() - 3));
        }
        assertEquals(List.of("B1", "B2", "BA", "BB", "BC", "BD", "BE", "BF",
                "E0", "B3", "B4", "B5", "B6", "B7", "B8", "B9"), codes);
        // Powering off is expected to end in the disconnected state.
        assertTrue(after(binder::powerOff).contains("onStateChanged 0"));
    }

    @Test
    public void passThroughDataIsWrittenAndReturned() {
        PabulumService.PabulumBinder binder = connect();
        // Pass-through bytes are confirmed as written, then come back unchanged as pass-through
        // data, including a final 0xFF.
        assertEquals(List.of("onWriteSuccess 01 02 03", "getPenetrateData 01 02 03"), after(() -> binder.writeValue(new byte[]{1, 2, 3})));
        byte[] endsIn0xFF = {1, 2, 3, 4, 5, 6, 7, (byte) 0xFF};
        assertEquals(List.of("onWriteSuccess 01 02 03 04 05 06 07 FF", "getPenetrateData 01 02 03 04 05 06 07 FF"), after(() -> binder.writeValue(endsIn0xFF)));
        assertThrows(NullPointerException.class, () -> binder.writeValue(null));
        // A 21-byte frame is refused by throwing.
        assertThrows(UnsupportedOperationException.class, () -> binder.writeValue(new byte[21]));
    }

    @Test
    public void signalIsReadEverySecondWhileConnected() {
        connect();
        shadowOf(shadowOf(scale.getDevice()).getBluetoothGatts().get(0)).setRssi(-42);
        activity.events.clear();
        // Two seconds of idling run the 1 s RSSI poll twice.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(List.of("onReadRssi -42", "onReadRssi -42"), activity.events);
    }

    private static List<String> only(List<String> events, String regex) {
        List<String> matching = new ArrayList<>();
        for (String e : events) {
            if (e.matches(regex)) {
                matching.add(e);
            }
        }
        return matching;
    }
}
