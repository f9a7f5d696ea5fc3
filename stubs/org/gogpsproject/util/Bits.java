/*
 * Stand-in for org.gogpsproject.util.Bits (goGPS, not served by any registry here): the bit
 * helpers the RTCM parser calls. Bits are held most significant first.
 */
package org.gogpsproject.util;

public final class Bits {

    private Bits() {
    }

    /** The low eight bits of a byte value, most significant first. */
    public static boolean[] rollByteToBits(int value) {
        boolean[] bits = new boolean[8];
        for (int i = 0; i < 8; i++) {
            bits[i] = ((value >> (7 - i)) & 1) == 1;
        }
        return bits;
    }

    public static boolean[] subset(boolean[] bits, int start, int length) {
        boolean[] sub = new boolean[length];
        System.arraycopy(bits, start, sub, 0, length);
        return sub;
    }

    public static long bitsToUInt(boolean[] bits) {
        long value = 0;
        for (boolean bit : bits) {
            value = (value << 1) | (bit ? 1 : 0);
        }
        return value;
    }

    /** The bits read as a signed two's complement number of their length. */
    public static long bitsTwoComplement(boolean[] bits) {
        long value = bitsToUInt(bits);
        if (bits.length > 0 && bits[0]) {
            value -= 1L << bits.length;
        }
        return value;
    }
}
