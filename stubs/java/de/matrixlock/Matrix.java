/*
 * Stand-in for the Matrix dongle's Java API; the device itself is not rebuilt. The attached
 * dongles are the serial numbers in the system property matrix.dongles (comma-separated, none by
 * default), read at each call so that a dongle can be plugged in while the program runs. Slots
 * are 1-based. Decryption is a symmetric cipher keyed by the key and the dongle's serial number.
 */
package de.matrixlock;

import java.util.Arrays;
import java.util.Random;

public class Matrix {

    private static int[] dongles() {
        return Arrays.stream(System.getProperty("matrix.dongles", "").split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
    }

    public static short Dongle_Count(short descriptor) {
        return (short) dongles().length;
    }

    /** The serial number of the dongle in that slot, or -1 where there is none. */
    public static int Dongle_ReadSerNr(int key, short slot, short descriptor) {
        int[] dongles = dongles();
        return slot >= 1 && slot <= dongles.length ? dongles[slot - 1] : -1;
    }

    /** Decrypts the first length bytes in place; returns length, or -1 where the slot is empty. */
    public static int Dongle_DecryptByte(int key, byte[] data, int length, short slot, short descriptor) {
        int serNr = Dongle_ReadSerNr(key, slot, descriptor);
        if (serNr < 0) {
            return -1;
        }
        Random keyStream = new Random(((long) key << 32) ^ serNr);
        for (int i = 0; i < length; i++) {
            data[i] ^= (byte) keyStream.nextInt(256);
        }
        return length;
    }
}
