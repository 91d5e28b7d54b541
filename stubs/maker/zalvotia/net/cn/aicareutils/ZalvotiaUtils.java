/*
 * STAND-IN for the scale maker's library (zalvotia.net.cn.aicareutils), which cannot be had here.
 * Only the members that PabulumSDK and PabulumBleConfig call. The licence check always refuses:
 * no key passes it, so the licence stays in force.
 */
package zalvotia.net.cn.aicareutils;

import android.bluetooth.BluetoothAdapter;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ZalvotiaUtils {

    private static final byte KEY = (byte) 0x5A;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The licence check: refuses every key. */
    public static boolean checkAppKey(String packageName, String secret, String key) {
        return false;
    }

    /** The DIDs that a secret may use; empty, which means no restriction. */
    public static Set<Integer> getDid(String secret) {
        return new HashSet<>();
    }

    /** A handshake: 0xAD 0x01 (PabulumBleConfig.CHECK_BM) and 14 random bytes. */
    public static byte[] initRandomByteArr() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        b[0] = (byte) 0xAD;
        b[1] = 0x01;
        return b;
    }

    /** A plain XOR of each byte with a fixed key; the same call undoes it. */
    public static byte[] encrypt(byte[] bytes, boolean flag) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = (byte) (bytes[i] ^ KEY);
        }
        return out;
    }

    /** Whether the reply, past its two header bytes, equals the expected bytes. */
    public static boolean compareBytes(byte[] reply, byte[] expected) {
        return Arrays.equals(Arrays.copyOfRange(reply, 2, reply.length), expected);
    }

    /** Whether the version has the form yyyyMMdd_N.N. */
    public static boolean isVersionOk(String version) {
        return version != null && version.matches("\\d{8}_\\d+\\.\\d");
    }

    /** Whether the address is a valid Bluetooth address, as 00:11:22:AA:BB:CC. */
    public static boolean compareAddress(String address) {
        return BluetoothAdapter.checkBluetoothAddress(address);
    }
}
