/*
 * Binds the activity to PabulumService, scans for BLE devices that advertise one fixed service
 * UUID and an accepted type byte, and turns the service's broadcasts into calls on hooks that
 * subclasses implement. onCreate registers a single receiver and binds with flags 0. Those flags
 * do not create the service, so the connection arrives only once the service is started, for
 * example by connectDevice. The bound LocalBinder is kept in mLocalBinder. The ServiceConnection
 * sets it, and it is cleared on service loss, on a disconnected state and in onDestroy.
 * mIsScanning tracks the legacy LE scan that startScan and stopScan begin and end.
 */
package cn.net.zalvotia.pabulumlibrary.bleprofile;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;

import androidx.annotation.RequiresPermission;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.net.zalvotia.pabulumlibrary.entity.FoodData;
import cn.net.zalvotia.pabulumlibrary.pabulum.PabulumService;
import cn.net.zalvotia.pabulumlibrary.scandecoder.ScanRecord;
import cn.net.zalvotia.pabulumlibrary.utils.L;
import cn.net.zalvotia.pabulumlibrary.utils.PabulumBleConfig;
import cn.net.zalvotia.pabulumlibrary.utils.ParseData;

import java.util.List;

/**
 * Abstract activity that binds to the {@link PabulumService}, scans for supported devices and
 * forwards the service broadcasts (connection state, errors, food data, units, timing, ...)
 * to the abstract callbacks.
 */
public abstract class BleProfileServiceReadyActivity extends AppCompatActivity{
    private static final String TAG = "BleProfileServiceReadyActivity";
    /**
     * Request code for the enable-Bluetooth prompt in showBLEDialog; a subclass matches it in
     * onActivityResult to learn the user's answer.
     */
    protected static final int REQUEST_ENABLE_BT = 2;
    /**
     * True from the startLeScan call in startScan until stopScan. It blocks a second scan with the
     * same callback and decides whether bluetoothTurningOff stops the scan or disconnects.
     */
    protected boolean mIsScanning = false;
    private BluetoothManager bluetoothManager = null;
    /**
     * Stays null when the system has no Bluetooth service; every use of the adapter checks for
     * null first.
     */
    private BluetoothAdapter adapter = null;
    /**
     * Non-null while bound to the service. isDeviceConnected reports exactly this, and
     * bluetoothTurningOff disconnects through it.
     */
    private BleProfileService.LocalBinder mLocalBinder;
    /**
     * Set only after registration succeeds, so onDestroy unregisters only a receiver that was
     * registered and never does so twice.
     */
    private boolean mRegisterTag = false;

