/*
 * Holds what one card detection found: sector count, card type, channel, serial number and
 * attribute bytes. Each field is set once by the constructor, and the two arrays are stored and
 * returned as passed, not copied, so a caller that changes one changes this object.
 */
package br.com.mibeza.api.mifare;

/**
 * The card that a detection found.
 */
public class CardReaderInfo {
    private final int mSectorCount;
    private final int mCardType;
    private final int mCardChannel;
    private final byte[] mSerialNum;
    private final byte[] mAttribute;

    public CardReaderInfo(int sectorCount, int cardType, int cardChannel, byte[] serialNum, byte[] attribute) {
        mSectorCount = sectorCount;
        mCardType = cardType;
        mCardChannel = cardChannel;
        mSerialNum = serialNum;
        mAttribute = attribute;
    }

    public int getSectorCount() {
        return mSectorCount;
    }

    public int getCardType() {
        return mCardType;
    }

    public int getCardChannel() {
        return mCardChannel;
    }

    public byte[] getSerialNum() {
        return mSerialNum;
    }

    public byte[] getAttribute() {
        return mAttribute;
    }
}
