/*
 * Listener for a Bluetooth link's state and data events, including coded errors, signal strength
 * readings and confirmed writes.
 */
package cn.net.zalvotia.pabulumlibrary.bleprofile;

public interface BleManagerCallbacks {
	void onDeviceConnected();
	void onDeviceDisconnected();
	void onServicesDiscovered();
	void onError(String message, int errorCode);

	void onIndicationSuccess();

	void onReadRssi(int rssi);

	void onWriteSuccess(byte[] value);
}
