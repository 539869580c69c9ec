/*
 * Declares the terminal's network operations: adding and removing APNs, the mobile-data switch,
 * forgetting Wi-Fi networks, per-app traffic, and the IMEI and ICCID lists.
 */
package br.com.mibeza.api.network;

import java.util.Map;

/**
 * The terminal's network settings.
 */
public abstract class Network {
    public abstract boolean configureApn(ApnInfo apnInfo);

    public abstract boolean setMobileNetwork(boolean enable);

    public abstract boolean removeApn(String apnName);

    public abstract boolean deleteAllConfiguredNetworks();

    public abstract Map getAppNetworkStats();

    public abstract String[] getIMEINumber();

    public abstract String[] getICCID();
}
