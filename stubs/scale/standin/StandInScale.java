/*
 * STAND-IN for the scale itself, a Bluetooth LE device that this machine lacks. It plays the device
 * under Robolectric for the tests and the example: it gives its advertisement, takes the connection
 * that the library opens to it (the ffb0 service on the shadow gatt, notifications allowed, standing
 * between the shadow gatt and the library's callback), and answers each write later, on the main
 * looper, as a scale does. A test makes it send weights, faults, the alarm and time frames.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

import zalvotia.net.cn.aicareutils.ZalvotiaUtils;

public class StandInScale {
    private static final UUID SERVICE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int FLAG = 0xAC;
    private static final int CHECK_BM = 0xAD;
    private static final int SETTING = 0xCC;
    private static final int WEIGHT = 0xCA;
    private static final int CONFIG = 0xFE;
    private static final int DID = 0x1E;
    private static final int ERROR = 0x26;
    private static final int COFFEE = 0xF2;
    private static final int ALARM = 0x26;
    private static final int VERSION = 0xF7;
    private static final int UNITS = 0xF1;
    private static final int POWER_OFF = 0xB0;

    /** Its firmware: built 2024-03-15 (year - 2015 in the high nibble, month in the low), version 1.2. */
    private static final int[] FIRMWARE = {0x93, 15, 12};
    /** Its units as a bit mask: g, ml, lb, oz. */
    private static final int UNIT_MASK = 0x000F;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final int type;
    private final int did;
    private BluetoothGatt gatt;
    private BluetoothGattCallback library;
    private BluetoothGattCharacteristic notify;

    /**
     * A scale of type 0x04 or 0x05 with its address and DID.
     */
    public StandInScale(String address, int type, int did) {
        this.type = type;
        this.did = did;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::takeConnection);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Flags, the complete list of 16-bit services (ffb0), and the maker's data 0xAC and the type. */
    public byte[] advertisement() {
        return new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xB0, (byte) 0xFF, 3, (byte) 0xFF, (byte) FLAG, (byte) type};
    }

    private void takeConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        library = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                library.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                library.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                library.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] written = c.getValue().clone();
                library.onCharacteristicWrite(g, c, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // a write that failed never reached the scale
                    handler.post(() -> answer(written));
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                library.onReadRemoteRssi(g, rssi, status);
            }
        });
        // the link comes up a moment after the library asked for it
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void answer(byte[] w) {
        if (w.length > 2 && (w[0] & 0xff) == CHECK_BM && w[1] == 0x01) {
            byte[] reply = w.clone();
            byte[] encrypted = ZalvotiaUtils.encrypt(Arrays.copyOfRange(w, 2, w.length), false);
            System.arraycopy(encrypted, 0, reply, 2, encrypted.length);
            send(reply);
        } else if (w.length == 8 && (w[2] & 0xff) == VERSION) {
            send(frame(VERSION, FIRMWARE[0], FIRMWARE[1], FIRMWARE[2], SETTING));
        } else if (w.length == 8 && (w[2] & 0xff) == UNITS) {
            send(frame(UNITS, 0x01, UNIT_MASK >> 8, UNIT_MASK, SETTING));
        } else if (w.length == 8 && (w[2] & 0xff) == CONFIG && w[3] == DID) {
            send(frame(CONFIG, DID, did >> 8, did, SETTING));
        } else if (w.length == 8 && (w[6] & 0xff) == POWER_OFF) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        } else if (w.length == 8 && (w[6] & 0xff) == WEIGHT) {
            // a weight it is set to comes back as its reading of it: tenths of a gram, in its own layout
            weigh((w[2] & 0xff) << 8 | (w[3] & 0xff), 0, 1, (w[5] & 1) == 1);
        } else {
            // settings, timer commands, the alarm and pass-through data are confirmed as they came
            send(w);
        }
    }

    /**
     * A weight: type 04 carries tenths of a gram in two bytes; type 05 three bytes with the unit
     * and the count of decimals.
     */
    public void weigh(int raw, int unit, int decimals, boolean negative) {
        int sign = negative ? 1 : 0;
        send(type == 0x04 ? frame(raw >> 8, raw, 0, sign, WEIGHT)
                : frame(raw >> 16, raw >> 8, raw, unit << 4 | decimals << 1 | sign, WEIGHT));
    }

    /** Fault bits: bit 0 and bit 1. */
    public void fault(int bits) {
        send(frame(CONFIG, ERROR, bits, 0, SETTING));
    }

    /** The alarm went off and was stopped on the scale. */
    public void alarm() {
        send(frame(COFFEE, ALARM, 0, 0, SETTING));
    }

    /** Its timer, of the given command (0x21, 0x22, 0x24 or 0x25), at the given seconds. */
    public void time(int command, int seconds) {
        send(frame(COFFEE, command, seconds / 60, seconds % 60, SETTING));
    }

    private byte[] frame(int b2, int b3, int b4, int b5, int b6) {
        byte[] b = {(byte) FLAG, (byte) type, (byte) b2, (byte) b3, (byte) b4, (byte) b5, (byte) b6, 0};
        b[7] = (byte) (b2 + b3 + b4 + b5 + b6);
        return b;
    }

    /** Notifies the bytes on ffb2, later, on the main looper. */
    private void send(byte[] value) {
        handler.post(() -> {
            notify.setValue(value);
            library.onCharacteristicChanged(gatt, notify);
        });
    }
}
