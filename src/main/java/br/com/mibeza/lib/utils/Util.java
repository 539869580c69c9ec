package br.com.mibeza.lib.utils;

public final class Util {
    /**
     * The card's absolute block number: 4 blocks a sector up to sector 31, then 16 (Mifare
     * Classic 4K).
     */
    public static int sectorToBlock(byte sector, byte block) {
        return sector < 32 ? sector * 4 + block : 128 + (sector - 32) * 16 + block;
    }
}
