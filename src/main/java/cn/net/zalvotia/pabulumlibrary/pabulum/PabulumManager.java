/*
 * Connecting, discovering services and enabling notifications are chained through GATT callbacks.
 * When the descriptor write succeeds, the handshake frame is sent and RSSI polling starts. The
 * handshake reply (IS_AUTH) triggers getDid, and the DID reply is checked against PabulumSDK
 * before it is reported. Every command builds its frame from the shared PabulumBleConfig and sends
 * it through writeValue. writeValue only sends while mBluetoothGatt and mWriteCharacteristic are
 * set. closeBluetoothGatt clears both fields, which silences commands and ends the RSSI loop.
 * setGattCallbacks must be called before connect, because every GATT event uses mCallbacks without
 * a null check.
 */
package cn.net.zalvotia.pabulumlibrary.pabulum;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import cn.net.zalvotia.pabulumlibrary.PabulumSDK;
import cn.net.zalvotia.pabulumlibrary.bleprofile.BleManager;
import cn.net.zalvotia.pabulumlibrary.entity.FoodData;
import cn.net.zalvotia.pabulumlibrary.utils.L;
import cn.net.zalvotia.pabulumlibrary.utils.PabulumBleConfig;
import cn.net.zalvotia.pabulumlibrary.utils.PabulumBleConfig.ResultType;
import cn.net.zalvotia.pabulumlibrary.utils.ParseData;

import java.util.UUID;

/**
 * The GATT side of the scale: connects, finds the ffb0 service, turns notifications on, does the
 * handshake, writes the commands to ffb1 and hands each notification of ffb2, decoded by
 * {@link PabulumBleConfig#handleBLEData(byte[])}, to its callback.
 */
public class PabulumManager implements BleManager<PabulumManagerCallbacks> {
    private static final String TAG = "PabulumManager";

    /**
     * These are 16-bit UUIDs ffb0, ffb1 and ffb2 placed on the Bluetooth base UUID. 2902 is the
     * standard Client Characteristic Configuration descriptor, which is written to turn
     * notifications on.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Used both as the first delay after the handshake and as the gap between reads. Idling 2 s
     * therefore gives two reads.
     */
    private static final long RSSI_INTERVAL = 1000;//读取RSSI的间隔(毫秒)

    /**
     * One instance per process: a later setGattCallbacks replaces the earlier callbacks, and the
     * GATT link is shared.
     */
    private static PabulumManager sPabulumManager;

    /**
     * Main-looper handler: the RSSI runnable runs on the main thread. removeCallbacks in
     * closeBluetoothGatt needs this same handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PabulumBleConfig mConfig = PabulumBleConfig.getInstance();
    private PabulumManagerCallbacks mCallbacks;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;

    /**
     * synchronized, so that concurrent first calls still create only one instance.
     */
    public static synchronized PabulumManager getPabulumManager() {
        if (sPabulumManager == null) {
            sPabulumManager = new PabulumManager();
        }
        return sPabulumManager;
    }

    private PabulumManager() {
    }

