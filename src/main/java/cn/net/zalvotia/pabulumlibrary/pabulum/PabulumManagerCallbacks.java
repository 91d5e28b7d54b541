/*
 * The scale-result methods here are called from PabulumManager.handleData, in addition to the
 * connection callbacks inherited from BleManagerCallbacks. getSynTime carries the command byte
 * that tells its four timing results apart.
 */
package cn.net.zalvotia.pabulumlibrary.pabulum;

import cn.net.zalvotia.pabulumlibrary.bleprofile.BleManagerCallbacks;
import cn.net.zalvotia.pabulumlibrary.entity.FoodData;

/**
 * The scale's answers, as PabulumManager decodes them; PabulumService turns each into a broadcast.
 */
public interface PabulumManagerCallbacks extends BleManagerCallbacks {

    void getFoodWeight(FoodData foodData);

    void getDeviceUnit(byte unit);

    void getUnits(int[] intUnits);

    void getBleVersion(String version);

    void getBleDID(int did);

    void getTimeStatus(int time);

    void getCountdownStart(int time);

    void getSynTime(byte cmdType, int time);

    void getStopAlarm();

    void getErrCode(int[] errCode);

    void getPenetrateData(byte[] value);
}
