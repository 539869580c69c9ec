/*
 * Checks that each network wrapper call reaches the terminal's network state, read back through
 * the service bound to the same application context: APNs are stored and removed by name, the
 * mobile-data switch and Wi-Fi list change, and traffic and identities come back as preloaded.
 */
package br.com.mibeza.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import br.com.mibeza.api.network.ApnInfo;

import com.pos.sdk.service.DeviceService;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkImplTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every bind in this application returns the same TerminalNetwork object.
     */
    private final DeviceService.TerminalNetwork terminal = DeviceService.bind(context).getNetwork();
    private final NetworkImpl network = new NetworkImpl(context);

    @Test
    public void configuresAndRemovesApn() {
        assertTrue(network.configureApn(new ApnInfo("payments", "pay.example.net")));
        assertEquals("pay.example.net", terminal.getApn("payments").getApn());
        assertTrue(network.removeApn("payments"));
        assertNull(terminal.getApn("payments"));
        // Removing a name that is no longer stored returns false.
        assertFalse(network.removeApn("payments"));
    }

    @Test
    public void switchesMobileDataAndForgetsWifi() {
        // A saved network gives deleteAllConfiguredNetworks something to clear.
        terminal.addWifiNetwork("Shop");
        assertTrue(network.setMobileNetwork(true));
        assertTrue(terminal.isMobileNetworkEnabled());
        assertTrue(network.deleteAllConfiguredNetworks());
        assertTrue(terminal.getWifiNetworks().isEmpty());
    }

    @Test
    public void reportsTrafficAndIdentities() {
        terminal.setAppBytes("com.example.pay", 2048L);
        terminal.setIMEINumber("356938035643809");
        terminal.setICCID("8955031234567890123");
        // The stats map package names to byte counts; IMEIs and ICCIDs come back as arrays in the
        // order they were set.
        assertEquals(Map.of("com.example.pay", 2048L), network.getAppNetworkStats());
        assertArrayEquals(new String[] {"356938035643809"}, network.getIMEINumber());
        assertArrayEquals(new String[] {"8955031234567890123"}, network.getICCID());
    }
}
