/*
 * Builds and parses the fixed 8-byte frames exchanged with a Bluetooth food scale. Every outgoing
 * frame puts FLAG and deviceType in bytes 0 and 1, a payload in bytes 2 to 5 and a command byte in
 * byte 6, and ends with a check byte. handleBLEData checks an incoming frame and dispatches on
 * bytes 2, 3 and 6, returning a SparseArray keyed by ResultType. The single instance holds
 * unitType, deviceType and encryptBytes, which builders and parsers share. unitType set by a unit
 * command or a type-05 status byte changes how later type-04 readings are converted. initAuthBytes
 * must run before the handshake reply arrives, because the reply is matched against the value it
 * stores.
 */
package cn.net.zalvotia.pabulumlibrary.utils;

import zalvotia.net.cn.aicareutils.ZalvotiaUtils;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import cn.net.zalvotia.pabulumlibrary.entity.FoodData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Function: 参数配置
 */

public class PabulumBleConfig {
    private static String TAG = PabulumBleConfig.class.getName();

    /**
     * 握手参数
     */
    public final static byte[] CHECK_BM = new byte[]{(byte) 0xAD, 0X01};

    /**
     * Expected handshake reply set by initAuthBytes; it stays null until then and is cleared after
     * one reply starting with CHECK_BM is compared against it.
     */
    private byte[] encryptBytes;//加密后的握手数据

    /**
     * First byte of every frame built here; an incoming frame needs it for getByteSum to return a
     * real sum.
     */
    public final static byte FLAG = (byte) 0XAC;
    /**
     * Written into byte 1 of every outgoing frame; if it is neither TYPE_04 nor TYPE_05,
     * getByteSum fails the header check and every built frame gets 0xFF as its check byte.
     */
    private byte deviceType = 0X04;
    /**
     * Unit used to convert and label readings, starting at UNIT_G; initByteArray, a SET_UNIT reply
     * and getDataFromType05 can each overwrite it.
     */
    private byte unitType = 0X00;//需要设置的单位类型

    /**
     * Command byte 6 for configuration frames; incoming frames with this byte go to the unit, DID,
     * error or timer branches instead of the weight parsers.
     */
    private static final byte SETTING = (byte) 0XCC;//配置属性
    public static final byte GET_VERSION = (byte) 0XF7;//固件版本
    public static final byte GET_UNITS = (byte) 0XF1;//单位



    /**
     * Both STA_DATA and CHANGE_DATA in byte 6 mark a weight reading; handleBLEData parses them the
     * same way.
     */
    private static final byte STA_DATA = (byte) 0XCA;
    private static final byte CHANGE_DATA = (byte) 0XCE;
    private static final byte DATA_FLAG = (byte) 0XFE;
    private static final byte DATA_DID = (byte) 0X1E;
    private static final byte DATA_ERR = (byte) 0X26;//异常错误
    public final static byte DATA_DID_0 = (byte) 0X00;
    public final static byte TYPE_04 = (byte) 0X04;
    public final static byte TYPE_05 = (byte) 0X05;
    /**
     * Byte 2 of unit, DID, error and power-off frames; in a SET_UNIT reply, a byte 4 with this
     * value is skipped instead of being taken as a unit.
     */
    private static final byte CHANGE_UNIT_SUCCESS = (byte) 0XFE;
    /**
     * Byte 2 shared by all stopwatch and alarm frames, in both directions.
     */
    private static final byte DATA_COFFEE = (byte) 0XF2;

    private static final byte POWER_OFF = (byte) 0XB0;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PabulumBleConfig instance;

    /**
     * The unit codes below match the bit positions that getUnits reports and the unit nibble that
     * getDataFromType05 reads.
     */
    public static final byte UNIT_G = (byte) 0X00;//克
    public static final byte UNIT_ML = (byte) 0X01;//毫升(体积)
    public static final byte UNIT_LB = (byte) 0X02;//磅
    public static final byte UNIT_OZ = (byte) 0X03;//盎司
    public static final byte UNIT_KG = (byte) 0X04;//千克
    public static final byte UNIT_FG = (byte) 0X05;//斤
    public static final byte UNIT_ML_MILK = (byte) 0X06;//牛奶毫升
    public static final byte UNIT_ML_WATER = (byte) 0X07;//水毫升
    public static final byte UNIT_FL_OZ_MILK = (byte) 0X08;//流体盎司(牛奶)
    public static final byte UNIT_FL_OZ_WATER = (byte) 0X09;//流体盎司(水)
    public static final byte SET_UNIT = (byte) 0X06;


