/*
 * Android service that relays client commands to a BLE kitchen-scale manager and turns the
 * manager's replies into app-local broadcasts. A client binds, casts the returned binder to
 * PabulumBinder and calls its methods, each of which forwards straight to mManager. The manager
 * reports device data back through the PabulumManagerCallbacks methods implemented at the bottom,
 * each of which wraps its arguments in an Intent named by one of the action constants. mManager is
 * assigned only in initializeManager, so binder commands depend on that having run first. mBinded
 * is the one piece of state tracking the binding lifecycle.
 */
package cn.net.zalvotia.pabulumlibrary.pabulum;

import android.content.Intent;
import android.os.IBinder;

import cn.net.zalvotia.pabulumlibrary.bleprofile.BleManager;
import cn.net.zalvotia.pabulumlibrary.bleprofile.BleProfileService;
import cn.net.zalvotia.pabulumlibrary.entity.FoodData;
import cn.net.zalvotia.pabulumlibrary.utils.L;
import cn.net.zalvotia.pabulumlibrary.utils.PabulumBleConfig;
import cn.net.zalvotia.pabulumlibrary.utils.PabulumBleConfig.CmdType;

public class PabulumService extends BleProfileService implements PabulumManagerCallbacks {
    private static String TAG = PabulumService.class.getName();
    private PabulumManager mManager;
    /**
     * Created once per service instance; getBinder hands out this same object to every client that
     * binds.
     */
    private final LocalBinder mBinder = new PabulumBinder();
    /**
     * Set true in onBind and onRebind and false in onUnbind, so it reflects whether any client is
     * currently bound.
     */
    public boolean mBinded;//是否已绑定该服务

    @Override
    protected LocalBinder getBinder() {
        return mBinder;
    }

    @Override
    protected BleManager<PabulumManagerCallbacks> initializeManager() {
        // Obtained through a static factory rather than constructed here; every PabulumBinder
        // command dereferences this field, so calling one before initializeManager runs would
        // throw a NullPointerException.
        mManager = PabulumManager.getPabulumManager();
        return mManager;
    }

    /***
     * 定义向外广播的Action
     ***/
    public static final String FOOD_WEIGHT = "zalvotia.net.cn.FOOD_DATA";
    /**
     * Each action is paired with one callback below and is the intent action a receiver must
     * register for.
     */
    public static final String DEVICE_UNIT = "zalvotia.net.cn.DEVICE_UNIT";
    public static final String DEVICE_UNITS = "zalvotia.net.cn.DEVICE_UNITS";
    public static final String BLE_VERSION = "zalvotia.net.cn.BLE_VERSION";
    public static final String BLE_DID = "zalvotia.net.cn.BLE_DID";
    public static final String TIMING = "zalvotia.net.cn.TIMING";
    public static final String SYN_TIME = "zalvotia.net.cn.SYN_TIME";
    public static final String TIMING_COUNTDOWN = "zalvotia.net.cn.TIMING_COUNTDOWN";
    public static final String SYN_TIME_CMD_TYPE = "zalvotia.net.cn.SYN_TIME_CMD_TYPE";
    public static final String DEVICE_ERRS = "zalvotia.net.cn.DEVICE_ERRS";
    public static final String STOP_ALARM = "zalvotia.net.cn.STOP_ALARM";
    public static final String PENETRATE_DATA = "zalvotia.net.cn.PENETRATE_DATA";
    /***
     * 定义向外广播数据key
     ***/
    public static final String EXTRA_FOOD_DATA = "zalvotia.net.cn.EXTRA_FOOD_DATA";
    /**
     * Extra keys for the callbacks that use a dedicated key; the DID, timing, countdown, sync-time
     * and passthrough broadcasts instead reuse their action string as the extra key.
     */
    public static final String EXTRA_DEVICE_UNIT = "zalvotia.net.cn.EXTRA_DEVICE_UNIT";
    public static final String EXTRA_DEVICE_UNITS = "zalvotia.net.cn.EXTRA_DEVICE_UNITS";
    public static final String EXTRA_BLE_VERSION = "zalvotia.net.cn.EXTRA_BLE_VERSION";
    public static final String EXTRA_DEVICE_ERRS = "zalvotia.net.cn.EXTRA_DEVICE_ERRS";

