/*
 * Stand-in for PosUtils of the payment terminal's SDK, which no registry serves: the two helpers
 * that the library calls.
 */
package com.pos.sdk.utils;

import java.util.HexFormat;

public final class PosUtils {
    /**
     * Sleeps; an interrupt ends the sleep and stays set.
     */
    public static void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static byte[] hexStringToBytes(String hex) {
        return HexFormat.of().parseHex(hex);
    }
}
