/*
 * Writes bytes as upper-case hex, two digits for each byte.
 */
package br.com.mibeza.lib.utils;

public final class HexUtil {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex, two digits a byte, no separators.
     */
    public static String toHexString(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask drops the sign bits that the shift keeps, so 0xFF gives index 15 twice,
            // "FF".
            hex.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        }
        return hex.toString();
    }
}
