package br.com.mibeza.lib.utils;

public final class Util {
    /**
     * The card's absolute block number: 4 blocks a sector, as authenticateSector counts.
     */
    public static int sectorToBlock(byte sector, byte block) {
        return sector * 4 + block;
    }
}