    private PabulumBleConfig() {
    }

    /**
     * Only creation is synchronized, so every caller shares one deviceType, unitType and
     * encryptBytes.
     */
    public static synchronized PabulumBleConfig getInstance() {
        if (instance == null) {
            instance = new PabulumBleConfig();
        }
        return instance;
    }

    public void setDeviceType(byte deviceType) {
        this.deviceType = deviceType;
    }

    public byte getDeviceType() {
        return deviceType;
    }

    /**
     * 设置单位类型
     *
     * @param unitType
     */
    public void setUnitType(byte unitType) {
        this.unitType = unitType;
    }

    /**
     * 初始化单位设置,读取版本命令
     *
     * @param type     0x06:设置单位,0xF7:获取版本
     * @param unitType 要设置的单位类型
     * @return
     */
    public byte[] initByteArray(byte type, byte unitType) {
        // Bytes 3 to 5 stay zero unless the matched case fills them; a type with no case still
        // yields a framed SETTING command with an empty payload.
        byte[] b = new byte[8];
        b[0] = FLAG;
        b[1] = deviceType;
        switch (type) {
            case GET_VERSION:
                b[2] = GET_VERSION;//固件版本
                break;
            case SET_UNIT:
                b[2] = CHANGE_UNIT_SUCCESS;//单位类型配置
                b[3] = SET_UNIT;//设置类型==》设置单位
                b[4] = unitType;
                // The unit is stored before any reply, so type-04 readings that arrive next are
                // already converted to it.
                setUnitType(unitType);//保存设置的单位类型
                break;
            // Sends FE 14 01 in bytes 2 to 4; NET_WEIGHT is declared with the stopwatch constants
            // below.
            case NET_WEIGHT:
                b[2] = CHANGE_UNIT_SUCCESS;
                b[3] = NET_WEIGHT;
                b[4] = 0x01;
                break;
            default:
                break;
        }
        b[6] = SETTING;
        // Example with deviceType 0x04 and GET_VERSION: bytes 2 to 6 sum to 0xF7 + 0xCC = 0x1C3,
        // so the check byte is 0xC3.
        b[7] = getByteSum(b, SUM_START, SUM_END);
        L.i(PabulumBleConfig.class, ParseData.arr2Str(b));
        return b;
    }

    /****************************************************秒表相关指令******************************/
    public static final byte NET_WEIGHT = (byte) 0X14;
    /**
     * Each constant below is sent in byte 3 and also picks the matching branch when a DATA_COFFEE
     * reply comes back.
     */
    public static final byte TIMING = (byte) 0X20;//同步秒表   上限
    public static final byte TIMING_LESS = (byte) 0X23;//同步秒表  下限

    public static final byte SYN_TIME = (byte) 0X21;//同步时钟  上限
    public static final byte SYN_TIME_LESS = (byte) 0X22;//同步时钟  下限

    public static final byte TIMING_PAUSE = (byte) 0X24;//秒表暂停  上限
    public static final byte TIMING_PAUSE_LESS = (byte) 0X25;//秒表暂停  下限

    /**
     * Has the same value as DATA_ERR; byte 2 tells the two apart, DATA_COFFEE for the alarm and
     * CHANGE_UNIT_SUCCESS for errors.
     */
    public static final byte STOP_ALARM = (byte) 0X26;

    public static final byte TIMING_START = (byte) 0X01;//秒表启动
    public static final byte TIMING_RESET = (byte) 0X03;//秒表复位

    public static final byte TIME_SEND = (byte) 0X00;//设置
    public static final byte TIME_RECEIVE = (byte) 0X01;//接收

    /**
     * 同步秒表时间
     *
     * @param type
     * @return
     */
    public byte[] initByteArrayTime(byte type) {
        // Frame layout is AC, deviceType, F2, 20, action, 00, CC, check byte.
        byte[] b = new byte[8];
        b[0] = FLAG;
        b[1] = deviceType;
        // Replies to timer commands come back through the DATA_COFFEE branch.
        b[2] = DATA_COFFEE;
        b[3] = TIMING;
        switch (type) {
            case TIMING_START://启动
                b[4] = TIMING_START;
                break;
            case TIMING_RESET://复位
                b[4] = TIMING_RESET;
                break;
            // For any other type, byte 4 stays zero.
            default:
                break;
        }
        b[5] = 0x00;
        b[6] = SETTING;
        b[7] = getByteSum(b, SUM_START, SUM_END);
        L.i(PabulumBleConfig.class, ParseData.arr2Str(b));
        return b;
    }


