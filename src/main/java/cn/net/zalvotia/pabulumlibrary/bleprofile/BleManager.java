/*
 * Contract for a Bluetooth device connection that reports its events to the callbacks given
 * through setGattCallbacks.
 */
package cn.net.zalvotia.pabulumlibrary.bleprofile;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public interface BleManager<E extends BleManagerCallbacks> {
	void setGattCallbacks(E callbacks);
	void connect(Context context, BluetoothDevice device);
	void disconnect();
	/**
	 * 关闭BluetoothGatt
	 */
	void closeBluetoothGatt();
}
