package cn.net.zalvotia.pabulumlibrary.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Byte helpers for the scale's frames and the unit conversions. Each conversion takes the
 * count of decimals to keep and returns the value as a String, rounded half up.
 */
public class ParseData {

    private static final double OZ_G = 28.349523125;//1盎司(克)
    private static final int LB_OZ = 16;//1磅(盎司) = 453.59237 克
    private static final double KG_G = 1000;
    private static final double FG_G = 500;//1斤(克)
    private static final double MILK_G = 1.03;//1毫升牛奶(克); 1毫升水 = 1克
    private static final double FL_OZ_ML = 29.5735;//1流体盎司(毫升)

    /**
     * The bytes in hex for logs; null gives "null".
     */
    public static String arr2Str(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Formatter prints a negative byte as its unsigned value, so -1 gives "FF"; an empty
            // array gives "".
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /**
     * The n lowest bytes of value, lowest first.
     */
    public static byte[] int2Bytes(long value, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // int2Bytes(0x1234, 2) gives {0x34, 0x12}; for n above 8 the shift distance wraps
            // modulo 64.
            b[i] = (byte) (value >> (8 * i));
        }
        return b;
    }

    /**
     * b[i] b[j] as an unsigned big-endian value.
     */
    public static int getData(int i, int j, byte[] b) {
        // getData(0, 1, {0x12, 0x34}) gives 4660.
        return ((b[i] & 0xff) << 8) + (b[j] & 0xff);
    }

    /**
     * b[i] b[j] b[k] as an unsigned big-endian value.
     */
    public static int getData(int i, int j, int k, byte[] b) {
        return ((b[i] & 0xff) << 16) + getData(j, k, b);
    }

    /**
     * The 8 bits of b, bit 7 first.
     */
    public static String byteToBit(byte b) {
        // 5 gives "00000101"; the mask keeps negative bytes to 8 bits.
        return String.format("%8s", Integer.toBinaryString(b & 0xff)).replace(' ', '0');
    }

    /**
     * A binary string back to a byte.
     */
    public static byte bitToByte(String bits) {
        // Only the low 8 bits are kept, so "11111111" gives -1.
        return (byte) Integer.parseInt(bits, 2);
    }

    /**
     * value with exactly count decimals, rounded half up.
     */
    public static String keepDecimal(double value, int count) {
        // valueOf goes through the double's shortest decimal string, so 2.675 rounds to 2.68,
        // which new BigDecimal(2.675) would round to 2.67.
        return BigDecimal.valueOf(value).setScale(count, RoundingMode.HALF_UP).toPlainString();
    }

    public static String binaryToHex(byte b) {
        return String.format("0x%02X", b & 0xff);
    }

    public static int binaryToDecimal(byte b) {
        return b & 0xff;
    }

    /**
     * Pads a one-digit number to two digits.
     */
    public static String addZero(String s) {
        // An empty string gives "0".
        return s.length() < 2 ? "0" + s : s;
    }

    /**
     * Ounces shown as pounds and ounces: 18.5 gives "1:2.5" with one decimal.
     */
    public static String oz2lb(String oz, int count) {
        // Rounding happens before the split, so 15.96 oz with one decimal gives "1:0.0"; negative
        // input gives both parts negative: -18.5 gives "-1:-2.5".
        BigDecimal[] lbOz = new BigDecimal(oz).setScale(count, RoundingMode.HALF_UP)
                .divideAndRemainder(BigDecimal.valueOf(LB_OZ));
        return lbOz[0].intValue() + ":" + lbOz[1].toPlainString();
    }

    public static String g2lb(double g, int count) {
        // new BigDecimal accepts the exponent form, such as 1.0E-4, that String.valueOf gives for
        // small values.
        return oz2lb(String.valueOf(g / OZ_G), count);
    }

    public static String g2oz(double g, int count) {
        return keepDecimal(g / OZ_G, count);
    }

    public static String g2kg(double g, int count) {
        return keepDecimal(g / KG_G, count);
    }

    public static String g2fg(double g, int count) {
        return keepDecimal(g / FG_G, count);
    }

    public static String g2mlMilk(double g, int count) {
        return keepDecimal(g / MILK_G, count);
    }

    public static String g2mlWater(double g, int count) {
        // Water is taken as 1 g per ml, so only rounding is applied.
        return keepDecimal(g, count);
    }

    public static String g2flozMilk(double g, int count) {
        // Grams to millilitres of milk, then to fluid ounces: 103 g is 100 ml, or 3.38 fl oz with
        // two decimals.
        return keepDecimal(g / MILK_G / FL_OZ_ML, count);
    }

    public static String g2flozWater(double g, int count) {
        return keepDecimal(g / FL_OZ_ML, count);
    }

    public static String oz2g(double oz, int count) {
        return keepDecimal(oz * OZ_G, count);
    }

    public static String kg2g(double kg, int count) {
        return keepDecimal(kg * KG_G, count);
    }

    public static String fg2g(double fg, int count) {
        return keepDecimal(fg * FG_G, count);
    }

    public static String ml2gMilk(double ml, int count) {
        return keepDecimal(ml * MILK_G, count);
    }

    public static String ml2gWater(double ml, int count) {
        return keepDecimal(ml, count);
    }

    public static String floz2gMilk(double floz, int count) {
        return keepDecimal(floz * FL_OZ_ML * MILK_G, count);
    }

    public static String floz2gWater(double floz, int count) {
        return keepDecimal(floz * FL_OZ_ML, count);
    }
}
