/*
 * Checks the Cipurse wrapper against the reader: a session opens only while a card that answers
 * Cipurse is in the field, APDUs go out and come back as hex status words, and powerOff ends the
 * session.
 */
package br.com.mibeza.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pos.sdk.service.DeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CipurseImplTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceService.Reader reader = DeviceService.bind(context).getReader();
    private final CipurseImpl cipurse = new CipurseImpl(context);

    /**
     * Taps a type 2 card whose flag says whether it answers Cipurse.
     */
    private void tap(boolean answersCipurse) {
        reader.tap(new DeviceService.Card(2, new byte[] {1, 2, 3, 4}, 1, new byte[0], answersCipurse));
    }

    @Test
    public void transmitApduAnswersUntilPowerOff() {
        tap(true);
        assertEquals(0, cipurse.enableReaderForDirectChip(1));
        assertEquals("9000", cipurse.transmitApdu("00A4040007A0000005070100"));
        // SELECT of another application gives 6A82; INS B0 is not a SELECT, so it gives 6D00.
        assertEquals("6A82", cipurse.transmitApdu("00A4040007A0000000041010"));
        assertEquals("6D00", cipurse.transmitApdu("00B0000000"));
        cipurse.powerOff();
        assertEquals("", cipurse.transmitApdu("00A4040007A0000005070100"));
    }

    @Test
    public void enableReaderForDirectChipNeedsCipurseCard() {
        // Gives -1 with no card in the field, and again with a card that does not answer Cipurse.
        assertEquals(-1, cipurse.enableReaderForDirectChip(1));
        tap(false);
        assertEquals(-1, cipurse.enableReaderForDirectChip(1));
    }
}
