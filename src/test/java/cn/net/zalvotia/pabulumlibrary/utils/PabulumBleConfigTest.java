/*
 * Exercises PabulumBleConfig, which both builds the 8-byte command frames sent to the scale and
 * decodes the frames it gets back. Every test goes through handleBLEData and reads one entry of
 * the returned map, keyed by a ResultType. The config is a shared singleton, so its stored device
 * type, unit and handshake challenge carry over from one call to the next. That is why setUp
 * resets the device type and unit before each test, and why the handshake test has to reissue its
 * challenge.
 */
package cn.net.zalvotia.pabulumlibrary.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import cn.net.zalvotia.pabulumlibrary.entity.FoodData;
import cn.net.zalvotia.pabulumlibrary.utils.PabulumBleConfig.ResultType;
import zalvotia.net.cn.aicareutils.ZalvotiaUtils;

/** The frame rules that the connection and the commands rest on. */
@RunWith(RobolectricTestRunner.class)
public class PabulumBleConfigTest {
    /**
     * getInstance hands back the same object to every test, so any setter called in one test
     * changes what the next test starts from.
     */
    private final PabulumBleConfig config = PabulumBleConfig.getInstance();

    @Before
    public void setUp() {
        config.setDeviceType(PabulumBleConfig.TYPE_04);
        config.setUnitType(PabulumBleConfig.UNIT_G);
    }

    /** A checked frame of the given type with b[2..6]. */
    private static byte[] frame(int type, int... b2to6) {
        // Layout: 0xAC, the device type, five payload bytes, then the check byte, which is the
        // payload sum truncated to a byte.
        byte[] b = {(byte) 0xAC, (byte) type, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < 5; i++) {
            b[i + 2] = (byte) b2to6[i];
            // Adding in byte arithmetic wraps, so for example 0xFE+0x06+0x01+0+0xCC = 0x1D1 leaves
            // 0xD1 here.
            b[7] += (byte) b2to6[i];
        }
        return b;
    }

    private Object result(byte[] frame, int type) {
        return config.handleBLEData(frame).get(type);
    }

    private void assertFood(byte[] frame, String data, double grams, int unit, int deviceType) {
        FoodData food = (FoodData) result(frame, ResultType.FOOD_DATA);
        assertEquals(data, food.getData());
        assertEquals(grams, food.getWeight(), 1e-9);
        assertEquals(unit, food.getUnit());
        assertEquals(deviceType, food.getDeviceType());
    }

    @Test
    public void commandsCarryTheirCheckByteOr0xFFForABadHeader() {
        assertArrayEquals(frame(4, 0xFE, 0x06, 0x01, 0, 0xCC), config.initByteArray(PabulumBleConfig.SET_UNIT, (byte) 1));
        assertEquals((byte) 0xD1, config.initByteArray(PabulumBleConfig.SET_UNIT, (byte) 1)[7]);
        config.setDeviceType((byte) 0x07);
        // A device type other than 0x04 or 0x05 is expected to get 0xFF as its check byte in place
        // of a sum.
        assertEquals((byte) 0xFF, config.initGetVersion()[7]);
    }

    @Test
    public void type04FramesAreTenthsOfAGramInTheStoredUnit() {
        // Bytes 2 and 3 are 0x04D2 = 1234 tenths of a gram, and bit 0 of byte 5 marks the value
        // negative, which gives -123.40.
        assertFood(frame(4, 0x04, 0xD2, 0, 1, 0xCA), "-123.40", -123.4, 0, 4);
        config.setUnitType(PabulumBleConfig.UNIT_LB);
        assertFood(frame(4, 0x14, 0x7D, 0, 0, 0xCE), "1:2.50", 524.5, 2, 4);
        config.setUnitType(PabulumBleConfig.UNIT_FL_OZ_MILK);
        assertFood(frame(4, 0x04, 0xD2, 0, 0, 0xCA), "4.05", 123.4, 8, 4);
    }

    @Test
    public void type05FramesCarryUnitDecimalsAndSign() {
        // Bytes 2 to 4 hold 0x003039 = 12345. Byte 5 is 0x35: its high nibble gives unit 3, bits 1
        // to 3 give 2 decimals, and bit 0 sets the sign, so the value reads -123.45.
        assertFood(frame(5, 0x00, 0x30, 0x39, 0x35, 0xCA), "-123.45", -3499.75, 3, 5);
        assertFood(frame(5, 0x00, 0x00, 0xB9, 0x22, 0xCA), "1:2.5", 524.5, 2, 5);
        assertFood(frame(5, 0x01, 0x00, 0x00, 0x00, 0xCA), "65536", 65536, 0, 5);
    }

