package br.com.mibeza.lib.service.remotes;

import java.util.List;
import java.util.Map;

/**
 * The device service's contactless reader with Mifare cards. Results are 0 on success.
 */
public interface MifareRemote {
    int open();

    int close();

    int detectEx(int timeoutMs);

    Map<String, Object> getCardInfo();

    int auth(int keyType, int blockNumber, byte[] key, byte[] serialNum);

    int read(int blockNumber, List<Byte> data);

    int write(int blockNumber, byte[] data);

    int operate(int operation, int srcBlock, int dstBlock, int value);
}
