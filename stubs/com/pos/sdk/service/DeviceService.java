/*
 * Stand-in for the payment terminal's device service, which runs only on the terminal. It keeps
 * in memory what the terminal has: the contactless reader and the card in its field, the package
 * installer and the network state. A caller taps a card into the reader's field and removes it,
 * and sets and reads the network state.
 */
package com.pos.sdk.service;

import android.content.Context;

import br.com.mibeza.api.installer.Installer;
import br.com.mibeza.api.network.ApnInfo;
import br.com.mibeza.api.network.Network;
import br.com.mibeza.lib.service.remotes.CipurseRemote;
import br.com.mibeza.lib.service.remotes.MifareRemote;

import com.pos.sdk.utils.PosUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class DeviceService {
    private static final Map<Context, DeviceService> SERVICES = new WeakHashMap<>();
    private final Reader mReader = new Reader();
    private final TerminalInstaller mInstaller = new TerminalInstaller();
    private final TerminalNetwork mNetwork = new TerminalNetwork();

    /**
     * One service per application.
     */
    public static synchronized DeviceService bind(Context context) {
        return SERVICES.computeIfAbsent(context.getApplicationContext(), application -> new DeviceService());
    }

    public Reader getReader() {
        return mReader;
    }

    public TerminalInstaller getInstaller() {
        return mInstaller;
    }

    public TerminalNetwork getNetwork() {
        return mNetwork;
    }

    /**
     * A contactless card: a Mifare Classic memory, 4K (32 sectors of 4 blocks, then 8 of 16) for
     * type 4, else 1K (16 sectors of 4 blocks), each sector trailer holding the factory keys A and
     * B (FF..FF).
     */
    public static class Card {
        /** Transport access bits FF 07 80 and the user byte 69, between the keys of a trailer. */
        private static final byte[] TRANSPORT_ACCESS = PosUtils.hexStringToBytes("FF078069");
        private final int mType;
        private final byte[] mSerial;
        private final int mChannel;
        private final byte[] mAttributes;
        private final boolean mCipurse;
        private final byte[][] mBlocks;

        /**
         * @param type    1, 2, 4 or 8, as getCardInfo reports it
         * @param cipurse whether the card also answers Cipurse
         */
        public Card(int type, byte[] serial, int channel, byte[] attributes, boolean cipurse) {
            mType = type;
            mSerial = serial;
            mChannel = channel;
            mAttributes = attributes;
            mCipurse = cipurse;
            mBlocks = new byte[type == 4 ? 256 : 64][16];
            for (int block = 0; block < mBlocks.length; block++) {
                if (trailerOf(block) == block) {
                    Arrays.fill(mBlocks[block], (byte) 0xFF);
                    System.arraycopy(TRANSPORT_ACCESS, 0, mBlocks[block], 6, TRANSPORT_ACCESS.length);
                }
            }
        }

        /** The trailer of the sector holding block: 4-block sectors below block 128, then 16. */
        private static int trailerOf(int block) {
            return block < 128 ? block / 4 * 4 + 3 : block / 16 * 16 + 15;
        }
    }

    /**
     * The contactless reader. Results: 0 ok, 62333 no card, 65334 authentication refused,
     * 65336 the card did not acknowledge (a sector not authenticated, or a bad block).
     */
    public static class Reader implements MifareRemote, CipurseRemote {
        private static final int NO_CARD = 62333;
        private static final int AUTH_ERROR = 65334;
        private static final int NACK = 65336;
        private static final byte[] CIPURSE_AID = PosUtils.hexStringToBytes("A0000005070100");
        private Card mCard;
        /** The trailer block of the authenticated sector, or -1. */
        private int mAuthenticatedTrailer = -1;
        private boolean mCipurseActive;

        public synchronized void tap(Card card) {
            close();
            mCard = card;
            notifyAll();
        }

        public synchronized void remove() {
            close();
            mCard = null;
        }

        @Override
        public synchronized int open() {
            return 0;
        }

        @Override
        public synchronized int close() {
            mAuthenticatedTrailer = -1;
            mCipurseActive = false;
            return 0;
        }

        /**
         * Waits up to timeoutMs for a card; an interrupt ends the wait and stays set.
         */
        @Override
        public synchronized int detectEx(int timeoutMs) {
            if (mCard == null && timeoutMs > 0) {
                try {
                    wait(timeoutMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return mCard != null ? 0 : NO_CARD;
        }

        @Override
        public synchronized Map<String, Object> getCardInfo() {
            Map<String, Object> info = new HashMap<>();
            if (mCard != null) {
                info.put("card_type", mCard.mType);
                info.put("card_channel", mCard.mChannel);
                info.put("card_serial", mCard.mSerial);
                info.put("card_attributes", mCard.mAttributes);
            }
            return info;
        }

        /**
         * @param keyType 'A' (65) or 'B' (66)
         */
        @Override
        public synchronized int auth(int keyType, int blockNumber, byte[] key, byte[] serialNum) {
            mAuthenticatedTrailer = -1;
            if (mCard == null || blockNumber < 0 || blockNumber >= mCard.mBlocks.length
                    || !Arrays.equals(serialNum, mCard.mSerial)) {
                return AUTH_ERROR;
            }
            int keyStart = keyType == 'A' ? 0 : 10;
            int trailerBlock = Card.trailerOf(blockNumber);
            byte[] trailer = mCard.mBlocks[trailerBlock];
            if (!Arrays.equals(key, Arrays.copyOfRange(trailer, keyStart, keyStart + 6))) {
                return AUTH_ERROR;
            }
            mAuthenticatedTrailer = trailerBlock;
            return 0;
        }

        private boolean authenticated(int blockNumber) {
            return mCard != null && blockNumber >= 0 && Card.trailerOf(blockNumber) == mAuthenticatedTrailer;
        }

        @Override
        public synchronized int read(int blockNumber, List<Byte> data) {
            if (!authenticated(blockNumber)) {
                return NACK;
            }
            for (byte b : mCard.mBlocks[blockNumber]) {
                data.add(b);
            }
            return 0;
        }

        @Override
        public synchronized int write(int blockNumber, byte[] data) {
            if (!authenticated(blockNumber) || data.length != 16) {
                return NACK;
            }
            mCard.mBlocks[blockNumber] = data.clone();
            return 0;
        }

        /**
         * 43 adds value to the value block srcBlock, 45 subtracts it, 62 copies it; the result
         * goes to dstBlock. A value block holds its value, the value inverted and the value again,
         * as 32-bit little-endian numbers, then its address bytes.
         */
        @Override
        public synchronized int operate(int operation, int srcBlock, int dstBlock, int value) {
            if (!authenticated(srcBlock) || !authenticated(dstBlock)) {
                return NACK;
            }
            byte[] block = mCard.mBlocks[srcBlock].clone();
            ByteBuffer layout = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
            int amount = layout.getInt(0);
            if (amount != ~layout.getInt(4) || amount != layout.getInt(8)) {
                return NACK;
            }
            switch (operation) {
                case 43:
                    amount += value;
                    break;
                case 45:
                    amount -= value;
                    break;
                case 62:
                    break;
                default:
                    return NACK;
            }
            layout.putInt(0, amount).putInt(4, ~amount).putInt(8, amount);
            mCard.mBlocks[dstBlock] = block;
            return 0;
        }

        /**
         * Activates a card that answers Cipurse; the session lasts until close.
         */
        @Override
        public synchronized int detect() {
            mCipurseActive = mCard != null && mCard.mCipurse;
            return mCipurseActive ? 0 : NO_CARD;
        }

        /**
         * Answers SELECT of the Cipurse application with 9000, another SELECT with 6A82 (not
         * found), another instruction with 6D00 (not supported), a command under 4 bytes with
         * 6700 (wrong length).
         */
        @Override
        public synchronized int transmitApdu(byte[] apdu, List<Byte> response) {
            if (!mCipurseActive) {
                return NO_CARD;
            }
            int status;
            if (apdu.length < 4) {
                status = 0x6700;
            } else if (apdu[1] != (byte) 0xA4) {
                status = 0x6D00;
            } else if (apdu.length >= 5 + CIPURSE_AID.length && apdu[4] == CIPURSE_AID.length
                    && Arrays.equals(apdu, 5, 5 + CIPURSE_AID.length, CIPURSE_AID, 0, CIPURSE_AID.length)) {
                status = 0x9000;
            } else {
                status = 0x6A82;
            }
            response.add((byte) (status >> 8));
            response.add((byte) status);
            return 0;
        }
    }

    /**
     * The package installer: an .apk file installs as the package named by its file name.
     * Results: 0 ok, -1 refused.
     */
    public static class TerminalInstaller extends Installer {
        private final Set<String> mPackages = new HashSet<>();
        private final List<Certificate> mAuthorities = new ArrayList<>();

        @Override
        public synchronized int install(String apkPath) {
            File apk = new File(apkPath);
            String name = apk.getName();
            if (!apk.isFile() || !name.endsWith(".apk")) {
                return -1;
            }
            mPackages.add(name.substring(0, name.length() - ".apk".length()));
            return 0;
        }

        @Override
        public synchronized int uninstallApk(String appName) {
            return mPackages.remove(appName) ? 0 : -1;
        }

        @Override
        public synchronized int installSystemCertificationAuthority(String certPath, String certFileName) {
            try (InputStream in = new FileInputStream(new File(certPath, certFileName))) {
                mAuthorities.add(CertificateFactory.getInstance("X.509").generateCertificate(in));
                return 0;
            } catch (IOException | CertificateException e) {
                return -1;
            }
        }
    }

    /**
     * The terminal's network state: APNs by name, the mobile-data switch, the configured Wi-Fi
     * networks, bytes each app has sent and received, the modems' IMEIs and the SIMs' ICCIDs.
     */
    public static class TerminalNetwork extends Network {
        private final Map<String, ApnInfo> mApns = new HashMap<>();
        private boolean mMobileData;
        private final List<String> mWifiNetworks = new ArrayList<>();
        private final Map<String, Long> mAppBytes = new HashMap<>();
        private String[] mImeis = new String[0];
        private String[] mIccids = new String[0];

        @Override
        public synchronized boolean configureApn(ApnInfo apnInfo) {
            mApns.put(apnInfo.getName(), apnInfo);
            return true;
        }

        @Override
        public synchronized boolean setMobileNetwork(boolean enable) {
            mMobileData = enable;
            return true;
        }

        @Override
        public synchronized boolean removeApn(String apnName) {
            return mApns.remove(apnName) != null;
        }

        @Override
        public synchronized boolean deleteAllConfiguredNetworks() {
            mWifiNetworks.clear();
            return true;
        }

        @Override
        public synchronized Map<String, Long> getAppNetworkStats() {
            return new HashMap<>(mAppBytes);
        }

        @Override
        public synchronized String[] getIMEINumber() {
            return mImeis.clone();
        }

        @Override
        public synchronized String[] getICCID() {
            return mIccids.clone();
        }

        public synchronized ApnInfo getApn(String apnName) {
            return mApns.get(apnName);
        }

        public synchronized boolean isMobileNetworkEnabled() {
            return mMobileData;
        }

        public synchronized void addWifiNetwork(String ssid) {
            mWifiNetworks.add(ssid);
        }

        public synchronized List<String> getWifiNetworks() {
            return new ArrayList<>(mWifiNetworks);
        }

        public synchronized void setAppBytes(String packageName, long bytes) {
            mAppBytes.put(packageName, bytes);
        }

        public synchronized void setIMEINumber(String... imeis) {
            mImeis = imeis.clone();
        }

        public synchronized void setICCID(String... iccids) {
            mIccids = iccids.clone();
        }
    }
}