    public void setLocalBinder(BleProfileService.LocalBinder mLocalBinder) {
        this.mLocalBinder = mLocalBinder;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onInitialize is what fills the adapter field, so a subclass that overrides it must call
        // super, or isBLEEnabled stays false and scans never start.
        onInitialize();

        try {
            // register for service and bluetooth adapter broadcasts
            ContextCompat.registerReceiver(this, mCommonBroadcastReceiver, makeIntentFilter(),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            mRegisterTag = true;
            final Intent service = new Intent(this, PabulumService.class);
            // Flags 0 bind only to an already running service, so reopening the activity while the
            // service runs reattaches to it without starting a new connection.
            bindService(service, mServiceConnection, 0);
        } catch (Exception e) {
            // A failure here is only printed. If registration itself threw, mRegisterTag stays
            // false and onDestroy skips unregistering.
            e.printStackTrace();
        }
    }

    protected void onInitialize() {
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            adapter = bluetoothManager.getAdapter();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A scan still running would keep the radio scanning and this activity referenced.
        stopScan();
        try {
            // Throws IllegalArgumentException when not bound, for example after onStateChanged
            // already unbound on a disconnect, hence the empty catch.
            unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            // service is not bound
        }
        try {
            if (mRegisterTag) {
                unregisterReceiver(mCommonBroadcastReceiver);
                mRegisterTag = false;
            }
            // Dropping the binder reference lets isDeviceConnected report false for anything still
            // running after destruction.
            mLocalBinder = null;
        } catch (IllegalArgumentException e) {
            // do nothing
        }
    }

    /**
     * Creates the intent filter for the service broadcasts and Bluetooth adapter state changes.
     *
     * @return filters for intents
     */
    private static IntentFilter makeIntentFilter() {
        // An action added here also needs a branch in onReceive to reach a hook; actions without
        // one are received and dropped.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
        intentFilter.addAction(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
        intentFilter.addAction(BleProfileService.BROADCAST_ERROR);
        intentFilter.addAction(BleProfileService.BROADCAST_INDICATION_SUCCESS);
        intentFilter.addAction(BleProfileService.BROADCAST_READ_RSSI);
        intentFilter.addAction(PabulumService.FOOD_WEIGHT);
        intentFilter.addAction(PabulumService.DEVICE_UNIT);
        intentFilter.addAction(PabulumService.DEVICE_UNITS);
        intentFilter.addAction(PabulumService.BLE_VERSION);
        intentFilter.addAction(PabulumService.BLE_DID);
        intentFilter.addAction(PabulumService.TIMING);
        intentFilter.addAction(PabulumService.SYN_TIME);
        intentFilter.addAction(PabulumService.TIMING_COUNTDOWN);
        intentFilter.addAction(PabulumService.SYN_TIME);
        intentFilter.addAction(PabulumService.DEVICE_ERRS);
        intentFilter.addAction(PabulumService.STOP_ALARM);
        intentFilter.addAction(PabulumService.PENETRATE_DATA);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BleProfileService.BROADCAST_WRITE_SUCCESS);
        return intentFilter;
    }

    private final BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Actions are tested in order, and only the first matching branch runs.
            final String action = intent.getAction();
            if (BleProfileService.BROADCAST_CONNECTION_STATE.equals(action)) {
                // A missing state extra reads as 0.
                final int state = intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, 0);
                L.e(TAG, "onDeviceDisconnected");
                // Goes through onStateChanged, whose base version unbinds on disconnect, so
                // subclass overrides should call super.
                onStateChanged(state);
            } else if (BleProfileService.BROADCAST_ERROR.equals(action)) {
                final String message = intent.getStringExtra(BleProfileService.EXTRA_ERROR_MESSAGE);
                final int errorCode = intent.getIntExtra(BleProfileService.EXTRA_ERROR_CODE, 0);
                onError(message, errorCode);
            } else if (BleProfileService.BROADCAST_READ_RSSI.equals(action)) {
                final int value = intent.getIntExtra(BleProfileService.EXTRA_RSSI, 0);
                onReadRssi(value);
            } else if (action.equals(PabulumService.FOOD_WEIGHT)) {
                // Null when the extra is absent, and the cast expects the service to put a
                // FoodData object.
                final FoodData data = (FoodData) intent.getSerializableExtra(PabulumService.EXTRA_FOOD_DATA);
                getFoodData(data);
            } else if (action.equals(PabulumService.DEVICE_UNIT)) {
                final byte unit = intent.getByteExtra(PabulumService.EXTRA_DEVICE_UNIT, (byte) 0);
                getUnit(unit);
            } else if (action.equals(PabulumService.BLE_VERSION)) {
                final String bleVer = intent.getStringExtra(PabulumService.EXTRA_BLE_VERSION);
                getBleVersion(bleVer);
            } else if (action.equals(PabulumService.BLE_DID)) {
                // For BLE_DID, TIMING, SYN_TIME, TIMING_COUNTDOWN and PENETRATE_DATA, the action
                // string is also used as the extra key.
                final int did = intent.getIntExtra(PabulumService.BLE_DID, 0);
                getBleDID(did);
            } else if (action.equals(PabulumService.TIMING)) {
                final int status = intent.getIntExtra(PabulumService.TIMING, 0);
                getTimeStatus(status);
            } else if (action.equals(PabulumService.SYN_TIME)) {
                final int times = intent.getIntExtra(PabulumService.SYN_TIME, 0);
                // A missing command-type extra defaults to SYN_TIME. A missing time defaults to 0.
                final byte cmdType = intent.getByteExtra(PabulumService.SYN_TIME_CMD_TYPE, PabulumBleConfig.SYN_TIME);
                getSynTime(cmdType, times);
            } else if (action.equals(PabulumService.TIMING_COUNTDOWN)) {
                final int times = intent.getIntExtra(PabulumService.TIMING_COUNTDOWN, 0);
                getCountdownStart(times);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The -1 default matches no case, so a broadcast without a state calls no hook.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        bluetoothStateOff();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        bluetoothTurningOff();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bluetoothStateOn();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        // As the last case, it needs no break.
                        bluetoothTurningOn();
                }
            } else if (BleProfileService.BROADCAST_WRITE_SUCCESS.equals(action)) {
                final byte[] value = intent.getByteArrayExtra(BleProfileService.EXTRA_WRITE_VALUE);
                onWriteSuccess(value);
            } else if (action.equals(PabulumService.DEVICE_UNITS)) {
                // Null when the extra is absent; getUnits and getErrCodes must handle that.
                final int[] value = intent.getIntArrayExtra(PabulumService.EXTRA_DEVICE_UNITS);
                getUnits(value);
            } else if (action.equals(PabulumService.DEVICE_ERRS)) {
                final int[] value = intent.getIntArrayExtra(PabulumService.EXTRA_DEVICE_ERRS);
                getErrCodes(value);
            } else if (action.equals(PabulumService.STOP_ALARM)) {
                // Carries no extras; only the action matters.
                getStopAlarm();
            } else if (action.equals(PabulumService.PENETRATE_DATA)) {
                final byte[] value = intent.getByteArrayExtra(PabulumService.PENETRATE_DATA);
                getPenetrateData(value);
            }
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cast relies on the service's onBind returning a BleProfileService.LocalBinder;
            // any other binder type throws ClassCastException here.
            final BleProfileService.LocalBinder bleService = (BleProfileService.LocalBinder) service;
            setLocalBinder(bleService);
            // The binder is stored first, so isDeviceConnected is already true inside
            // onServiceBinded.
            onServiceBinded(bleService);
            if (bleService.isConnected()) {
                // Replays the connected state because the service may have sent its connection
                // broadcast before this activity bound and registered.
                onStateChanged(BleProfileService.STATE_CONNECTED);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Called when the service's process is lost, not on a normal unbind. Clearing the
            // binder makes isDeviceConnected false.
            setLocalBinder(null);
        }
    };

    /**
     * Stops scanning, then starts and binds the service to connect to the given device.
     *
     * @param device the device to connect to
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    public void connectDevice(final BluetoothDevice device) {
        // Scanning is stopped before connecting, and connection attempts run alongside an active
        // LE scan.
        stopScan();
        final Intent service = new Intent(this, PabulumService.class);
        // The target device reaches the service only through this extra in the start intent.
        service.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, device.getAddress());
        // Starting comes before binding because the flags-0 bind below would not create the
        // service on its own.
        startService(service);
        bindService(service, mServiceConnection, 0);
    }

    protected boolean isDeviceConnected() {
        // True whenever a binder is held. It does not ask the binder's isConnected, so it can be
        // true while the device link is down.
        return mLocalBinder != null;
    }

    protected boolean ensureBLESupported() {
        // Checks hardware support only; true even when Bluetooth is switched off.
        return this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    protected boolean isBLEEnabled() {
        // False when there is no adapter, which also sends startScan to the enable dialog.
        return adapter != null && adapter.isEnabled();
    }

    protected void showBLEDialog() {
        final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The answer comes back through onActivityResult with REQUEST_ENABLE_BT.
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }


    /**
     * Starts a BLE scan if Bluetooth is enabled, otherwise asks the user to enable it.
     */
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})
    protected void startScan() {
        if (isBLEEnabled()) {

            // onStartScan fires only when a scan is begun here, not on repeated calls while one is
            // running.
            if (!mIsScanning && adapter != null) {
                adapter.startLeScan(mLEScanCallback);
                mIsScanning = true;
                onStartScan();
            }

        } else {
            // Bluetooth adapter is not enabled. Try to enable it. onActivityResult(...) will be called
            // to notify if the user allowed to enable it or not.
            showBLEDialog();
        }
    }

    protected abstract void onStartScan();

    /**
     * Stops scanning for Bluetooth devices.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    protected void stopScan() {
        // Does nothing when no scan is running, which lets onDestroy and connectDevice call it
        // unconditionally.
        if (mIsScanning) {
            //noinspection deprecation
            if (adapter != null) {
                adapter.stopLeScan(mLEScanCallback);
            }
            mIsScanning = false;
        }
    }

    /**
     * Called when the Bluetooth adapter has been turned off.
     */
    protected void bluetoothStateOff() {
    }

    /**
     * Called when the Bluetooth adapter is turning on.
     */
    protected void bluetoothTurningOn() {
    }

    /**
     * Called when the Bluetooth adapter is turning off; stops scanning or disconnects the device.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    protected void bluetoothTurningOff() {
        L.d(TAG, "蓝牙关闭中");
        // Only one action per call. While scanning it just stops the scan; otherwise it
        // disconnects through the binder if bound.
        if (mIsScanning) {
            stopScan();
        } else if (mLocalBinder != null) {
            mLocalBinder.disconnect();
        }
    }

    /**
     * Called when the Bluetooth adapter has been turned on.
     */
    protected void bluetoothStateOn() {
    }

    /**
     * Called when the service has been bound to the activity. From now you can use binder to e.g. disconnect form the device.
     *
     * @param binder the binder
     */
    protected abstract void onServiceBinded(BleProfileService.LocalBinder binder);

    /**
     * 接收rssi信号强度
     */
    protected abstract void onReadRssi(int rssi);

    /**
     * 错误回调
     *
     * @param message   error message
     * @param errorCode error code
     */
    protected abstract void onError(String message, int errorCode);

    /**
     * 连接状态回调
     *
     * @param state 状态
     *              0：连接失败，或者点击断开
     *              1：连接成功
     */
    protected void onStateChanged(int state) {
        // Only STATE_DISCONNECTED has handling. After it, the binder is gone and isDeviceConnected
        // stays false until a later connectDevice binds again.
        switch (state) {
            case BleProfileService.STATE_DISCONNECTED:
                L.e(TAG, "onDeviceDisconnected");
                try {
                    // Throws IllegalArgumentException if the activity was not bound, which the
                    // catch ignores. In that case the binder field is left as it was.
                    unbindService(mServiceConnection);
                    mLocalBinder = null;
                } catch (IllegalArgumentException e) {
                    // do nothing
                }
                break;
        }

    }

    /**
     * 接收食物数据
     */
    protected abstract void getFoodData(FoodData data);

    /**
     * 获取单位，初始化单位
     */
   protected abstract void getUnit(byte unit);
    /**
     * 获取单位列表
     */
    protected abstract void getUnits(int[] units);

    /**
     * 获取ble版本信息
     */
    protected abstract void getBleVersion(String bleVersion);

    /**
     * 获取设备DID
     */
    protected abstract void getBleDID(int bleDid);

    /**
     * 获取定时
     */
    protected abstract void getTimeStatus(int status);

    /**
     * 获取定时开始标志
     */
    protected abstract void getCountdownStart(int time);

    /**
     * 设置同步时间
     */
    protected abstract void getSynTime(byte cmdType, int time);

    /**
     * 获取设备异常
     */
    protected abstract void getErrCodes(int[] errCodes);

    /**
     * 关闭报警
     */
    protected abstract void getStopAlarm();

    /**
     * 接收透传数据
     */
    protected abstract void getPenetrateData(byte[] data);

    /**
     * 写入数据返回
     */
    protected abstract void onWriteSuccess(final byte[] value);

    /**
     * Receives only devices that passed the UUID, flag and type checks in mLEScanCallback. Their
     * type is already stored in PabulumBleConfig.
     */
    protected abstract void onLeScanCallback(BluetoothDevice device, int rssi);

    private final BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            if (null != device) {
                // Parses the raw advertisement into its service UUIDs and manufacturer data.
                ScanRecord record = ScanRecord.parseFromBytes(scanRecord);

                // May be null or empty when the advertisement lists no UUIDs; isListEmpty treats
                // both as no match.
                List<ParcelUuid> parcelUuids = record.getServiceUuids();
                boolean containsUuid = false;
                if (!isListEmpty(parcelUuids)) {
                    // Matched against one fixed UUID written in the standard Bluetooth base-UUID
                    // form.
                    containsUuid = parcelUuids.contains(ParcelUuid.fromString("0000ffb0-0000-1000-8000-00805f9b34fb"));
                }
                if (containsUuid) {
                    byte[] data = record.getManufacturerSpecificData();
                    L.e(TAG, "厂商信息:" + ParseData.arr2Str(data));
                    // Needs a flag byte and a type byte. For example, {FLAG, TYPE_04, …} passes,
                    // {FLAG} is rejected for length, and {other, TYPE_04} fails the flag check.
                    if (data != null && data.length >= 2) {
                        if (data[0] == PabulumBleConfig.FLAG) {
                            byte type = data[1];
                            L.i(TAG, "设备类型:" + type);
                            if (type == PabulumBleConfig.TYPE_04 || type == PabulumBleConfig.TYPE_05) {
                                // Stored in the shared singleton before the callback so the
                                // subclass can read it there. With several matching devices, the
                                // last one seen sets the value.
                                PabulumBleConfig.getInstance().setDeviceType(type);
                                onLeScanCallback(device, rssi);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Null and zero-size lists both count as empty, so callers need no separate null check.
     */
    private boolean isListEmpty(List<ParcelUuid> list) {
        if (list == null || list.size() == 0) {
            return true;
        }
        return false;
    }

}
