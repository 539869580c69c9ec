/*
 * Works with MIFARE-style cards through a remote reader: detection, key authentication per sector,
 * block read and write, and value increment, decrement, backup and restore, plus a probe that
 * classifies a card by its reported type and a CIPURSE detect. detectCards polls on a worker
 * thread and stores card type, channel, serial and attributes in instance fields;
 * authenticateSector needs the type and serial from that call. Block methods address the card by
 * flat block numbers from Util.sectorToBlock. The last powerOff status, the last read and the
 * detection executor are static and so shared by all instances.
 */
package br.com.mibeza.lib;

import android.content.Context;
import android.util.Log;

import br.com.mibeza.api.mifare.CardReaderInfo;
import br.com.mibeza.api.mifare.Mifare;
import br.com.mibeza.api.mifare.MifareCardCallback;
import br.com.mibeza.api.mifare.MifareTypes;
import br.com.mibeza.lib.provider.ServiceDeviceProvider;
import br.com.mibeza.lib.service.remotes.CipurseRemote;
import br.com.mibeza.lib.service.remotes.MifareRemote;
import br.com.mibeza.lib.utils.HexUtil;
import br.com.mibeza.lib.utils.Util;

import com.pos.sdk.utils.PosUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class MifareImpl extends Mifare {
    private Context mContext;
    public static final String TAG = MifareImpl.class.getSimpleName();
    private static final boolean DEBUG = BuildConfig.DEBUG;
    private final MifareRemote mifareRemote;
    private final CipurseRemote cipurseRemote;
    /**
     * Static, so a detection started by one instance can be cancelled through any other, and each
     * new detectCards call replaces the reference.
     */
    private static ExecutorService mExecutorServiceMifare = null;
    /**
     * Close status of the most recent powerOff on any instance, read back through
     * getPowerOffReturn.
     */
    private static int mPowerOffReturn;
    private static String mReaderResult;
    /**
     * Set only by detectCards from the card_type entry; it keeps its previous value when a
     * detection lacks that key, and is 0 before any detection.
     */
    private int mCardType;
    private int mCardChannel;
    /**
     * Serial from the last detection, passed to the remote auth call; null until a card reporting
     * card_serial has been detected.
     */
    private byte[] mSerialNum;
    private byte[] mAttribute;

    public MifareImpl(Context context){
        mContext = context;
        ServiceDeviceProvider serviceDeviceProvider = new ServiceDeviceProvider();
        serviceDeviceProvider.connect(context);
        this.mifareRemote = serviceDeviceProvider.getMifare();
        this.cipurseRemote = serviceDeviceProvider.getCipurse();
    }

    /**
     * Only opens the reader and returns the open status; it neither detects a card nor updates the
     * stored card fields.
     */
    public int activateCard() {
        int open;
        Log.i(TAG, "ActivateCard Start");
        open = mifareRemote.open();
        if (DEBUG) {
            Log.i(TAG, "Open return: " + open);
        }
        Log.i(TAG, "ActivateCard End");
        return open;
    }

    /**
     * Authenticates only for stored card types 2 and 4. Any other type returns -1 without calling
     * the remote, including 0 before any detection and type 1, which detectCards accepts.
     */
    public int authenticateSector(MifareTypes keyType, @NotNull byte[] keyData, byte sector) {
        Log.i(TAG, "Authentication Start");
        int result = -1;
        int blkNumber;

        switch (mCardType) {
            case 2:
            case 4:
                int keyTypeMifare=0;
                // Key type codes: 'A' (65) or 'B' (66)
                if (keyType == MifareTypes.TypeA) {
                    keyTypeMifare = 65;
                } else {
                    keyTypeMifare = 66;
                }
                // Addresses the last block of the sector: 4 blocks up to sector 31, then 16. For
                // example, sector 5 gives 5*4+3 = 23 and sector 39 gives 128+7*16+15 = 255.
                int sectorTrailer = sector < 32 ? 3 : 15;
                blkNumber = Util.sectorToBlock(sector, (byte) sectorTrailer);
                // Passes the serial captured by detectCards, or null if none was captured.
                result = mifareRemote.auth(keyTypeMifare, blkNumber, keyData, mSerialNum);
                if (DEBUG) {
                    Log.v(TAG, "keyType: " + keyTypeMifare);
                    Log.v(TAG, "blkNumber: " + blkNumber);
                    Log.v(TAG, "keyData: " + keyData.toString());
                    Log.v(TAG, "mSerialNum: " + mSerialNum);
                }
                break;
            default:
                break;
        }
        Log.i(TAG, result == 0 ? "Auth ok" : "Auth fail");
        Log.i(TAG, "Authentication End");
        return result;
    }

    /**
     * Converts both block indexes within the sector to flat block numbers and passes them, with
     * value 0, to remote operation 62.
     */
    public int backupBlock(byte sector, byte srcBlock, byte dstBlock) {
        Log.i(TAG, "BackupBlock Start");
        int blockContinuousSrc = Util.sectorToBlock(sector, srcBlock);
        int blockContinuousDst = Util.sectorToBlock(sector, dstBlock);
        int result = -1;
        if (DEBUG) {
            Log.i(TAG, "Sector: " + sector +
                    " blockContinuousSrc: " + blockContinuousSrc +
                    " blockContinuousDst: " + blockContinuousDst);
        }
        result = mifareRemote.operate(62, blockContinuousSrc, blockContinuousDst, 0);
        Log.w(TAG, result == 0 ? "BackupBlock ok " : "BackupBlock fail");
        Log.i(TAG, "BackupBlock End");
        return result;
    }

    /**
     * Does nothing if no detection was started or its executor has already terminated. Otherwise
     * it interrupts the worker, whose loop stops at its next interrupt check, and waits up to 100
     * ms.
     */
    public void cancelDetection() {
        Log.i(TAG, "CancelDetection Start");
        if (mExecutorServiceMifare != null && !mExecutorServiceMifare.isTerminated()) {
            mExecutorServiceMifare.shutdownNow();
            Log.w(TAG, "ShutdownNow: " + mExecutorServiceMifare.isShutdown());
            try {
                mExecutorServiceMifare.awaitTermination(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.w(TAG, "Executor has been interrupted", e);
            }
            Log.i(TAG, "CancelDetection End");
        }
    }

    /**
     * Passes the same flat block as source and destination to remote operation 45. The amount is a
     * byte, so 200 cast to byte arrives as -56.
     */
    public int decrementValue(byte sector, byte block, byte value) {
        Log.i(TAG, "DecrementValue Start");
        int result = -1;
        int blockContinuous = Util.sectorToBlock(sector, block);
        if (DEBUG) {
            Log.i(TAG, "Sector: " + sector + " Block: " + block + " BlockContinuos: " + blockContinuous);
        }
        result = mifareRemote.operate(45, blockContinuous, blockContinuous, value);
        Log.w(TAG, result == 0 ? "Decrement ok " : "Decrement fail");
        Log.i(TAG, "DecrementValue End");
        return result;
    }

    /**
     * Runs the polling loop on a new single-thread executor and blocks the caller for up to 60
     * seconds waiting for it. Each non-waiting status triggers one callback; if the worker is
     * interrupted while the reader is still waiting, no callback fires.
     */
    public void detectCards(@NotNull MifareCardCallback mifareCardCallback) {
        mExecutorServiceMifare = Executors.newSingleThreadExecutor();
        mExecutorServiceMifare.execute(new Runnable() {
            @Override
            public void run() {
                // 62333: reader is still waiting for a card
                int detect = 62333;
                Log.i(TAG, "DetectCards Start");
                // Closes any session left open so every detection starts from a fresh open.
                mifareRemote.close();
                Map<String, Object> cardReaderInfo;
                while ((detect == 62333) && !Thread.currentThread().isInterrupted()) {
                    // A waiting status jumps back here through continue without reaching the close
                    // below, so open runs again on every pass.
                    mifareRemote.open();
                    detect = mifareRemote.detectEx(88);
                    if (detect == 62333)
                        Log.i(TAG, "Detect reader waiting card");

                    if (DEBUG) {
                        Log.i(TAG, "Detect return: " + detect);
                        Log.i(TAG, "ThreadState is interrupted: " + Thread.currentThread().isInterrupted());
                    }
                    switch (detect) {
                        case 0:
                            cardReaderInfo = mifareRemote.getCardInfo();
                            if (DEBUG) {
                                Log.i(TAG, "CardReaderInfo: " + cardReaderInfo.entrySet());
                            }
                            // Only card_type is checked against the accepted types; any missing
                            // key leaves that field with its value from an earlier detection.
                            if (cardReaderInfo.containsKey("card_type")) {
                                mCardType = (int) cardReaderInfo.get("card_type");
                                if (!isMifareCard(mCardType)) {
                                    // This break leaves only the switch. Since detect is 0, the
                                    // loop then ends with onSuccess never called.
                                    mifareCardCallback.onError(-61);
                                    mifareRemote.close();
                                    break;
                                }
                            }
                            if (cardReaderInfo.containsKey("card_channel")) {
                                mCardChannel = (int) cardReaderInfo.get("card_channel");
                            }
                            if (cardReaderInfo.containsKey("card_serial")) {
                                mSerialNum = (byte[]) cardReaderInfo.get("card_serial");
                            }
                            if (cardReaderInfo.containsKey("card_attributes")) {
                                mAttribute = (byte[]) cardReaderInfo.get("card_attributes");
                            }
                            // The first argument 16 is the same for every card. The reader stays
                            // open after success, because the close below runs only for nonzero
                            // statuses.
                            mifareCardCallback.onSuccess(new CardReaderInfo(16, mCardType, mCardChannel, mSerialNum, mAttribute));
                            if (DEBUG) {
                                Log.i(TAG, "On Success ");
                            }
                            break;
                        case 62333:
                            continue;
                        // Error statuses map to library codes: timeout to -60, 65334 to -63, the
                        // other listed card errors to -61; any unlisted status is passed on as is.
                        case 62534:
                            Log.e(TAG, "62534: Time out");
                            mifareCardCallback.onError(-60);
                            break;
                        case 65334:
                            Log.e(TAG, "65334: Mifare Card Error Authentication");
                            mifareCardCallback.onError(-63);
                            break;
                        case 65335:
                            Log.e(TAG, "65335: Mifare Card Error Authentication");
                            mifareCardCallback.onError(-61);
                            break;
                        case 65336:
                            Log.e(TAG, "65336: Mifare Card Error Nack");
                            mifareCardCallback.onError(-61);
                            break;
                        case 65333:
                            Log.e(TAG, "65333: Mifare Card Error CRC");
                            mifareCardCallback.onError(-61);
                            break;
                        case 65332:
                            Log.e(TAG, "65332: Mifare Card Error Reject");
                            mifareCardCallback.onError(-61);
                            break;
                        default:
                            Log.e(TAG, detect + ": Other error");
                            mifareCardCallback.onError(detect);
                    }
                    // Any status that reaches this point ends the loop, since only 62333 keeps it
                    // going and that case continues before here.
                    if (detect != 0) {
                        mifareRemote.close();
                    }
                }
            }
        });
        // shutdown lets the submitted task finish but refuses new ones; awaitTermination then
        // holds the calling thread.
        mExecutorServiceMifare.shutdown();
        try {
            // If the 60 seconds pass first, the method returns while the worker keeps polling and
            // may still call the callback later.
            mExecutorServiceMifare.awaitTermination(60L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "Error ");
            mExecutorServiceMifare.shutdownNow();
            mifareCardCallback.onError(-60);
        }
        Log.i(TAG, "DetectCard End");
    }

    /**
     * Mirrors decrementValue with remote operation 43 instead of 45.
     */
    public int incrementValue(byte sector, byte block, byte value) {
        Log.i(TAG, "incrementValue Start");
        int result = -1;
        int blockContinuous = Util.sectorToBlock(sector, block);
        if (DEBUG) {
            Log.i(TAG, "Sector: " + sector + " Block: " + block + " BlockContinuos: " + blockContinuous);
        }
        result = mifareRemote.operate(43, blockContinuous, blockContinuous, value);
        Log.w(TAG, result == 0 ? "Increment ok " : "Increment fail");
        Log.i(TAG, "incrementValue End");
        return result;
    }

    /**
     * Keeps the close status in the shared static field; the cached card type, serial and
     * attributes are not cleared.
     */
    public void powerOff() {
        int close;
        Log.i(TAG, "Power Off Start");
        close = mifareRemote.close();
        if (DEBUG) {
            Log.i(TAG, "Close return: " + close);
        }
        mPowerOffReturn = close;
        Log.i(TAG, "Power Off End");
    }

    /**
     * Copies min(data.length, response length) bytes into data. A 16-byte response into an 8-byte
     * array fills all 8; a shorter response leaves the rest of data unchanged.
     */
    public int readBlock(byte sector, byte block, @NotNull byte[] data) {
        Log.i(TAG, "ReadBlock Start");
        List<Byte> rspBuf = new ArrayList<>(data.length);
        byte[] readData;
        int blockContinuous = Util.sectorToBlock(sector, block);
        int readResult = mifareRemote.read(blockContinuous, rspBuf);
        readData = toPrimitiveArray(rspBuf);
        if (DEBUG) {
            Log.w(TAG, "Sector: " + sector + " Block: " + block + " BlockContinuos: " + blockContinuous);
            Log.w(TAG, readResult == 0 ? "Read ok -> " + HexUtil.toHexString(readData) : "Read fail");
        } else
            Log.w(TAG, readResult == 0 ? "Read ok" : "Read fail");

        // Holds the whole response, not only the bytes copied into data, and is updated even when
        // the read fails.
        mReaderResult = HexUtil.toHexString(readData);
        for (int i = Math.min(data.length, rspBuf.size()) - 1; i >= 0; i--) {
            data[i] = rspBuf.get(i);
        }
        Log.i(TAG, "ReadBlock End");
        return readResult;
    }

    /**
     * Converts both block indexes within the sector to flat numbers and passes them, with value 0,
     * to remote operation 62.
     */
    public int restoreBlock(byte sector, byte srcBlock, byte dstBlock) {
        Log.i(TAG, "restoreBlock Start");
        int result = -1;
        int blockContinuousSrc = Util.sectorToBlock(sector, srcBlock);
        int blockContinuousDst = Util.sectorToBlock(sector, dstBlock);
        if (DEBUG) {
            Log.i(TAG, "Sector: " + sector +
                    " blockContinuousSrc: " + blockContinuousSrc +
                    " blockContinuousDst: " + blockContinuousDst);
        }
        result = mifareRemote.operate(62, blockContinuousSrc, blockContinuousDst, 0);
        Log.w(TAG, result == 0 ? "restoreBlock ok " : "restoreBlock fail");
        Log.i(TAG, "restoreBlock End");
        return result;
    }

    /**
     * Sends data as given; its length is not checked here against the block size.
     */
    public int writeBlock(byte sector, byte block, @NotNull byte[] data) {
        Log.i(TAG, "WriteBlock Start");
        int blockContinuous = Util.sectorToBlock(sector, block);
        int blockWriteResult = mifareRemote.write(blockContinuous, data);
        if (DEBUG) {
            Log.w(TAG, "Sector: " + sector + " Block: " + block + " BlockContinuos: " + blockContinuous);
            Log.w(TAG, blockWriteResult == 0 ? "Write: ok -> " + HexUtil.toHexString(data) : "Write fail");
        } else {
            Log.w(TAG, blockWriteResult == 0 ? "Write: ok" : "Write fail");
        }
        Log.i(TAG, "WriteBlock End");
        return blockWriteResult;
    }

    /**
     * Probes in two stages, first the MIFARE remote, then one CIPURSE detect. It returns 100 when
     * a type 2 card also answers the CIPURSE detect, 99 for a type 8 card, 98 for any other
     * detected card, and -1 when nothing is detected within the budget.
     */
    public int detectInfo(int timeout){
        final int CARD_NO_TYPE = -1;
        final int MIFARE_COMBO_TYPE = 100;
        final int ISO_14443_TYPE = 99;
        final int MIFARE_TYPE = 98;

        int ret;
        boolean isMifare = false;
        boolean isCipurse = false;
        boolean isISO14443 = false;
        boolean cardDetectedSuccessfully = false;
        int attempt = 0;
        int interval = 50;
        Map<String, Object> cardReaderInfo;
        int cardType = 0;

        Log.d(TAG, "detectInfo Start");
        mifareRemote.close();
        mifareRemote.open();
        // Budget is timeout*1000*0.639/50. For example, timeout 5 gives 63.9, so up to 64 detects
        // with 50 ms pauses. A timeout of 0 or less returns -1.
        while (attempt++ < timeout * 1000 * 0.639 / interval) {
            // Any nonzero status, waiting or error alike, just pauses 50 ms and retries; the first
            // zero status ends the loop.
            ret = mifareRemote.detectEx(88);
            if (ret != 0) {
                PosUtils.delayms(interval);
                continue;
            }
            cardDetectedSuccessfully = true;
            cardReaderInfo = mifareRemote.getCardInfo();
            if (DEBUG) {
                Log.i(TAG, "CardReaderInfo: " + cardReaderInfo.entrySet());
            }
            if (cardReaderInfo.containsKey("card_type")) {
                cardType = (int) cardReaderInfo.get("card_type");
            }
            if (cardType == 2 ) {
                isMifare = true;
            }
            if (cardType == 8 ) {
                isISO14443 = true;
            }
            break;
        }

        if (!cardDetectedSuccessfully) {
            mifareRemote.close();
            return CARD_NO_TYPE;
        }

        // The MIFARE session is closed before the CIPURSE reader opens, and the second probe makes
        // a single detect with no retry.
        mifareRemote.close();
        cipurseRemote.close();
        cipurseRemote.open();
        ret = cipurseRemote.detect();
        // A type 2 card whose CIPURSE detect returns 0 becomes the combo result; a type 2 card
        // that fails it, and every other type, lands in the else branch as MIFARE.
        if (isMifare && ret == 0) {
            isCipurse = true;
            isMifare = false;
        } else {
            isMifare = true;
        }
        cipurseRemote.close();

        Log.d(TAG, "DetectInfo end");

        if (isCipurse) {
            return MIFARE_COMBO_TYPE;
        }
        if (isISO14443) {
            return ISO_14443_TYPE;
        }
        if (isMifare) {
            return MIFARE_TYPE;
        }
        return CARD_NO_TYPE;
    }

    /**
     * Returns 0 until some instance has called powerOff.
     */
    public static int getPowerOffReturn() {

        return mPowerOffReturn;
    }

    /**
     * Null until some instance has called readBlock.
     */
    public static String getmReaderResult() {

        return mReaderResult;
    }

    /**
     * An instance method writing the static field, so the change is seen by every instance and by
     * getmReaderResult.
     */
    public void setmReaderResult(String mReaderResult) {
        MifareImpl.mReaderResult = mReaderResult;
    }

    private byte[] toPrimitiveArray(@NotNull List<Byte> list) {
        byte[] primitive = new byte[list.size()];

        for(int i = 0; i < list.size(); i++) {
            primitive[i] = list.get(i);
        }
        return primitive;
    }

    /**
     * Accepts types 1, 2 and 4 for detectCards; authenticateSector narrows this to 2 and 4.
     */
    private boolean isMifareCard(int cardType) {
        switch (cardType) {
            case 1:
            case 2:
            case 4:
                return true;
            default:
                return false;
        }
    }
}
