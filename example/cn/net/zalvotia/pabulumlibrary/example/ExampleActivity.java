/*
 * Turns each callback of BleProfileServiceReadyActivity into one text line, "name" followed by its
 * arguments. Each line is appended to events and written to standard output. Any device the scan
 * reports is connected to at once. The binder from onServiceBinded is kept so that callers can
 * send commands to the scale. Tests compare these exact strings, so the formats here are part of
 * what they check.
 */
package cn.net.zalvotia.pabulumlibrary.example;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.net.zalvotia.pabulumlibrary.bleprofile.BleProfileService;
import cn.net.zalvotia.pabulumlibrary.bleprofile.BleProfileServiceReadyActivity;
import cn.net.zalvotia.pabulumlibrary.entity.FoodData;
import cn.net.zalvotia.pabulumlibrary.pabulum.PabulumService;
import cn.net.zalvotia.pabulumlibrary.utils.ParseData;

/**
 * The library's example: an app's activity that scans, connects to the first scale it finds and
 * prints each callback it gets (and keeps the lines in {@link #events}).
 */
public class ExampleActivity extends BleProfileServiceReadyActivity {
    /**
     * Lines in the order the callbacks arrived. Tests clear this list before an action and then
     * match whole strings, so a changed format breaks their assertions.
     */
    public final List<String> events = new ArrayList<>();
    public PabulumService.PabulumBinder binder;

    private void print(String line) {
        events.add(line);
        System.out.println(line);
    }

    /** What the app's scan button does. */
    public void scan() {
        startScan();
    }

    @Override
    protected void onStartScan() {
        print("onStartScan");
    }

    @Override
    protected void onLeScanCallback(BluetoothDevice device, int rssi) {
        print("onLeScanCallback " + device.getAddress() + " " + rssi);
        // No filtering happens here: every device reported is connected to. The test feeds a
        // single scan result, so that one device is used.
        connectDevice(device);
    }

    @Override
    protected void onServiceBinded(BleProfileService.LocalBinder binder) {
        // The cast holds only while the bound service is PabulumService; any other service's
        // binder throws ClassCastException here.
        this.binder = (PabulumService.PabulumBinder) binder;
        print("onServiceBinded");
    }

    @Override
    protected void onStateChanged(int state) {
        print("onStateChanged " + state);
        // Printing before calling super puts this line ahead of any events that the base class's
        // handling produces.
        super.onStateChanged(state);
    }

    @Override
    protected void onReadRssi(int rssi) {
        print("onReadRssi " + rssi);
    }

    @Override
    protected void onError(String message, int errorCode) {
        print("onError " + message + " " + errorCode);
    }

    @Override
    protected void getFoodData(FoodData data) {
        // data is the reading in the current unit; weight is in grams, for example "getFoodData
        // -123.40 unit 0 -123.4 g".
        print("getFoodData " + data.getData() + " unit " + data.getUnit() + " " + data.getWeight() + " g");
    }

    @Override
    protected void getUnit(byte unit) {
        print("getUnit " + unit);
    }

    @Override
    protected void getUnits(int[] units) {
        print("getUnits " + Arrays.toString(units));
    }

    @Override
    protected void getBleVersion(String bleVersion) {
        print("getBleVersion " + bleVersion);
    }

    @Override
    protected void getBleDID(int bleDid) {
        print("getBleDID " + bleDid);
    }

    @Override
    protected void getTimeStatus(int status) {
        print("getTimeStatus " + status);
    }

    @Override
    protected void getCountdownStart(int time) {
        print("getCountdownStart " + time);
    }

    @Override
    protected void getSynTime(byte cmdType, int time) {
        print("getSynTime " + cmdType + " " + time);
    }

    @Override
    protected void getErrCodes(int[] errCodes) {
        print("getErrCodes " + Arrays.toString(errCodes));
    }

    @Override
    protected void getStopAlarm() {
        print("getStopAlarm");
    }

    @Override
    protected void getPenetrateData(byte[] data) {
        // Bytes are shown as space-separated hex, for example {1, 2, 3} gives "01 02 03".
        print("getPenetrateData " + ParseData.arr2Str(data));
    }

    @Override
    protected void onWriteSuccess(byte[] value) {
        print("onWriteSuccess " + ParseData.arr2Str(value));
    }
}