    /**
     * 同步秒表数值
     *
     * @param type
     * @param typeTime
     * @return
     */
    public byte[] initByteArrayTimeLess(byte type, byte [] typeTime) {
        byte[] b = new byte[8];
        // A shorter array gives back eight zero bytes with no header or check byte. A null array
        // throws.
        if (typeTime.length < 2) {
            return b;
        }
        b[0] = FLAG;
        b[1] = deviceType;
        b[2] = DATA_COFFEE;
        // The caller picks the stopwatch or clock sub-command; bytes 4 and 5 carry minutes and
        // seconds.
        b[3] = type;
        b[4] = typeTime[0];//分钟
        b[5] = typeTime[1];//秒
        b[6] = SETTING;
        b[7] = getByteSum(b, SUM_START, SUM_END);
        L.i(PabulumBleConfig.class, ParseData.arr2Str(b));
        return b;
    }

    /**
     * 停止音效报警
     *
     * @return
     */
    public byte[] initByteArrayStopAlarm() {
        // Bytes 4 and 5 stay zero; only the sub-command in byte 3 marks this as the alarm stop.
        byte[] b = new byte[8];
        b[0] = FLAG;
        b[1] = deviceType;
        b[2] = DATA_COFFEE;
        b[3] = STOP_ALARM;
        b[6] = SETTING;
        b[7] = getByteSum(b, SUM_START, SUM_END);
        L.i(PabulumBleConfig.class, ParseData.arr2Str(b));
        return b;
    }


    /**
     * ******************************************************秒表结束************************************
     */
    /**
     * 关机
     *
     * @return
     */
    public byte[] initPowerOffCMD() {
        // Example with deviceType 0x04: 0xFE + 0xB0 = 0x1AE, so the check byte is 0xAE. This frame
        // is not logged.
        byte[] b = new byte[8];
        b[0] = FLAG;
        b[1] = deviceType;
        b[2] = CHANGE_UNIT_SUCCESS;
        b[6] = POWER_OFF;
        b[7] = getByteSum(b, SUM_START, SUM_END);
        return b;
    }

    public byte[] initSetCMD(long data, int type) {
        // Generic setter: data fills bytes 2 to 5 and type goes into byte 6, for example a CmdType
        // value.
        byte[] b = new byte[8];
        b[0] = FLAG;
        b[1] = deviceType;
        // Bytes are copied in the order ParseData.int2Bytes returns them; initSetWeighCMD swaps
        // its two bytes and this method does not.
        byte[] bytes = ParseData.int2Bytes(data, 4);
        for (int i = 0; i < bytes.length; i++) {
            b[i + 2] = bytes[i];
        }
        // Only the low eight bits of type survive the cast.
        b[6] = (byte) type;
        b[7] = getByteSum(b, SUM_START, SUM_END);
        return b;
    }

    /**
     * 获取DID
     *
     * @return
     */
    public byte[] initGetDID() {
        // Asks for the device ID. The reply, with CHANGE_UNIT_SUCCESS and DATA_DID, is decoded in
        // handleBLEData.
        byte[] b = new byte[8];
        b[0] = FLAG;
        b[1] = deviceType;
        b[2] = CHANGE_UNIT_SUCCESS;
        b[3] = DATA_DID;
        b[4] = 0;
        b[5] = 0;
        b[6] = SETTING;
        b[7] = getByteSum(b, SUM_START, SUM_END);
        return b;
    }

    /**
     * 查看固件版本
     *
     * @return
     */
    public byte[] initGetVersion() {
        // Byte 3 is zero here, while initGetUnits sends 0x01 there; both frames are otherwise
        // built the same way.
        byte[] b = new byte[8];
        b[0] = FLAG;
        b[1] = deviceType;
        b[2] = GET_VERSION;
        b[3] = 0;
        b[4] = 0;
        b[5] = 0;
        b[6] = SETTING;
        b[7] = getByteSum(b, SUM_START, SUM_END);
        L.i(PabulumBleConfig.class, ParseData.arr2Str(b));
        return b;
    }