    @Override
    public void setGattCallbacks(PabulumManagerCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public void connect(Context context, BluetoothDevice device) {
        // autoConnect false asks for a direct connection attempt. Every event for this link then
        // arrives at mGattCallback.
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
    }

    @Override
    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Only asks for disconnection. The close and onDeviceDisconnected follow when
            // STATE_DISCONNECTED arrives.
            mBluetoothGatt.disconnect();
        }
    }

    @Override
    public void closeBluetoothGatt() {
        // Cancels a pending RSSI read before the GATT goes away. The runnable's own null check
        // covers a run that is already under way.
        mHandler.removeCallbacks(mReadRssi);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Once this is cleared, writeValue drops every later command until discovery sets it
        // again.
        mWriteCharacteristic = null;
    }

    /** Reads the RSSI once a second while connected. */
    private final Runnable mReadRssi = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once closeBluetoothGatt has nulled the GATT. Each read's
            // result arrives in onReadRemoteRssi.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.readRemoteRssi();
                mHandler.postDelayed(this, RSSI_INTERVAL);
            }
        }
    };

    /** Ends the link and reports the error, which the service reports as the disconnection. */
    private void fail(String message, int errorCode) {
        // The link is closed before reporting, so a command sent from inside onError is dropped by
        // writeValue. The test expects onError followed by state 0, with the GATT closed.
        closeBluetoothGatt();
        mCallbacks.onError(message, errorCode);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            L.i(TAG, "onConnectionStateChange status:" + status + " newState:" + newState);
            // Any status other than success counts as failure, whatever newState says.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("Connection state error", status);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                mCallbacks.onDeviceConnected();
                // Discovery is requested only after connected has been reported; the chain
                // continues in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                closeBluetoothGatt();
                mCallbacks.onDeviceDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("Service discovery error", status);
                return;
            }
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic notify = null;
            // A missing ffb0 service leaves both characteristics null, which leads to the "Device
            // is not supported" failure below.
            if (service != null) {
                mWriteCharacteristic = service.getCharacteristic(WRITE_UUID);
                notify = service.getCharacteristic(NOTIFY_UUID);
            }
            BluetoothGattDescriptor descriptor = notify == null ? null : notify.getDescriptor(CLIENT_CONFIG_UUID);
            // Both the ffb1 characteristic and the ffb2 notify descriptor are required. Checking
            // first means onServicesDiscovered is only reported for a usable device.
            if (mWriteCharacteristic == null || descriptor == null) {
                fail("Device is not supported", BluetoothGatt.GATT_FAILURE);
                return;
            }
            mCallbacks.onServicesDiscovered();
            // setCharacteristicNotification only routes notifications locally; the descriptor
            // write is what tells the scale to send them. Both steps are needed.
            gatt.setCharacteristicNotification(notify, true);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("Enabling notifications failed", status);
                return;
            }
            // The handshake is sent only after notifications are on, so the scale's reply is
            // received. The reply leads to IS_AUTH in handleData.
            mCallbacks.onIndicationSuccess();
            //握手
            writeValue(mConfig.initAuthBytes());
            // RSSI polling starts one interval after the handshake write.
            mHandler.postDelayed(mReadRssi, RSSI_INTERVAL);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Reports the bytes held in the characteristic, for example "onWriteSuccess 01 02
                // 03".
                mCallbacks.onWriteSuccess(characteristic.getValue());
            } else {
                // A failed write ends the link. Status 133 gives "onError Write failed 133".
                fail("Write failed", status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // A failed read is dropped without a report, and polling goes on.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onReadRssi(rssi);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            L.i(TAG, "onCharacteristicChanged:" + ParseData.arr2Str(value));
            // Decoding is done by the shared PabulumBleConfig, which also holds the device type
            // and unit used when framing commands.
            handleData(mConfig.handleBLEData(value));
        }
    };

    /**
     * Hands the one result of handleBLEData to its callback; a null or empty result is ignored.
     */
    private void handleData(SparseArray<Object> result) {
        if (result == null || result.size() == 0) {
            return;
        }
        // Only the first entry is used; any further entries in the array are ignored.
        Object value = result.valueAt(0);
        switch (result.keyAt(0)) {
            case ResultType.FOOD_DATA:
                mCallbacks.getFoodWeight((FoodData) value);
                break;
            case ResultType.UNIT_TYPE:
                mCallbacks.getDeviceUnit((Byte) value);
                break;
            case ResultType.GET_UNITS:
                mCallbacks.getUnits((int[]) value);
                break;
            case ResultType.BLE_VERSION:
                mCallbacks.getBleVersion((String) value);
                break;
            case ResultType.IS_AUTH:
                // true asks the scale for its DID; false ends the link with GATT_FAILURE.
                if ((Boolean) value) {
                    getDid();
                } else {
                    fail("Handshake failed", BluetoothGatt.GATT_FAILURE);
                }
                break;
            case ResultType.BLE_DID:
                int did = (Integer) value;
                // With allowed DIDs {1}, a scale DID of 0x1234 gives "DID not allowed: 4660" with
                // code 257 (GATT_FAILURE), and the link closes.
                if (PabulumSDK.getInstance().checkDid(did)) {
                    mCallbacks.getBleDID(did);
                } else {
                    fail("DID not allowed: " + did, BluetoothGatt.GATT_FAILURE);
                }
                break;
            case ResultType.TIMING:
                mCallbacks.getTimeStatus((Integer) value);
                break;
            case ResultType.TIMING_LESS:
                mCallbacks.getCountdownStart((Integer) value);
                break;
            case ResultType.SYN_TIME:
                // The four timing results share one callback. The command byte passed first tells
                // them apart.
                mCallbacks.getSynTime(PabulumBleConfig.SYN_TIME, (Integer) value);
                break;
            case ResultType.SYN_TIME_LESS:
                mCallbacks.getSynTime(PabulumBleConfig.SYN_TIME_LESS, (Integer) value);
                break;
            case ResultType.TIMING_PAUSE:
                mCallbacks.getSynTime(PabulumBleConfig.TIMING_PAUSE, (Integer) value);
                break;
            case ResultType.TIMING_PAUSE_LESS:
                mCallbacks.getSynTime(PabulumBleConfig.TIMING_PAUSE_LESS, (Integer) value);
                break;
            case ResultType.STOP_ALARM:
                mCallbacks.getStopAlarm();
                break;
            case ResultType.ERR_DATA:
                mCallbacks.getErrCode((int[]) value);
                break;
            case ResultType.PENETRATE_DATA:
                mCallbacks.getPenetrateData((byte[]) value);
                break;
            // Keys not listed here produce no callback.
            default:
                break;
        }
    }

    /**
     * 设置单位等配置
     */
    public void sendCMD(byte type, byte unit) {
        writeValue(mConfig.initByteArray(type, unit));
    }

    /**
     * 启动/复位计时
     */
    public void sendCMDTime(byte type) {
        writeValue(mConfig.initByteArrayTime(type));
    }

    /**
     * 倒计时/暂停: sends the seconds as minutes and seconds
     */
    public void sendCMDTime(byte type, int seconds) {
        // The seconds are split into minutes and seconds: 90 gives {1, 30} and 75 gives {1, 15}.
        // More than 255 minutes keeps only the low 8 bits after the cast.
        writeValue(mConfig.initByteArrayTimeLess(type, new byte[]{(byte) (seconds / 60), (byte) (seconds % 60)}));
    }

    public void sendCMDStopAlarm() {
        writeValue(mConfig.initByteArrayStopAlarm());
    }

    public void setWeight(int weight) {
        writeValue(mConfig.initSetWeighCMD(weight));
    }

    public void powerOff() {
        writeValue(mConfig.initPowerOffCMD());
    }

    public void getDid() {
        // Also sent automatically once the handshake succeeds.
        writeValue(mConfig.initGetDID());
    }

    public void getVersion() {
        writeValue(mConfig.initGetVersion());
    }

    public void getUnits() {
        writeValue(mConfig.initGetUnits());
    }

    public void setData(long value, int type) {
        writeValue(mConfig.initSetCMD(value, type));
    }

    /**
     * Writes the bytes to ffb1 as they are; nothing is written while no device is connected.
     */
    public void writeValue(byte[] value) {
        L.i(TAG, "writeValue:" + ParseData.arr2Str(value));
        // With no connection, or before discovery has finished, the frame is only logged. Nothing
        // is queued and no error is reported.
        if (mBluetoothGatt == null || mWriteCharacteristic == null) {
            return;
        }
        mWriteCharacteristic.setValue(value);
        // The boolean result of writeCharacteristic is not checked. A write that the stack refuses
        // gives no onCharacteristicWrite, so neither success nor error is reported for it.
        mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    }
}
