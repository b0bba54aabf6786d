/*
 * Splits a raw BLE advertising or scan-response record into length-type-data entries, keeping each
 * entry's type code, data bytes and the length byte read for it. parse walks the record and
 * returns the entries keyed by type. toString labels an entry by its type for logs. parseUuid
 * turns a 16-bit or 128-bit service UUID entry into a java.util.UUID. Entries are ordered by type
 * code alone.
 */
package com.lge.ble.gatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AdStructure implements Comparable {
    private int length;
    private int type;
    /**
     * Payload after the type byte; when built by parse it holds length - 1 bytes.
     */
    private byte[] data;

    public AdStructure(int length, int type, byte[] data) {
        this.length = length;
        this.type = type;
        this.data = data;
    }

    public int getLength() {
        return length;
    }

    /**
     * Orders by type code only, so two entries with equal type compare as 0 whatever their data.
     */
    public int compareType(AdStructure other) {
        if (type < other.type) {
            return -1;
        }
        if (type == other.type) {
            return 0;
        }
        return 1;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns a copy, so callers cannot change the stored bytes through it.
     */
    public byte[] getData() {
        return Arrays.copyOf(data, data.length);
    }

    @Override
    public int compareTo(Object another) {
        return compareType((AdStructure)another);
    }

    @Override
    public String toString() {
        String result = "";
        // Two-digit hex of the type code, e.g. type 9 gives "[09] ". The data bytes follow in the
        // same two-digit form, each with a trailing space.
        String code = String.format("[%02X] ", type);
        switch(type) {
            case 0x01:
                result += (code + "Flags: ");
                break;
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
                result += (code + "UUID: ");
                break;
            case 0x08:
            case 0x09:
                result += (code + "Name: ");
                break;
            case 0x0A:
                result += (code + "Transmit Power: ");
                break;
            case 0x12:
                result += (code + "Connect Interval: ");
                break;
            case 0x16:
                result += (code + "Service Data: ");
                break;
            case 0x40:
                result += (code + "Append data: ");
                break;
            case 0xFF:
                result += (code + "Manufacturer data: ");
                break;
            default:
                result += (code + "Unknown Structure: ");
        }
        for(byte b : data)
            result += String.format("%02X ", b);
        return result;
    }

    public static Map<Integer, AdStructure> parse(byte[] scanRecord)
    {
        int index = 0;
        Map<Integer, AdStructure> result = new HashMap<>();
        while (index < scanRecord.length) {
            // The length byte counts the type byte plus the data. Example: record 02 01 06 00
            // gives length 2, type 0x01 and data {06}. Index then moves to 3, where the zero
            // length ends the loop.
            int length = scanRecord[index++] & 0xff;
            //Zero value indicates that we are done with the record now
            if (length == 0) break;
            // Stops when an entry claims more bytes than remain, so a cut-off record yields only
            // its complete entries.
            if (length > scanRecord.length - index) break;
            int type = scanRecord[index] & 0xff;
            if (type == 0) break;
            AdStructure adStructure = new AdStructure(length, type, Arrays.copyOfRange(scanRecord, index + 1, index + length));
            // A later entry with the same type replaces the earlier one in the map.
            result.put(type, adStructure);
            index += length;
        }
        return  result;
    }

    public static UUID parseUuid(AdStructure adStructure) {
        if (adStructure == null)
            return null;
        ByteBuffer buffer = ByteBuffer.wrap(adStructure.getData()).order(ByteOrder.LITTLE_ENDIAN);
        int type = adStructure.getType();
        // Types 0x02/0x03 carry 16-bit UUIDs and 0x06/0x07 carry 128-bit ones, both little-endian.
        // Only the first UUID in the entry is read, and any other type or too-short data gives
        // null.
        if ((type == 0x2 || type == 0x3) && adStructure.getLength() >= 2 && buffer.remaining() >= 2)
            return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort()));
        else if ((type == 0x6 || type == 0x7) && adStructure.getLength() >= 16 && buffer.remaining() >= 16) {
            // The 128-bit form is stored least significant byte first, so the first eight bytes
            // read little-endian are the low half of the UUID.
            long leastSignificant = buffer.getLong();
            long mostSignificant = buffer.getLong();
            return new UUID(mostSignificant, leastSignificant);
        }
        return null;
    }
}