    @Override
    public void onCreate() {
        super.onCreate();
        L.i("Dana", "PabulumService.onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Flag is set before delegating, so it is already true while the base class builds its
        // reply.
        mBinded = true;
        return super.onBind(intent);
    }


    @Override
    public void onRebind(Intent intent) {
        // Android calls this only when onUnbind earlier returned true; it just restores the flag.
        mBinded = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The base class result is returned unchanged and decides whether a later bind arrives
        // through onRebind or onBind again.
        mBinded = false;
        return super.onUnbind(intent);
    }

    public class PabulumBinder extends LocalBinder {
        public PabulumService getService() {
            return PabulumService.this;
        }

        /**
         * 设置单位
         */
        public void setUnit(byte unit) {
            L.i(TAG, "设置单位:" + unit);
            // The unit byte is sent as the single payload byte of the SET_UNIT command.
            mManager.sendCMD(PabulumBleConfig.SET_UNIT, unit);
        }

        /***获取净重数据***/
        public void netWeight() {
            // The query takes no argument, so a zero byte fills the payload slot that sendCMD
            // requires.
            mManager.sendCMD(PabulumBleConfig.NET_WEIGHT, (byte) 0x00);
        }

        /***启动计时***/
        public void startTime() {
            // Start and reset use the sendCMDTime overload without a value, while countdown and
            // the two pause commands pass a seconds value alongside the command code.
            mManager.sendCMDTime(PabulumBleConfig.TIMING_START);
        }

        /***启动倒计时***/
        public void startTimeLess(int time) {
            // time is passed through unchanged as the countdown length for the TIMING_LESS
            // command.
            mManager.sendCMDTime(PabulumBleConfig.TIMING_LESS, time);
        }

        /***暂停启动计时***/
        public void pauseTime(int sec) {
            mManager.sendCMDTime(PabulumBleConfig.TIMING_PAUSE, sec);
        }

        /***暂停启动倒计时***/
        public void pauseTimeLess(int sec) {
            mManager.sendCMDTime(PabulumBleConfig.TIMING_PAUSE_LESS, sec);
        }

        /***重置计时***/
        public void resetTime() {
            mManager.sendCMDTime(PabulumBleConfig.TIMING_RESET);
        }

        /***关闭闹钟***/
        public void stopAlarm() {
            mManager.sendCMDStopAlarm();
        }

        /***设置体重***/
        public void setWeight(int weight) {
            // Weight, power-off, DID, version and unit queries are delegated as dedicated manager
            // calls; any reply comes back through the matching callback below rather than as a
            // return value.
            mManager.setWeight(weight);
        }

        /***关机***/
        public void powerOff() {
            mManager.powerOff();
        }

        /***获取did***/
        public void getDid() {
            mManager.getDid();
        }

        /***获取版本号***/
        public void getVersion() {
            mManager.getVersion();
        }

        /***获取单位***/
        public void getUnits() {
            mManager.getUnits();
        }

        /***设置卡路里**/
        public void setCal(long cal){
            // Each nutrient setter differs only in the CmdType code passed with the value, which
            // selects which field the device sets.
            mManager.setData(cal, CmdType.SET_CAL);
        }

        /***设置全千卡值**/
        public void setAllCal(long cal){
            // The SET_ALL_ variants follow the same pattern with their own CmdType codes; the long
            // value is forwarded as given.
            mManager.setData(cal, CmdType.SET_ALL_CAL);
        }

        /***设置脂肪值**/
        public void setFat(long fat){
            mManager.setData(fat, CmdType.SET_FAT);
        }

        /***设置蛋白质**/
        public void setPro(long pro){
            mManager.setData(pro, CmdType.SET_PRO);
        }

        /***设置碳水**/
        public void setCar(long car){
            mManager.setData(car, CmdType.SET_CAR);
        }

        /***设置纤维素**/
        public void setFib(long fib){
            mManager.setData(fib, CmdType.SET_FIB);
        }

        /***设置胆固醇**/
        public void setCho(long cho){
            mManager.setData(cho, CmdType.SET_CHO);
        }

        /***设置钠**/
        public void setSod(long sod){
            mManager.setData(sod, CmdType.SET_SOD);
        }

        /***设置糖分**/
        public void setSug(long sug){
            mManager.setData(sug, CmdType.SET_SUG);
        }

        /***设置全脂肪**/
        public void setAllFat(long allFat){
            mManager.setData(allFat, CmdType.SET_ALL_FAT);
        }

        /***设置全蛋白质**/
        public void setAllPro(long allPro){
            mManager.setData(allPro, CmdType.SET_ALL_PRO);
        }

        /***设置全碳水**/
        public void setAllCar(long allCar){
            mManager.setData(allCar, CmdType.SET_ALL_CAR);
        }

        /***设置全纤维素**/
        public void setAllFib(long allFib){
            mManager.setData(allFib, CmdType.SET_ALL_FIB);
        }

        /***设置全胆固醇**/
        public void setAllCho(long allCho){
            mManager.setData(allCho, CmdType.SET_ALL_CHO);
        }

        /***设置全钠**/
        public void setAllSod(long allSod){
            mManager.setData(allSod, CmdType.SET_ALL_SOD);
        }

        /***设置全糖分**/
        public void setAllSug(long allSug){
            mManager.setData(allSug, CmdType.SET_ALL_SUG);
        }

        /***设置穿透数据**/
        public void writeValue(byte[] value){
            // Validation happens before anything is sent: a null array throws NullPointerException
            // and anything over 20 bytes throws UnsupportedOperationException, so a 21-byte array
            // is rejected while a 20-byte one reaches the manager.
            if (value == null)
                throw new NullPointerException("value is null");
            else if (value.length > 20)
                throw new UnsupportedOperationException("value's length > 20");
            else {
                // The bytes go to the device without any command framing added here; replies
                // arrive through getPenetrateData.
                mManager.writeValue(value);//穿透命令
            }
        }
    }


    /***回调接口需要实现的方法***/
    @Override
    public void getFoodWeight(FoodData foodData) {
        // Every callback follows this shape: build an Intent with its action, attach the data,
        // restrict it to this app's package and send it.
        final Intent broadcast = new Intent(FOOD_WEIGHT);
        broadcast.putExtra(EXTRA_FOOD_DATA, foodData);
        // setPackage limits delivery to receivers inside this application, so other apps never see
        // the scale data.
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }


    @Override
    public void getDeviceUnit(byte unit) {
        final Intent broadcast = new Intent(DEVICE_UNIT);
        broadcast.putExtra(EXTRA_DEVICE_UNIT, unit);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    @Override
    public void getUnits(int[] intUnits) {
        final Intent broadcast = new Intent(DEVICE_UNITS);
        // The int array is attached as is; a receiver reads it with getIntArrayExtra under
        // EXTRA_DEVICE_UNITS.
        broadcast.putExtra(EXTRA_DEVICE_UNITS, intUnits);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    @Override
    public void getBleVersion(String version) {
        final Intent broadcast = new Intent(BLE_VERSION);
        broadcast.putExtra(EXTRA_BLE_VERSION, version);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    @Override
    public void getBleDID(int did) {
        final Intent broadcast = new Intent(BLE_DID);
        // The extra key here is the action string BLE_DID itself, so receivers must read the int
        // with BLE_DID, not an EXTRA_ constant.
        broadcast.putExtra(BLE_DID, did);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    @Override
    public void getTimeStatus(int time) {
        final Intent broadcast = new Intent(TIMING);
        // Elapsed time is keyed by the TIMING action string, matching how the countdown broadcast
        // below keys its value.
        broadcast.putExtra(TIMING, time);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    @Override
    public void getCountdownStart(int time) {
        final Intent broadcast = new Intent(TIMING_COUNTDOWN);
        broadcast.putExtra(TIMING_COUNTDOWN, time);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    @Override
    public void getSynTime(byte cmdType, int time) {
        final Intent broadcast = new Intent(SYN_TIME);
        // Two extras travel together: the command type byte under SYN_TIME_CMD_TYPE and the time
        // value under SYN_TIME, letting one action carry several timer states.
        broadcast.putExtra(SYN_TIME_CMD_TYPE, cmdType);
        broadcast.putExtra(SYN_TIME, time);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    @Override
    public void getStopAlarm() {
        // Carries no extras; the action alone signals that the alarm was stopped.
        final Intent broadcast = new Intent(STOP_ALARM);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    @Override
    public void getErrCode(int[] errCode) {
        final Intent broadcast = new Intent(DEVICE_ERRS);
        // Error codes are sent as an int array so several device errors can arrive in one
        // broadcast.
        broadcast.putExtra(EXTRA_DEVICE_ERRS, errCode);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    @Override
    public void getPenetrateData(byte[] value) {
        final Intent broadcast = new Intent(PENETRATE_DATA);
        // Raw passthrough bytes from the device are keyed by the PENETRATE_DATA action string and
        // passed along without parsing.
        broadcast.putExtra(PENETRATE_DATA, value);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }
}