    /**
     * 查看支持的单位
     *
     * @return
     */
    public byte[] initGetUnits() {
        // The reply's byte 2 is GET_UNITS, and handleBLEData passes it to getUnits.
        byte[] b = new byte[8];
        b[0] = FLAG;
        b[1] = deviceType;
        b[2] = GET_UNITS;
        b[3] = 0x01;
        b[4] = 0;
        b[5] = 0;
        b[6] = SETTING;
        b[7] = getByteSum(b, SUM_START, SUM_END);
        L.i(PabulumBleConfig.class, ParseData.arr2Str(b));
        return b;
    }

    /**
     * 下发称重指令 范围：-65535 < weight < 65535
     *
     * @param weight
     * @return
     */
    public byte[] initSetWeighCMD(int weight) {
        // The magnitude may be anything up to and including 65535, because only the absolute value
        // is checked and only values above 65535 throw.
        if (Math.abs(weight) > 65535) {
            throw new UnsupportedOperationException("-65535 < weight < 65535");
        }
        byte[] b = new byte[8];
        b[0] = FLAG;
        b[1] = deviceType;
        //称重参数
        byte[] weiBytes = ParseData.int2Bytes(Math.abs(weight), 2);
        // The two magnitude bytes are written in reverse order from what int2Bytes returns.
        b[2] = weiBytes[1];
        b[3] = weiBytes[0];
        //负数标志
        if (weight < 0) {
            // The sign goes into byte 5 as a separate flag; the decoders read a negative value
            // from the last bit of byte 5's bit string.
            b[5] = ParseData.bitToByte("00000001");
        }
        b[6] = STA_DATA;
        b[7] = getByteSum(b, SUM_START, SUM_END);
        return b;
    }

    public byte getByteSum(byte[] b, int start, int end) {
        // Returns -1 (0xFF) when the frame header is not FLAG followed by TYPE_04 or TYPE_05, so
        // checkData cannot tell this from a real sum of 0xFF without its extra header test.
        if (!hasFrameHeader(b)) {
            return -1;
        }
        int i;
        int j = 0;
        for (i = start; i < end; i++) {
            j += b[i];
        }
        // Signed bytes are added, but keeping the low eight bits gives the same result as an
        // unsigned sum modulo 256.
        j = j & 0xff;
        return (byte) j;
    }

    /**
     * Whether b starts with FLAG and type 04 or 05.
     */
    private boolean hasFrameHeader(byte[] b) {
        // getByteSum and the 0xFF case in checkData both depend on this test.
        return b[0] == FLAG && (b[1] == TYPE_04 || b[1] == TYPE_05);
    }

    /**
     * 校验数据
     *
     * @param b
     * @return
     */
    private boolean checkData(byte[] b) {
        // Anything other than exactly 8 bytes fails, and handleBLEData then treats it as a
        // handshake or pass-through frame.
        if (b.length != 8) {
            return false;
        }

        // A frame passes when its check byte equals the sum. A sum of 0xFF reads as -1, the same
        // value that getByteSum gives for a bad header, so that case passes only with a good
        // header: a handshake reply or pass-through frame ending in 0xFF is not taken for data.
        byte result = getByteSum(b, SUM_START, SUM_END);
        if (result != -1 && result == b[7]) {
            return true;
        } else if (result == -1 && b[7] == -1 && hasFrameHeader(b)) {
            return true;
        }

        return false;
    }

