package cn.net.zalvotia.pabulumlibrary.bleprofile;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresPermission;

import cn.net.zalvotia.pabulumlibrary.PabulumSDK;
import cn.net.zalvotia.pabulumlibrary.utils.L;

public abstract class BleProfileService extends Service implements BleManagerCallbacks {

	private final static String TAG = "BleProfileService";

	/** 创建连接状态变化广播
	 * <p>Broadcast sent when the connection state changes. The new state is sent in the extra {@link #EXTRA_CONNECTION_STATE}.</p>
	 * <p>If the new state is {@link #STATE_CONNECTED}, {@link #EXTRA_DEVICE_ADDRESS} and {@link #EXTRA_DEVICE_NAME} are attached too.</p>
	 */
	public final static String BROADCAST_CONNECTION_STATE = "zalvotia.net.cn.BROADCAST_CONNECTION_STATE";

	/** 搜索到新服务广播 */
	public final static String BROADCAST_SERVICES_DISCOVERED = "zalvotia.net.cn.BROADCAST_SERVICES_DISCOVERED";

	/**
	 * Broadcast sent when an error occurred. If the error was related with Bluetooth connection an appropriate state is send too.<p>
	 */
	public final static String BROADCAST_ERROR = "zalvotia.net.cn.BROADCAST_ERROR";

	/**
	 * <p>Broadcast sent when an indication has been received. </p>
	 */
	public final static String BROADCAST_INDICATION_SUCCESS = "zalvotia.net.cn.BROADCAST_INDICATION_SUCCESS";

	/**
	 * 创建读取广播RSSI的广播
	 * <p>
	 * The broadcast returns the following extra: {@link #EXTRA_RSSI}.
	 * </p>
	 */
	public final static String BROADCAST_READ_RSSI = "zalvotia.net.cn.BROADCAST_READ_RSSI";

	/**
	 * <p>
	 * The broadcast returns the following extra: {@link #EXTRA_WRITE_VALUE}.
	 * </p>
	 */
	public final static String BROADCAST_WRITE_SUCCESS = "zalvotia.net.cn.BROADCAST_WRITE_SUCCESS";

	public final static String EXTRA_DEVICE_ADDRESS = "zalvotia.net.cn.EXTRA_DEVICE_ADDRESS";

	public final static String EXTRA_RSSI = "zalvotia.net.cn.EXTRA_RSSI";
	/**
	 * The device name. This extra contains type {@link String}.
	 */
	public final static String EXTRA_DEVICE_NAME = "zalvotia.net.cn.EXTRA_DEVICE_NAME";

	/**
	 * The connection state.
	 */
	public final static String EXTRA_CONNECTION_STATE = "zalvotia.net.cn.EXTRA_CONNECTION_STATE";

	/**
	 * The error message.This extra contains type {@link String}.
	 */
	public final static String EXTRA_ERROR_MESSAGE = "zalvotia.net.cn.EXTRA_ERROR_MESSAGE";
	public final static String EXTRA_ERROR_CODE = "zalvotia.net.cn.EXTRA_ERROR_CODE";

	public final static String EXTRA_WRITE_VALUE = "zalvotia.net.cn.EXTRA_WRITE_VALUE";

	public final static int STATE_DISCONNECTED = 0;

	/**
	 * Device with device address received from {@link #EXTRA_DEVICE_ADDRESS} has connected.
	 */
	public final static int STATE_CONNECTED = 1;

	public final static int STATE_CONNECTING = 2;

	public final static int STATE_DISCONNECTING = 3;

	public final static int STATE_INDICATION_SUCCESS = 4;

	public final static int STATE_DISCOVER_SERVICES = 5;

	private BleManager<BleManagerCallbacks> mBleManager;
	private boolean mConnected;
	private String mDeviceAddress;
	private String mDeviceName;

	// Binder，进行本地通信（显式intent）回调函数
	public class LocalBinder extends Binder {
		/**
		 * When not connected, the disconnected broadcast is sent at once and the service stops;
		 * otherwise the final state comes later through onDeviceDisconnected.
		 */
		public final void disconnect() {
			L.i(TAG,"disconnect->"+mConnected);
			if (!mConnected) {
				// 广播通知
				L.i(TAG,"disconnect->onDeviceDisconnected111111");
				onDeviceDisconnected();
				return;
			}
			if (mBleManager != null){
				L.i(TAG,"disconnect->onDeviceDisconnected22222222");
				mBleManager.disconnect();
			}

		}

		public String getDeviceAddress() {
			return mDeviceAddress;
		}

		public String getDeviceName() {
			return mDeviceName;
		}

		public boolean isConnected() {
			return mConnected;
		}
	}

	/**
	 * 当有组件需要绑定的时候，会回调通过Context.bindService()方法
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return getBinder();
	}

	/**
	 * 返回一个LocalBinder对象，在Service和context进行交互的时候会使用这个LocalBinder对象。
	 * 供子类重写，返回自己处理的LocalBinder对象
	 */
	protected LocalBinder getBinder() {
		// default implementation returns the basic binder. You can overwrite the LocalBinder with your own, wider implementation
		return new LocalBinder();
	}

