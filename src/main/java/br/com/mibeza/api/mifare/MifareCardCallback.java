package br.com.mibeza.api.mifare;

/**
 * Told the outcome of {@link Mifare#detectCards(MifareCardCallback)}.
 */
public interface MifareCardCallback {
    void onSuccess(CardReaderInfo cardReaderInfo);

    void onError(int error);
}