    @Test
    public void deviceAnswersAreDecoded() {
        assertEquals("20240315_1.2", result(frame(4, 0xF7, 0x93, 0x0F, 0x0C, 0xCC), ResultType.BLE_VERSION));
        assertTrue(config.isVersionOK("20240315_1.2"));
        // The mask 0x0205 has bits 0, 2 and 9 set, and each set bit becomes one unit index in the
        // result.
        assertArrayEquals(new int[]{0, 2, 9}, (int[]) result(frame(4, 0xF1, 0x01, 0x02, 0x05, 0xCC), ResultType.GET_UNITS));
        assertEquals(4660, result(frame(4, 0xFE, 0x1E, 0x12, 0x34, 0xCC), ResultType.BLE_DID));
        assertEquals((byte) 9, result(frame(4, 0xFE, 0x06, 0x09, 0, 0xCC), ResultType.UNIT_TYPE));
        // The fault byte 0x02 comes back as one entry per bit, bit 0 first. When no bit is set,
        // the map itself is expected to be null.
        assertArrayEquals(new int[]{0, 1}, (int[]) result(frame(4, 0xFE, 0x26, 0x02, 0, 0xCC), ResultType.ERR_DATA));
        assertNull(config.handleBLEData(frame(4, 0xFE, 0x26, 0x00, 0, 0xCC)));
    }

    @Test
    public void timerFramesGiveSecondsAndDropSecondsPast60() {
        // The payload is minutes then seconds: 2*60+30 = 150.
        assertEquals(150, result(frame(4, 0xF2, 0x21, 2, 30, 0xCC), ResultType.SYN_TIME));
        assertEquals(61, result(frame(4, 0xF2, 0x25, 1, 1, 0xCC), ResultType.TIMING_PAUSE_LESS));
        assertEquals(0, config.handleBLEData(frame(4, 0xF2, 0x23, 1, 61, 0xCC)).size());
        assertEquals(3, result(config.initByteArrayTime(PabulumBleConfig.TIMING_RESET), ResultType.TIMING));
    }

    @Test
    public void aWeightSentParsesBackToItself() {
        assertFood(config.initSetWeighCMD(1234), "123.40", 123.4, 0, 4);
        assertFood(config.initSetWeighCMD(-65535), "-6553.50", -6553.5, 0, 4);
        // Magnitudes above 65535 tenths cannot fit in the two weight bytes, so this one is
        // rejected.
        assertThrows(UnsupportedOperationException.class, () -> config.initSetWeighCMD(-65536));
    }

    @Test
    public void handshakeReplyIsCheckedOnce() {
        byte[] reply = config.initAuthBytes();
        byte[] encrypted = ZalvotiaUtils.encrypt(Arrays.copyOfRange(reply, 2, reply.length), false);
        System.arraycopy(encrypted, 0, reply, 2, encrypted.length);
        assertEquals(true, result(reply, ResultType.IS_AUTH));
        // Feeding the same reply a second time gives an empty map, which means a challenge accepts
        // only one answer.
        assertEquals(0, config.handleBLEData(reply).size());
        config.initAuthBytes();
        assertEquals(false, result(reply, ResultType.IS_AUTH));
        config.initAuthBytes();
        assertEquals(false, result(new byte[]{(byte) 0xAD, 0x01, 1, 2, 3, 4, 5, (byte) 0xFF}, ResultType.IS_AUTH));
    }

    @Test
    public void uncheckedFramesPassThrough() {
        byte[] data = {1, 2, 3};
        assertArrayEquals(data, (byte[]) result(data, ResultType.PENETRATE_DATA));
        byte[] badSum = frame(4, 0xFE, 0x1E, 0x12, 0x34, 0xCC);
        // Changing the check byte alone makes the frame fail the check, and it is then passed
        // through unchanged.
        badSum[7]++;
        assertArrayEquals(badSum, (byte[]) result(badSum, ResultType.PENETRATE_DATA));
    }
}