	/**
	 * 当所有的组件都解绑了之后，会回调这个方法，返回true，
	 * 表示下一个组件来绑定的时候会回调onRebind(Intent)方法
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true makes the system call onRebind for the next client instead of onBind.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mBleManager = initializeManager();
		// The service itself receives all GATT events; subclasses must return a non-null manager
		// or this line throws.
		mBleManager.setGattCallbacks(this);
	}

	/**
	 * 子类需要实现此方法，以进行自己的处理
	 * 其次返回BleManager对象
	 */
	abstract protected BleManager initializeManager();

	@RequiresPermission("android.permission.BLUETOOTH")
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		Log.i("Suzy","service started!");
		// Starting without a successful PabulumSDK.init() is a hard failure, not a silent no-op.
		if (!PabulumSDK.getInstance().isCheck()){
			Log.e("PabulumSDK","请先调用PabulumSDK.getInstance().init(),并判断是否初始化成功.(Please call PabulumSDK.getInstance (). Init () first, and judge whether the initialization is successful.)");
			throw new SecurityException("请先调用PabulumSDK.getInstance().init(),并判断初始化是否成功.(Please call PabulumSDK.getInstance (). Init () first, and judge whether the initialization is successful.)");
		}
		if (intent != null && intent.hasExtra(EXTRA_DEVICE_ADDRESS)) {
			mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);

			// Notify user about changing the state to CONNECTING
			final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
			broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_CONNECTING);
			sendBroadcast(broadcast);

			final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			final BluetoothAdapter adapter = manager.getAdapter();
			// getRemoteDevice throws IllegalArgumentException if the address string is not a valid
			// Bluetooth address.
			final BluetoothDevice device = adapter.getRemoteDevice(mDeviceAddress);
			mDeviceName = device.getName();

			onServiceStarted();

			// 连接蓝牙
			if (!mConnected && mBleManager != null){
				mBleManager.connect(this, device);
			}
		} else {
			// Every start must carry a device address; a null intent, as the system may pass on
			// restart, also lands here.
			throw new UnsupportedOperationException("No device address at EXTRA_DEVICE_ADDRESS key");
		}

		// The system restarts the service with the same intent, so the address is present again
		// after the process is killed.
		return START_REDELIVER_INTENT;

	}

	/**
	 * 启动后，子类可以重写此方法
	 */
	protected void onServiceStarted() {
		// the default implementation is empty
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops the manager without closing the GATT; subclasses that hold a connection must
		// release it themselves.
		mBleManager = null;
		mDeviceAddress = null;
		mDeviceName = null;
		mConnected = false;
	}


	/**
	 * 如果连接成功，就设置相应的值，以便后来进行通信。
    */
	@Override
	public void onDeviceConnected() {
		// 连接成功
		mConnected = true;

		// Address and name are attached only to the CONNECTED state, as receivers expect.
		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_CONNECTED);
		broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
		broadcast.putExtra(EXTRA_DEVICE_NAME, mDeviceName);
		broadcast.setPackage(getPackageName());
		sendBroadcast(broadcast);
	}

	/**
	 * 如果没有连接到设备或者连接断开，则启动该方法。
    */
	@Override
	public void onDeviceDisconnected() {
		// 没有连接到设备或者连接断开
		mConnected = false;
		// Clears the device identity before broadcasting, so a later getDeviceAddress() returns
		// null.
		mDeviceAddress = null;
		mDeviceName = null;
		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_DISCONNECTED);
		broadcast.setPackage(getPackageName());
		sendBroadcast(broadcast);
		L.e(TAG,"onDeviceDisconnected");
		// Every disconnect or error ends the service; a new connection needs a new start with an
		// address.
		stopSelf();
	}

	@Override
	public void onServicesDiscovered() {
		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_DISCOVER_SERVICES);
		broadcast.setPackage(getPackageName());
		sendBroadcast(broadcast);
	}
	/**
	 * 发生错误时广播错误信息，然后按连接断开处理。
    */
	@Override
	public void onError(final String message, final int errorCode) {
		final Intent broadcast = new Intent(BROADCAST_ERROR);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_ERROR_CODE, errorCode);
		broadcast.setPackage(getPackageName());

		sendBroadcast(broadcast);
		L.d(TAG, "onError->onDeviceDisconnected" + message);

		// Every error is treated as a lost connection, so receivers get BROADCAST_ERROR first,
		// then the DISCONNECTED state.
		onDeviceDisconnected();
	}

	@Override
	public void onIndicationSuccess() {
		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_INDICATION_SUCCESS);
		broadcast.setPackage(getPackageName());
		sendBroadcast(broadcast);
	}

	@Override
	public void onReadRssi(int rssi) {
		final Intent broadcast = new Intent(BROADCAST_READ_RSSI);
		broadcast.putExtra(EXTRA_RSSI, rssi);
		broadcast.setPackage(getPackageName());
		sendBroadcast(broadcast);
	}

	@Override
	public void onWriteSuccess(byte[] value) {
		final Intent broadcast = new Intent(BROADCAST_WRITE_SUCCESS);
		broadcast.putExtra(EXTRA_WRITE_VALUE, value);
		broadcast.setPackage(getPackageName());
		sendBroadcast(broadcast);
	}
}