    public SparseArray<Object> handleBLEData(byte[] b) {
        // The branch order matters: the version and unit-list replies are matched on byte 2 before
        // byte 6 is checked. Weight frames are any other valid frame whose byte 6 is not SETTING.
        // Only SETTING frames reach the configuration and timer branches.
        SparseArray<Object> sparseArray = new SparseArray<>();
        if (checkData(b)) {
            if (b[2] == GET_VERSION) {//查看固件版本
                sparseArray.put(ResultType.BLE_VERSION, getVersion(b));
            } else if (b[2] == GET_UNITS) {//查看单位
                sparseArray.put(ResultType.GET_UNITS, getUnits(b));
            } else if (b[6] != SETTING) {
                switch (b[1]) {
                    case TYPE_04:
                        switch (b[6]) {
                            case STA_DATA:
                                sparseArray.put(ResultType.FOOD_DATA, getDataFromType04(b));
                                break;
                            case CHANGE_DATA:
                                sparseArray.put(ResultType.FOOD_DATA, getDataFromType04(b));
                                break;
                            default:
                                break;
                        }
                        break;
                    case TYPE_05:
                        switch (b[6]) {
                            case STA_DATA:
                                sparseArray.put(ResultType.FOOD_DATA, getDataFromType05(b));
                                break;
                            case CHANGE_DATA:
                                sparseArray.put(ResultType.FOOD_DATA, getDataFromType05(b));
                                break;
                            default:
                                break;
                        }
                        break;
                }
            } else if (b[2] == CHANGE_UNIT_SUCCESS) {
                switch (b[3]) {
                    case SET_UNIT:
                        // A valid unit reply also updates unitType, so later type-04 readings are
                        // converted to the unit the device confirmed.
                        if (b[4] != CHANGE_UNIT_SUCCESS) {
                            setUnitType(b[4]);
                            sparseArray.put(ResultType.UNIT_TYPE, b[4]);
                        }
                        break;
                    case DATA_DID:
                        // Big-endian 16-bit value; for example, bytes 0x01 0x2C give 300.
                        int did = ((b[4] & 0xff) << 8) + (b[5] & 0xff);
                        sparseArray.put(ResultType.BLE_DID, did);
                        break;
                    case DATA_ERR:
                        int errCode = b[4] & 0xff;
                        // Only bits 0 and 1 of byte 4 count. For example, 0x02 gives [0, 1] and
                        // 0x03 gives [1, 1].
                        if ((errCode & 0x01) != 0 || (errCode >> 1 & 0x01) != 0) {
                            int[] errCodes = new int[2];
                            errCodes[0] = errCode & 0x01;
                            errCodes[1] = errCode >> 1 & 0x01;
                            sparseArray.put(ResultType.ERR_DATA, errCodes);
                        } else {
                            // An error frame with neither bit set makes the whole method return
                            // null instead of an empty array, so callers must check for null.
                            return null;
                        }
                        break;
                }
            } else if (b[2] == DATA_COFFEE) {
                switch (b[3]) {
                    case TIMING://同步秒表   上限
                        // Only taken when byte 5 is zero. Byte 4 is reported as a signed value, so
                        // bytes of 0x80 and above come out negative.
                        if (b[5] == 0) {
                            sparseArray.put(ResultType.TIMING, (int) b[4]);
                        }
                        break;
                    case SYN_TIME:
                        if ((b[5] >= 0) && (b[5] <= 60)) {
                            // Minutes and seconds become total seconds; for example, byte 4 = 2
                            // and byte 5 = 30 give 150. Byte 4 is signed here as well.
                            int timeSecond = b[4] * 60 + b[5];
                            sparseArray.put(ResultType.SYN_TIME, timeSecond);
                        }
                        break;
                    case TIMING_LESS:
                        if ((b[5] >= 0) && (b[5] <= 60)) {
                            int timeSecond = b[4] * 60 + b[5];
                            sparseArray.put(ResultType.TIMING_LESS, timeSecond);
                        }
                        break;
                    case SYN_TIME_LESS:
                        if ((b[5] >= 0) && (b[5] <= 60)) {
                            int timeSecond = b[4] * 60 + b[5];
                            sparseArray.put(ResultType.SYN_TIME_LESS, timeSecond);
                        }
                        break;
                    case TIMING_PAUSE:
                        if ((b[5] >= 0) && (b[5] <= 60)) {
                            int timeSecond = b[4] * 60 + b[5];
                            sparseArray.put(ResultType.TIMING_PAUSE, timeSecond);
                        }
                        break;
                    case TIMING_PAUSE_LESS:
                        if ((b[5] >= 0) && (b[5] <= 60)) {
                            int timeSecond = b[4] * 60 + b[5];
                            sparseArray.put(ResultType.TIMING_PAUSE_LESS, timeSecond);
                        }
                        break;
                    // Confirms the alarm stop; the value is always true.
                    case STOP_ALARM:
                        sparseArray.put(ResultType.STOP_ALARM, true);
                        break;
                }
            }
        } else {
            // A frame that fails checkData and starts AD 01 is a handshake reply. An IS_AUTH
            // result appears only while initAuthBytes has left a pending value.
            if (b[0] == CHECK_BM[0] && b[1] == CHECK_BM[1]) {
                if (encryptBytes != null) {
                    boolean isAuth = compareBytes(b, encryptBytes);
                    sparseArray.put(ResultType.IS_AUTH, isAuth);
                    // Clearing here means a repeated reply is only logged and not compared a
                    // second time.
                    encryptBytes = null;
                } else {
                    L.i(TAG, "握手已完成/未开始:" + ParseData.arr2Str(b));
                }
            } else {
                L.i(TAG, "透传指令:" + ParseData.arr2Str(b));
                // Any other frame that fails the check is handed back as raw bytes.
                sparseArray.put(ResultType.PENETRATE_DATA, b);
            }
        }

        // Empty when a valid frame matches no branch.
        return sparseArray;
    }

