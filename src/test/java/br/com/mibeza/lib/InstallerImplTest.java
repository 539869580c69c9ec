/*
 * Checks that the installer wrapper installs an existing .apk under the package named by its file
 * name, uninstalls it once, and installs a certificate authority only from a file that parses as a
 * certificate. TemporaryFolder gives each test fresh files and deletes them afterwards.
 */
package br.com.mibeza.lib;

import static org.junit.Assert.assertEquals;

import br.com.mibeza.example.TerminalExample;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallerImplTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final InstallerImpl installer = new InstallerImpl(RuntimeEnvironment.getApplication());

    @Test
    public void installsAndUninstallsApk() throws IOException {
        File apk = folder.newFile("com.example.pay.apk");
        // A path with no file behind it gets -1, while the empty com.example.pay.apk is accepted.
        assertEquals(-1, installer.install(new File(folder.getRoot(), "missing.apk").getPath()));
        assertEquals(0, installer.install(apk.getPath()));
        assertEquals(0, installer.uninstallApk("com.example.pay"));
        // The package is gone after the first uninstall, so the second gets -1.
        assertEquals(-1, installer.uninstallApk("com.example.pay"));
    }

    @Test
    public void installsOnlyCertificates() throws IOException {
        Files.writeString(folder.newFile("ca.pem").toPath(), TerminalExample.CA_CERTIFICATE);
        Files.writeString(folder.newFile("notes.pem").toPath(), "not a certificate");
        String dir = folder.getRoot().getPath();
        assertEquals(0, installer.installSystemCertificationAuthority(dir, "ca.pem"));
        assertEquals(-1, installer.installSystemCertificationAuthority(dir, "notes.pem"));
    }
}
