/*
 * Produces a 32-byte key by XORing two stored byte tables position by position.
 */
package com.cyrera.jevadecentral;

/** Key split into two halves XORed at runtime. */
final class KeyMaterial {
    private static final byte[] A = new byte[]{
        (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
        (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
        (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
        (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00
    };
    private static final byte[] B = new byte[]{
        (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
        (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
        (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
        (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00
    };
    static byte[] key() {
        // A new array is built on each call, so callers may change or clear it without touching A
        // or B.
        byte[] k = new byte[32];
        // Exactly 32 positions are read, so A and B must each hold at least 32 bytes.
        for (int i = 0; i < 32; i++) k[i] = (byte)(A[i] ^ B[i]);
        return k;
    }
}
