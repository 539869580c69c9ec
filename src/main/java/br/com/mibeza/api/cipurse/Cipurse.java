package br.com.mibeza.api.cipurse;

/**
 * The contactless reader with Cipurse (ISO 14443-4) cards; APDUs are hex strings.
 */
public abstract class Cipurse {
    public abstract int enableReaderForDirectChip(int timeout);

    public abstract String transmitApdu(String apduCommand);

    public abstract void powerOff();
}
