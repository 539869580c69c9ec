/*
 * Checks the Mifare wrapper against the reader kept by the application's device service. Cards are
 * tapped into the field, sometimes from another thread while detectCards blocks, and results are
 * compared with the reader's codes (65334 key refused, 65336 not acknowledged). Most tests detect
 * a card and authenticate a sector first, because the reader answers block operations only for the
 * authenticated sector.
 */
package br.com.mibeza.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import br.com.mibeza.api.mifare.CardReaderInfo;
import br.com.mibeza.api.mifare.MifareCardCallback;
import br.com.mibeza.api.mifare.MifareTypes;
import br.com.mibeza.lib.utils.HexUtil;

import com.pos.sdk.service.DeviceService;
import com.pos.sdk.utils.PosUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MifareImplTest {
    private static final byte[] SERIAL = {0x12, 0x34, 0x56, 0x78};
    private static final byte[] FACTORY_KEY = PosUtils.hexStringToBytes("FFFFFFFFFFFF");
    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceService.Reader reader = DeviceService.bind(context).getReader();
    private final MifareImpl mifare = new MifareImpl(context);
    /** What detectCards reported: a CardReaderInfo, or an Integer error. */
    private final List<Object> reported = new ArrayList<>();
    private final MifareCardCallback callback = new MifareCardCallback() {
        @Override
        public void onSuccess(CardReaderInfo cardReaderInfo) {
            reported.add(cardReaderInfo);
        }

        @Override
        public void onError(int error) {
            reported.add(error);
        }
    };

    /**
     * A card with the shared serial, channel 1 and attribute 08; type 4 builds a 4K card and any
     * other type a 1K one, and cipurse says whether it also answers Cipurse.
     */
    private static DeviceService.Card card(int type, boolean cipurse) {
        return new DeviceService.Card(type, SERIAL, 1, new byte[] {0x08}, cipurse);
    }

    /**
     * Taps a 1K card, detects it and authenticates the sector with the factory key A that each new
     * trailer holds, leaving that sector ready for block calls.
     */
    private void detectAndAuthenticate(byte sector) {
        reader.tap(card(2, false));
        mifare.detectCards(callback);
        assertEquals(0, mifare.authenticateSector(MifareTypes.TypeA, FACTORY_KEY, sector));
    }

    @Test
    public void detectCardsReportsCardTappedWhileWaiting() {
        // The tap comes 300 ms into detectCards' wait and wakes the waiting reader, so exactly one
        // onSuccess is reported.
        new Thread(() -> {
            PosUtils.delayms(300);
            reader.tap(card(2, false));
        }).start();
        mifare.detectCards(callback);
        assertEquals(1, reported.size());
        CardReaderInfo info = (CardReaderInfo) reported.get(0);
        assertEquals(2, info.getCardType());
        assertArrayEquals(SERIAL, info.getSerialNum());
    }

    @Test
    public void detectCardsRejectsIso14443Card() {
        // A type 8 card is rejected through onError with -61.
        reader.tap(card(8, true));
        mifare.detectCards(callback);
        assertEquals(List.of(-61), reported);
    }

    @Test
    public void cancelDetectionEndsWaitWithoutCard() {
        new Thread(() -> {
            PosUtils.delayms(300);
            mifare.cancelDetection();
        }).start();
        long start = System.nanoTime();
        mifare.detectCards(callback);
        // cancelDetection must end the wait within 10 s without calling either callback method.
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
        assertTrue(reported.isEmpty());
    }

    @Test
    public void detectInfoTellsCardKind() {
        assertEquals(-1, mifare.detectInfo(1));
        reader.tap(card(2, true));
        assertEquals(100, mifare.detectInfo(1));
        reader.tap(card(8, true));
        assertEquals(99, mifare.detectInfo(1));
        reader.tap(card(2, false));
        assertEquals(98, mifare.detectInfo(1));
    }

    @Test
    public void powerOffEndsAuthentication() {
        // After powerOff the sector no longer counts as authenticated, so the read gets 65336.
        detectAndAuthenticate((byte) 1);
        assertEquals(0, mifare.activateCard());
        mifare.powerOff();
        assertEquals(0, MifareImpl.getPowerOffReturn());
        assertEquals(65336, mifare.readBlock((byte) 1, (byte) 0, new byte[16]));
    }

    @Test
    public void authenticateSectorChecksKey() {
        // With no card detected the wrapper gives -1 rather than a reader code. Once a card is
        // detected, factory key B also opens sector 1, a wrong key gets 65334, and the refused
        // attempt drops the earlier authentication, so the read gets 65336.
        assertEquals(-1, mifare.authenticateSector(MifareTypes.TypeA, FACTORY_KEY, (byte) 1));
        detectAndAuthenticate((byte) 1);
        assertEquals(0, mifare.authenticateSector(MifareTypes.TypeB, FACTORY_KEY, (byte) 1));
        assertEquals(65334, mifare.authenticateSector(MifareTypes.TypeA, new byte[6], (byte) 1));
        assertEquals(65336, mifare.readBlock((byte) 1, (byte) 0, new byte[16]));
    }

    @Test
    public void authenticateSectorFindsTrailerOf16BlockSector() {
        // A type 4 card is 4K; sector 39 is its last 16-block sector, and its trailer is card
        // block 255 (128 + 7 × 16 + 15).
        reader.tap(card(4, false));
        mifare.detectCards(callback);
        byte[] keyA = PosUtils.hexStringToBytes("A0A1A2A3A4A5");
        assertEquals(0, mifare.authenticateSector(MifareTypes.TypeA, FACTORY_KEY, (byte) 39));
        // The trailer write sets key A to keyA and keeps the transport access bits and key B, so
        // keyA then authenticates.
        assertEquals(0, mifare.writeBlock((byte) 39, (byte) 15,
                PosUtils.hexStringToBytes("A0A1A2A3A4A5FF078069FFFFFFFFFFFF")));
        assertEquals(0, mifare.authenticateSector(MifareTypes.TypeA, keyA, (byte) 39));
    }

    @Test
    public void writtenBlockReadsBack() {
        reader.tap(card(2, false));
        mifare.detectCards(callback);
        byte[] data = PosUtils.hexStringToBytes("00112233445566778899AABBCCDDEEFF");
        byte[] read = new byte[16];
        // Before authentication the read gets 65336; afterwards the written block reads back, and
        // getmReaderResult holds it as upper-case hex.
        assertEquals(65336, mifare.readBlock((byte) 1, (byte) 2, read));
        assertEquals(0, mifare.authenticateSector(MifareTypes.TypeA, FACTORY_KEY, (byte) 1));
        assertEquals(0, mifare.writeBlock((byte) 1, (byte) 2, data));
        assertEquals(0, mifare.readBlock((byte) 1, (byte) 2, read));
        assertArrayEquals(data, read);
        assertEquals("00112233445566778899AABBCCDDEEFF", MifareImpl.getmReaderResult());
    }

    @Test
    public void valueBlockAddsTakesAndCopies() {
        detectAndAuthenticate((byte) 2);
        // A block of zeros fails the value-block check because its inverse field does not match,
        // so the increment gets 65336.
        assertEquals(65336, mifare.incrementValue((byte) 2, (byte) 0, (byte) 5));
        // The block now holds 100, and 100 + 5 − 3 gives 102. The backup keeps 102 in block 1, the
        // decrement by 50 changes only block 0, and the restore brings 102 back, which is 0x66 in
        // the expected hex.
        mifare.writeBlock((byte) 2, (byte) 0, PosUtils.hexStringToBytes("640000009BFFFFFF6400000008F708F7"));
        assertEquals(0, mifare.incrementValue((byte) 2, (byte) 0, (byte) 5));
        assertEquals(0, mifare.decrementValue((byte) 2, (byte) 0, (byte) 3));
        assertEquals(0, mifare.backupBlock((byte) 2, (byte) 0, (byte) 1));
        mifare.decrementValue((byte) 2, (byte) 0, (byte) 50);
        assertEquals(0, mifare.restoreBlock((byte) 2, (byte) 1, (byte) 0));
        byte[] read = new byte[16];
        mifare.readBlock((byte) 2, (byte) 0, read);
        assertEquals("6600000099FFFFFF6600000008F708F7", HexUtil.toHexString(read));
    }
}