    /**
     * Public entry to the type-04 parser that skips checkData and the byte-6 dispatch.
     */
    public FoodData getDataFromType04Test(byte[] b) {
        return getDataFromType04(b);
    }

    private FoodData getDataFromType04(byte[] b) {
        FoodData foodData = new FoodData();
        double weight;
        // The value ParseData.getData reads from indices 2 and 3 is divided by 10; for example,
        // 1234 becomes 123.4.
        weight = (double) ParseData.getData(2, 3, b) / 10;
        String str = ParseData.byteToBit(b[5]);
        // Only the last character of byte 5's bit string is used, and it acts as the negative
        // flag.
        int flag = Integer.parseInt(str.substring(str.length() - 1, str.length()));


        // Type-04 frames carry no unit, so the stored unitType decides both the label and the
        // conversion from the scaled reading.
        foodData.setUnit(unitType);
        switch (unitType) {
            case UNIT_G:
            case UNIT_ML:
                foodData.setData(ParseData.keepDecimal(weight, 2));
                break;
            case UNIT_LB:
                foodData.setData(ParseData.g2lb(weight, 2));
                break;
            case UNIT_OZ:
                foodData.setData(ParseData.g2oz(weight, 2));
                break;
            case UNIT_KG:
                foodData.setData(ParseData.g2kg(weight, 2));
                break;
            case UNIT_FG:
                foodData.setData(ParseData.g2fg(weight, 2));
                break;
            case UNIT_ML_MILK:
                foodData.setData(ParseData.g2mlMilk(weight, 2));
                break;
            case UNIT_ML_WATER:
                foodData.setData(ParseData.g2mlWater(weight, 2));
                break;
            case UNIT_FL_OZ_MILK:
                foodData.setData(ParseData.g2flozMilk(weight, 2));
                break;
            case UNIT_FL_OZ_WATER:
                foodData.setData(ParseData.g2flozWater(weight, 2));
                break;
            // For an unknown unitType the display string is left unset, but weight is still
            // stored.
            default:
                break;

        }

        // The display string gets a leading minus and weight is negated; conversion above runs on
        // the positive value.
        if (flag == 1) {
            foodData.setData(getWeight(foodData));
            weight = 0 - weight;
        }

        foodData.setWeight(weight);
        foodData.setDeviceType(TYPE_04);
        return foodData;
    }

    /**
     * Public entry to the type-05 parser that skips checkData and the byte-6 dispatch.
     */
    public FoodData getDataFromType05Test(byte[] b) {
        return getDataFromType05(b);
    }

    private FoodData getDataFromType05(byte[] b) {
        FoodData foodData = new FoodData();
        double weight;
        // Type-05 readings span indices 2 to 4 and are not pre-scaled; the decimal count comes
        // from byte 5.
        weight = (double) ParseData.getData(2, 3, 4, b);
        String str = ParseData.byteToBit(b[5]);
        int flag = Integer.parseInt(str.substring(str.length() - 1, str.length()));
        // The first four characters of byte 5's bit string give the unit. They overwrite the
        // shared unitType before parseWeight reads it, and they also affect later type-04 frames.
        setUnitType(ParseData.bitToByte(str.substring(0, 4)));
        // Characters 4 to 6 give the number of decimals. For example, a raw 12345 with point 2 is
        // parsed as 123.45 with 2 decimals.
        byte point = ParseData.bitToByte(str.substring(4, 7));
        switch (point) {
            case 0X00:
                parseWeight(foodData, weight, 0);
                break;
            case 0X01:
                parseWeight(foodData, weight / 10, 1);
                break;
            case 0X02:
                parseWeight(foodData, weight / 100, 2);
                break;
            case 0X03:
                parseWeight(foodData, weight / 1000, 3);
                break;
            case 0X04:
                parseWeight(foodData, weight / 10000, 4);
                break;
            case 0X05:
                parseWeight(foodData, weight / 100000, 5);
                break;
            case 0X06:
                parseWeight(foodData, weight / 1000000, 6);
                break;
            case 0X07:
                parseWeight(foodData, weight / 10000000, 7);
                break;
        }

        // The negative sign is applied after conversion: weight is negated and the display string
        // gets a minus sign.
        if (flag == 1) {
            double result = 0 - foodData.getWeight();
            foodData.setData(getWeight(foodData));
            foodData.setWeight(result);
        }

        // The unit is set last, from the value that byte 5 just stored.
        foodData.setUnit(unitType);
        foodData.setDeviceType(TYPE_05);
        return foodData;
    }

