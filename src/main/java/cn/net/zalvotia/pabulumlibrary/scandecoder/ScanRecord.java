/*
 * Walks the record as a series of structures: one length byte, then a type byte and the data,
 * where the length counts the type plus the data. UUIDs from every 16-, 32- and 128-bit list
 * structure collect into one list. The last manufacturer structure found wins. Other types are
 * skipped by jumping to the structure's end. A null record throws; an empty one yields both parts
 * null.
 */
package cn.net.zalvotia.pabulumlibrary.scandecoder;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Parses an advertisement: its length-type-data structures, until a zero length or the end.
 * Parts that the advertisement lacks are null.
 */
public final class ScanRecord {

    /**
     * Incomplete and complete lists are parsed the same way.
     */
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /** The Bluetooth base UUID 00000000-0000-1000-8000-00805f9b34fb, that 16- and 32-bit UUIDs sit on. */
    private static final long BASE_UUID_MSB = 0x0000000000001000L;
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    private final List<ParcelUuid> mServiceUuids;
    private final byte[] mManufacturerSpecificData;

    private ScanRecord(List<ParcelUuid> serviceUuids, byte[] manufacturerSpecificData) {
        mServiceUuids = serviceUuids;
        mManufacturerSpecificData = manufacturerSpecificData;
    }

    public List<ParcelUuid> getServiceUuids() {
        return mServiceUuids;
    }

    /**
     * The whole manufacturer-specific structure, its first two bytes included.
     */
    public byte[] getManufacturerSpecificData() {
        return mManufacturerSpecificData;
    }

    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        List<ParcelUuid> serviceUuids = null;
        byte[] manufacturerData = null;
        int pos = 0;
        while (pos < scanRecord.length) {
            // After this line pos points at the type byte, and length covers that byte plus the
            // data.
            int length = scanRecord[pos++] & 0xff;
            // A structure that runs past the end is not read.
            if (length == 0 || pos + length > scanRecord.length) {
                break;
            }
            int start = pos + 1;
            // Example: {3, 0x03, 0xB0, 0xFF} has length 3 with the type at 1, so the data is [2,
            // 4), and pos then moves to 4.
            int end = pos + length;
            switch (scanRecord[pos] & 0xff) {
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                    serviceUuids = parseServiceUuids(scanRecord, start, end, 2, serviceUuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                    serviceUuids = parseServiceUuids(scanRecord, start, end, 4, serviceUuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                    serviceUuids = parseServiceUuids(scanRecord, start, end, 16, serviceUuids);
                    break;
                case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    // A later manufacturer structure replaces an earlier one.
                    manufacturerData = Arrays.copyOfRange(scanRecord, start, end);
                    break;
                default:
                    break;
            }
            pos = end;
        }
        return new ScanRecord(serviceUuids, manufacturerData);
    }

    /**
     * Adds the little-endian UUIDs of uuidLength bytes in b[start..end) to uuids.
     */
    private static List<ParcelUuid> parseServiceUuids(byte[] b, int start, int end, int uuidLength,
                                                      List<ParcelUuid> uuids) {
        if (uuids == null) {
            uuids = new ArrayList<>();
        }
        // Leftover bytes too short for a whole UUID are skipped: 5 data bytes of 2-byte UUIDs give
        // two UUIDs.
        for (int i = start; i + uuidLength <= end; i += uuidLength) {
            // For 128-bit UUIDs the bytes are reversed: the first 8 bytes received form the low
            // half.
            UUID uuid = uuidLength == 16
                    ? new UUID(littleEndian(b, i + 8, 8), littleEndian(b, i, 8))
                    : new UUID(BASE_UUID_MSB | littleEndian(b, i, uuidLength) << 32, BASE_UUID_LSB);
            uuids.add(new ParcelUuid(uuid));
        }
        return uuids;
    }

    private static long littleEndian(byte[] b, int from, int count) {
        long value = 0;
        // Reads from the highest index down, so b[from] ends up least significant: {0xB0, 0xFF}
        // gives 0xFFB0.
        for (int i = from + count - 1; i >= from; i--) {
            value = value << 8 | (b[i] & 0xff);
        }
        return value;
    }
}
