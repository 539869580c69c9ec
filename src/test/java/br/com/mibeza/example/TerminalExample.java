/*
 * Drives each wrapper in turn (Mifare, Cipurse, installer, network) and prints every call with its
 * result, so the output shows the whole run. Cards are put into the reader's field and network
 * state is preloaded through the DeviceService bound to the same application context the wrappers
 * get, because bind keeps one service per application. Nothing is asserted; the unit tests check
 * the expected values.
 */
package br.com.mibeza.example;

import android.content.Context;

import br.com.mibeza.api.mifare.CardReaderInfo;
import br.com.mibeza.api.mifare.MifareCardCallback;
import br.com.mibeza.api.mifare.MifareTypes;
import br.com.mibeza.api.network.ApnInfo;
import br.com.mibeza.lib.CipurseImpl;
import br.com.mibeza.lib.InstallerImpl;
import br.com.mibeza.lib.MifareImpl;
import br.com.mibeza.lib.NetworkImpl;
import br.com.mibeza.lib.utils.HexUtil;

import com.pos.sdk.service.DeviceService;
import com.pos.sdk.utils.PosUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs every operation of the library once, as an app on the terminal would, against the device
 * service stand-in: mvn -q test -Dtest=TerminalExample
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalExample {
    /** A self-signed certificate made once with keytool. */
    public static final String CA_CERTIFICATE = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBVDCB+qADAgECAgkAi0NgWsO1/owwCgYIKoZIzj0EAwIwHjEcMBoGA1UEAxMT\n"
            + "RXhhbXBsZSBUZXJtaW5hbCBDQTAeFw0yNjEyMTcyMzA3NTJaFw0zNjEyMTQyMzA3\n"
            + "NTJaMB4xHDAaBgNVBAMTE0V4YW1wbGUgVGVybWluYWwgQ0EwWTATBgcqhkjOPQIB\n"
            + "BggqhkjOPQMBBwNCAARcM4KcuL9tYYxaS/Sq7NbPw9fr/lmPWO9I7fhHbAtEIKXE\n"
            + "cwbhhWSUX3Q6yoX7eTlx8BMHgQ+36ab42ci8h6g2oyEwHzAdBgNVHQ4EFgQU6yxk\n"
            + "rPA9iY731Hnpk3/X67NuQ+QwCgYIKoZIzj0EAwIDSQAwRgIhAIU0kASCqdMioik0\n"
            + "QJmO6pJmkkU8/DLMWtNGpKg2wr/tAiEA6D9c+UYqngStluB4+nDQMUXc0O8zlHT9\n"
            + "4VyKt5ybD1o=\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void run() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        DeviceService terminal = DeviceService.bind(context);
        MifareImpl mifare = new MifareImpl(context);
        CipurseImpl cipurse = new CipurseImpl(context);
        InstallerImpl installer = new InstallerImpl(context);
        NetworkImpl network = new NetworkImpl(context);

        // Mifare
        MifareCardCallback report = new MifareCardCallback() {
            @Override
            public void onSuccess(CardReaderInfo info) {
                System.out.println("  -> onSuccess(type " + info.getCardType() + ", serial "
                        + HexUtil.toHexString(info.getSerialNum()) + ")");
            }

            @Override
            public void onError(int error) {
                System.out.println("  -> onError(" + error + ")");
            }
        };
        // cancelDetection runs on another thread because detectCards blocks its caller while it
        // waits; with no card in the field, cancelling after 200 ms ends the wait without calling
        // either callback method.
        new Thread(() -> {
            PosUtils.delayms(200);
            mifare.cancelDetection();
        }).start();
        System.out.println("detectCards() with no card, cancelDetection() after 200 ms");
        mifare.detectCards(report);
        System.out.println("  -> the wait ended");
        // Puts a type 2 (1K) card in the field with serial 04A1B2C3, channel 1 and attribute 08;
        // the last flag makes it also answer Cipurse.
        terminal.getReader().tap(new DeviceService.Card(2, PosUtils.hexStringToBytes("04A1B2C3"), 1,
                PosUtils.hexStringToBytes("08"), true));
        // A type 2 card that also answers Cipurse gives 100, as MifareImplTest expects.
        System.out.println("detectInfo(2) with a Mifare card that answers Cipurse -> " + mifare.detectInfo(2));
        System.out.println("detectCards()");
        // The tapped card is reported through onSuccess, with its serial printed as 04A1B2C3.
        mifare.detectCards(report);
        System.out.println("activateCard() -> " + mifare.activateCard());
        byte[] key = PosUtils.hexStringToBytes("FFFFFFFFFFFF");
        byte[] wrongKey = PosUtils.hexStringToBytes("A0A1A2A3A4A5");
        // The wrong key is refused; then the factory key FF..FF that each new trailer holds
        // authenticates sector 1 (blocks 4 to 7), which every block call below needs.
        System.out.println("authenticateSector(TypeA, A0A1A2A3A4A5, 1) (wrong key) -> "
                + mifare.authenticateSector(MifareTypes.TypeA, wrongKey, (byte) 1));
        System.out.println("authenticateSector(TypeA, FFFFFFFFFFFF, 1) -> "
                + mifare.authenticateSector(MifareTypes.TypeA, key, (byte) 1));
        // Exactly 16 bytes, one full block; the reader acknowledges no other length.
        String data = "48656C6C6F2C207465726D696E616C21";
        System.out.println("writeBlock(1, 1, " + data + ") -> "
                + mifare.writeBlock((byte) 1, (byte) 1, PosUtils.hexStringToBytes(data)));
        // readBlock fills read and leaves the block as hex for getmReaderResult.
        byte[] read = new byte[16];
        System.out.println("readBlock(1, 1) -> " + mifare.readBlock((byte) 1, (byte) 1, read)
                + ", " + MifareImpl.getmReaderResult());
        String value = "E803000017FCFFFFE803000004FB04FB"; // 1000 in the value-block layout of block 4
        // A value operation is refused unless the block holds the value, its inverse and the value
        // again, so the block is written in that layout first.
        mifare.writeBlock((byte) 1, (byte) 0, PosUtils.hexStringToBytes(value));
        // 1000 + 50 − 20 leaves 1030, written back in the same layout.
        System.out.println("incrementValue(1, 0, 50) on 1000 -> " + mifare.incrementValue((byte) 1, (byte) 0, (byte) 50));
        System.out.println("decrementValue(1, 0, 20) -> " + mifare.decrementValue((byte) 1, (byte) 0, (byte) 20));
        mifare.readBlock((byte) 1, (byte) 0, read);
        System.out.println("  block 4 now " + MifareImpl.getmReaderResult());
        // backupBlock copies block 4 to block 6 and restoreBlock copies it back, so block 4 still
        // holds 1030.
        System.out.println("backupBlock(1, 0, 2) -> " + mifare.backupBlock((byte) 1, (byte) 0, (byte) 2));
        System.out.println("restoreBlock(1, 2, 0) -> " + mifare.restoreBlock((byte) 1, (byte) 2, (byte) 0));
        mifare.readBlock((byte) 1, (byte) 0, read);
        System.out.println("  block 4 now " + MifareImpl.getmReaderResult());
        // powerOff ends the sector's authentication; getPowerOffReturn keeps its result code.
        mifare.powerOff();
        System.out.println("powerOff() -> getPowerOffReturn() " + MifareImpl.getPowerOffReturn());

        // Cipurse
        System.out.println("enableReaderForDirectChip(2) -> " + cipurse.enableReaderForDirectChip(2));
        // The card tapped above answers Cipurse, so a session is open; this SELECT (INS A4, Lc 07,
        // the Cipurse application id, Le 00) answers 9000.
        System.out.println("transmitApdu(00A4040007A0000005070100) -> " + cipurse.transmitApdu("00A4040007A0000005070100"));
        // After powerOff the reader refuses APDUs and transmitApdu returns an empty string, which
        // the quotes make visible.
        cipurse.powerOff();
        System.out.println("powerOff(), then transmitApdu(00A4040007A0000005070100) -> \""
                + cipurse.transmitApdu("00A4040007A0000005070100") + "\"");

        // Installer
        Path dir = Files.createTempDirectory("terminal-example");
        // The bytes start like a zip archive, but the installer needs only an existing file ending
        // in .apk; the file name without .apk is the package name that uninstallApk takes.
        Path apk = Files.write(dir.resolve("com.example.pay.apk"), new byte[] {'P', 'K', 3, 4});
        System.out.println("install(" + apk.getFileName() + ") -> " + installer.install(apk.toString()));
        System.out.println("uninstallApk(com.example.pay) -> " + installer.uninstallApk("com.example.pay"));
        // Installing the authority succeeds only when the named file in the directory parses as a
        // certificate.
        Files.writeString(dir.resolve("ca.pem"), CA_CERTIFICATE);
        System.out.println("installSystemCertificationAuthority(" + dir.getFileName() + ", ca.pem) -> "
                + installer.installSystemCertificationAuthority(dir.toString(), "ca.pem"));

        // Network
        DeviceService.TerminalNetwork state = terminal.getNetwork();
        // Preloads what the read-only calls report: one saved Wi-Fi network, traffic for one app,
        // two IMEIs and one ICCID.
        state.addWifiNetwork("Shop");
        state.setAppBytes("com.example.pay", 20480L);
        state.setIMEINumber("356938035643809", "356938035643817");
        state.setICCID("8955031234567890123");
        System.out.println("configureApn(payments, pay.example.net) -> "
                + network.configureApn(new ApnInfo("payments", "pay.example.net")));
        System.out.println("removeApn(payments) -> " + network.removeApn("payments"));
        System.out.println("setMobileNetwork(true) -> " + network.setMobileNetwork(true));
        // Clears the saved Wi-Fi list, so the list printed after it is empty.
        System.out.println("deleteAllConfiguredNetworks() with [Shop] -> " + network.deleteAllConfiguredNetworks()
                + ", left " + state.getWifiNetworks());
        System.out.println("getAppNetworkStats() -> " + network.getAppNetworkStats());
        System.out.println("getIMEINumber() -> " + Arrays.toString(network.getIMEINumber()));
        System.out.println("getICCID() -> " + Arrays.toString(network.getICCID()));
    }
}