    /**
     * 解析重量
     *
     * @param foodData
     * @param weight
     */
    private void parseWeight(FoodData foodData, double weight, int count) {
        // The display string stays in the device's unit with count decimals, while weight is
        // converted into the base unit that the g2* converters take.
        switch (unitType) {
            case UNIT_G:
            case UNIT_ML:
                foodData.setData(ParseData.keepDecimal(weight, count));
                foodData.setWeight(weight);
                break;
            case UNIT_LB:
                // In pound mode the reading goes through oz2lb and oz2g, so it is handled as
                // ounces.
                foodData.setData(ParseData.oz2lb(String.valueOf(weight), count));
                foodData.setWeight(Double.parseDouble(ParseData.oz2g(weight, count)));
                break;
            case UNIT_OZ:
                foodData.setData(ParseData.keepDecimal(weight, count));
                foodData.setWeight(Double.parseDouble(ParseData.oz2g(weight, count)));
                break;
            case UNIT_KG:
                foodData.setData(ParseData.keepDecimal(weight, count));
                foodData.setWeight(Double.parseDouble(ParseData.kg2g(weight, count)));
                break;
            case UNIT_FG:
                foodData.setData(ParseData.keepDecimal(weight, count));
                foodData.setWeight(Double.parseDouble(ParseData.fg2g(weight, count)));
                break;
            case UNIT_ML_MILK:
                foodData.setData(ParseData.keepDecimal(weight, count));
                foodData.setWeight(Double.parseDouble(ParseData.ml2gMilk(weight, count)));
                break;
            case UNIT_ML_WATER:
                foodData.setData(ParseData.keepDecimal(weight, count));
                foodData.setWeight(Double.parseDouble(ParseData.ml2gWater(weight, count)));
                break;
            case UNIT_FL_OZ_MILK:
                foodData.setData(ParseData.keepDecimal(weight, count));
                foodData.setWeight(Double.parseDouble(ParseData.floz2gMilk(weight, count)));
                break;
            case UNIT_FL_OZ_WATER:
                foodData.setData(ParseData.keepDecimal(weight, count));
                foodData.setWeight(Double.parseDouble(ParseData.floz2gWater(weight, count)));
                break;
            default:
                break;

        }
    }

    /**
     * 转化为负数
     *
     * @param foodData
     * @return
     */
    @NonNull
    private String getWeight(FoodData foodData) {
        // Adds a leading minus to whatever display string is already set.
        return new StringBuffer().append("-").append(foodData.getData()).toString();
    }

    private String getVersion(byte[] b) {
        // The first hex digit of byte 3 is added to a base year and the remaining digits give the
        // month. Byte 4 is the day, and byte 5 divided by 10 is the version, joined as
        // yearmonthday_version.
        String date = ParseData.binaryToHex(b[3]).replace("0x", "");
        String year = String.valueOf(Integer.parseInt(date.substring(0, 1), 16) + 2015);
        String month = ParseData.addZero(String.valueOf(Integer.parseInt(date.substring(1, date.length()), 16)));
        String day = ParseData.addZero(String.valueOf(ParseData.binaryToDecimal(b[4])));
        // For example, byte 5 = 0x0F gives 1.5.
        String version = ParseData.keepDecimal((float) ParseData.binaryToDecimal(b[5]) / 10, 1);
        return new StringBuffer().append(year).append(month).append(day).append(VERSION_SPLIT).append(version).toString();
    }

