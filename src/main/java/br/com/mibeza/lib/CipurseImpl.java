/*
 * Drives a contactless chip reader through a remote taken from ServiceDeviceProvider when the
 * object is built. Callers first poll for a card with enableReaderForDirectChip, which leaves the
 * reader open on success. They then exchange hex-encoded APDUs with transmitApdu and finally close
 * the reader with powerOff.
 */
package br.com.mibeza.lib;

import android.content.Context;
import android.util.Log;

import br.com.mibeza.api.cipurse.Cipurse;
import br.com.mibeza.lib.provider.ServiceDeviceProvider;
import br.com.mibeza.lib.service.remotes.CipurseRemote;
import br.com.mibeza.lib.utils.HexUtil;

import com.pos.sdk.utils.PosUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CipurseImpl extends Cipurse {
    public static final String TAG = CipurseImpl.class.getSimpleName();
    private static final boolean DEBUG = BuildConfig.DEBUG;
    /**
     * Returned by enableReaderForDirectChip when the polling budget runs out; CARD_DETECTED
     * doubles as the success status of the remote detect call.
     */
    private final int TIMEOUT = -1;
    private final int CARD_DETECTED = 0;
    private final CipurseRemote cipurseRemote;
    private Context mContext;

    public CipurseImpl(Context context) {
        ServiceDeviceProvider serviceDeviceProvider = new ServiceDeviceProvider();
        serviceDeviceProvider.connect(context);
        this.cipurseRemote = serviceDeviceProvider.getCipurse();
    }

    /**
     * Polls up to about timeout*1000*0.492/50 times, pausing 50 ms after each miss. Timeout 5
     * gives 49.2, so attempts 0 to 49 run, 50 detects in all. A timeout of 0 or less skips the
     * loop, closes the reader and returns -1.
     */
    public int enableReaderForDirectChip(int timeout) {
        boolean success = false;
        int attempt = 0;
        int interval = 50;

        // Closing before opening resets any session left from an earlier call; this close status
        // is overwritten by the first detect and never returned.
        int ret = cipurseRemote.close();
        cipurseRemote.open();
        while (attempt++ < timeout * 1000 * 0.492 / interval) {
            ret = cipurseRemote.detect();
            if (ret == CARD_DETECTED) {
                Log.d(TAG, "Card DirectChip detected");
                success = true;
                break;
            } else {
                PosUtils.delayms(interval);
            }
        }
        if (success) {
            return CARD_DETECTED;
        }
        cipurseRemote.close();
        return TIMEOUT;
    }

    public String transmitApdu(String apduCommand) {
        Log.i(TAG, "TransmitApdu Start");
        byte[] inBuf = PosUtils.hexStringToBytes(apduCommand);
        ArrayList<Byte> rspBuf = new ArrayList<>();
        // The remote fills rspBuf; its status code is only logged, so a caller sees failure only
        // as a short or empty response string.
        int result = cipurseRemote.transmitApdu(inBuf, rspBuf);
        byte[] rspBufArray = toPrimitiveArray(rspBuf);
        String apduResponse = HexUtil.toHexString(rspBufArray);
        if (DEBUG) {
            Log.d("PinpadImpl", "TransmitAPDU command: " + apduCommand + "\nTransmitAPDU response: " + result);
        }
        Log.i(TAG, "TransmitApdu result: " + result);
        Log.i(TAG, "TransmitApdu End");
        return apduResponse;
    }

    public void powerOff() {
        Log.i(TAG, "Power Off Start");
        int result = cipurseRemote.close();
        if (DEBUG) {
            Log.i(TAG, "Close return: " + result);
        }
        Log.i(TAG, "Power Off End");
    }

    private byte[] toPrimitiveArray(@NotNull List<Byte> list) {
        byte[] primitive = new byte[list.size()];

        for(int i = 0; i < list.size(); i++) {
            primitive[i] = list.get(i);
        }
        return primitive;
    }
}
