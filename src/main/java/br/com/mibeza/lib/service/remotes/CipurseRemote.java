package br.com.mibeza.lib.service.remotes;

import java.util.List;

/**
 * The device service's contactless reader with Cipurse cards. Results are 0 on success.
 */
public interface CipurseRemote {
    int open();

    int close();

    int detect();

    int transmitApdu(byte[] apdu, List<Byte> response);
}
