package cn.net.zalvotia.pabulumlibrary.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cn.net.zalvotia.pabulumlibrary.PabulumSDK;
import cn.net.zalvotia.pabulumlibrary.pabulum.PabulumService;
import standin.StandInScale;

/**
 * Runs the example with Robolectric as the host and the stand-in scale as the device:
 * {@code mvn -q test -Dtest=ExampleRun}. The licence stand-in refuses the sample key, so the
 * service refuses to start after the scale is found.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * The host's part: the service, created and bound as the system would do it, and the
     * activity, with Bluetooth on.
     */
    public static ServiceController<PabulumService> host() {
        Application app = RuntimeEnvironment.getApplication();
        // Scanning needs the adapter on; with it off, scan asks the user to enable Bluetooth
        // instead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ServiceController<PabulumService> service = Robolectric.buildService(PabulumService.class).create();
        // Binding to PabulumService returns this created instance's binder, so the activity and
        // the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PabulumService.class), service.get().onBind(null));
        return service;
    }

    /** The system starts the service that the activity asked for last. */
    public static void start(ServiceController<PabulumService> service) {
        // Drains every started-service intent and keeps only the last; with none, the intent stays
        // null.
        Intent intent = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            intent = next;
        }
        // Flags 0 and start id 1; the idle then runs what the start posted to the main looper
        // before this returns.
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        ServiceController<PabulumService> service = host();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).create().get();
        try {
            // init throws SecurityException for this key; the run goes on so that the refusal is
            // shown.
            PabulumSDK.getInstance().init(activity, "sample-key", "sample-secret");
        } catch (SecurityException e) {
            System.out.println("init refused: " + e.getMessage());
        }
        StandInScale scale = new StandInScale("00:11:22:AA:BB:CC", 0x05, 0x1234);
        activity.scan();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback()
                .onLeScan(scale.getDevice(), -60, scale.advertisement());
        try {
            start(service);
        } catch (SecurityException e) {
            System.out.println("service refused to start: " + e.getMessage());
        }
    }
}
