/*
 * Declares the Mifare card operations, which a caller runs in order: find a card (detectCards
 * answers through a MifareCardCallback, detectInfo returns a code), authenticate a sector with key
 * A or B, then read, write or change that sector's blocks, addressed by sector and block within
 * it, and power off last.
 */
package br.com.mibeza.api.mifare;

/**
 * The contactless reader with Mifare cards.
 */
public abstract class Mifare {
    public abstract int activateCard();

    public abstract int authenticateSector(MifareTypes keyType, byte[] keyData, byte sector);

    public abstract int backupBlock(byte sector, byte srcBlock, byte dstBlock);

    public abstract void cancelDetection();

    public abstract int decrementValue(byte sector, byte block, byte value);

    public abstract void detectCards(MifareCardCallback mifareCardCallback);

    public abstract int incrementValue(byte sector, byte block, byte value);

    public abstract void powerOff();

    public abstract int readBlock(byte sector, byte block, byte[] data);

    public abstract int restoreBlock(byte sector, byte srcBlock, byte dstBlock);

    public abstract int writeBlock(byte sector, byte block, byte[] data);

    public abstract int detectInfo(int timeout);

    public abstract void setmReaderResult(String mReaderResult);
}