    int[] getUnits(byte[] b) {
        List<Integer> list = new ArrayList<>();
        // Bytes 4 and 5 form a 16-bit mask, with byte 4 as the high byte.
        int unit = ((b[4] & 0xff) << 8) + (b[5] & 0xff);
        // Each set bit i adds unit code i, in ascending order. For example, mask 0x000B gives [0,
        // 1, 3], which is UNIT_G, UNIT_ML and UNIT_OZ; a zero mask gives an empty array.
        for (int i = 0; i < 16; i++) {
            if ((unit >> i & 1) == 1) {
                list.add(i);
            }
        }
        int[] units = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            units[i] = list.get(i);
        }

        return units;
    }

    /**
     * 初始化握手数据
     *
     * @return
     */
    public byte[] initAuthBytes() {
        //随机生成的字节数组
        byte[] authBytes = ZalvotiaUtils.initRandomByteArr();
        //跳过前2个字节，其余字节进行加密
        this.encryptBytes = encrypt(Arrays.copyOfRange(authBytes, 2, authBytes.length));

        // The returned bytes are sent unchanged, and only the part from index 2 on is encrypted
        // and kept. A second call before the reply replaces the expected value.
        return authBytes;
    }

    /**
     * 版本命名是否合规
     *
     * @param version
     * @return
     */
    public boolean isVersionOK(String version) {
        return ZalvotiaUtils.isVersionOk(version);
    }

    /**
     * 校验蓝牙地址
     *
     * @param address
     * @return
     */
    public boolean compareAddress(String address) {
        return ZalvotiaUtils.compareAddress(address);
    }

    /**
     * 加密
     *
     * @param bytes
     * @return
     */
    private byte[] encrypt(byte[] bytes) {
        return ZalvotiaUtils.encrypt(bytes, false);
    }

    /**
     * 对比字节
     *
     * @param bb1
     * @param bb2
     * @return
     */
    private boolean compareBytes(byte[] bb1, byte[] bb2) {
        // bb1 is the whole incoming frame including its AD 01 prefix, and bb2 is the stored
        // encrypted tail; the match rule is ZalvotiaUtils'.
        return ZalvotiaUtils.compareBytes(bb1, bb2);
    }

    /**
     * The check byte covers indices 2 to 6: the payload and the command byte, but not the header
     * or the check byte itself.
     */
    private static final int SUM_START = 2;
    private static final int SUM_END = 7;

    private static final String VERSION_SPLIT = "_";


    /**
     * 返回结果类型
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ResultType {
        /**
         * Keys of handleBLEData's result. The value types are FoodData, Byte, String, Boolean,
         * Integer, the timer keys with Integer values, int[] for units, int[2] for errors, Boolean
         * true for the alarm and byte[] for pass-through frames.
         */
        int FOOD_DATA = 0;
        int UNIT_TYPE = 1;
        int BLE_VERSION = 2;
        int IS_AUTH = 3;
        int BLE_DID = 4;
        int TIMING = 5;
        int SYN_TIME = 6;
        int TIMING_LESS = 7;
        int SYN_TIME_LESS = 8;
        int TIMING_PAUSE = 9;
        int TIMING_PAUSE_LESS = 10;
        int GET_UNITS = 11;
        int ERR_DATA = 12;
        int STOP_ALARM = 13;
        int PENETRATE_DATA = 14;
    }

    /**
     * 设置类型（参数按需配置）
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CmdType {
        /**
         * Values meant for initSetCMD's type argument, which puts them in byte 6.
         */
        byte SET_CAL = (byte) 0XB1;
        byte SET_ALL_CAL = (byte) 0XB2;
        byte SET_ALL_FAT = (byte) 0XB3;
        byte SET_ALL_PRO = (byte) 0XB4;
        byte SET_ALL_CAR = (byte) 0XB5;
        byte SET_ALL_FIB = (byte) 0XB6;
        byte SET_ALL_CHO = (byte) 0XB7;
        byte SET_ALL_SOD = (byte) 0XB8;
        byte SET_ALL_SUG = (byte) 0XB9;
        byte SET_FAT = (byte) 0XBA;
        byte SET_PRO = (byte) 0XBB;
        byte SET_CAR = (byte) 0XBC;
        byte SET_FIB = (byte) 0XBD;
        byte SET_CHO = (byte) 0XBE;
        byte SET_SOD = (byte) 0XBF;
        byte SET_SUG = (byte) 0XE0;
    }

}
