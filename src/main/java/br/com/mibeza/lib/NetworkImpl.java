/*
 * Exposes network settings and device identifiers by passing each call to a Network delegate taken
 * from ServiceDeviceProvider at construction and returning its result unchanged. Only
 * configureGlobalProxy answers on its own without reaching the delegate.
 */
package br.com.mibeza.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ProxyInfo;

import br.com.mibeza.api.network.ApnInfo;
import br.com.mibeza.api.network.Network;
import br.com.mibeza.lib.provider.ServiceDeviceProvider;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class NetworkImpl extends Network {
    private final Network mServiceNetwork;
    private Context mContext;

    public NetworkImpl(Context context){
        mContext = context;
        ServiceDeviceProvider serviceDeviceProvider = new ServiceDeviceProvider();
        serviceDeviceProvider.connect(mContext);
        this.mServiceNetwork = serviceDeviceProvider.getNetwork();
    }

    @Override
    public boolean configureApn(@NotNull ApnInfo apnInfo) {
        return mServiceNetwork.configureApn(apnInfo);
    }

    /**
     * Returns false for any proxy, null included, without using the delegate.
     */
    public boolean configureGlobalProxy(ProxyInfo proxy) {
        return false;
    }

    @Override
    public boolean setMobileNetwork(boolean enable) {
        return mServiceNetwork.setMobileNetwork(enable);
    }

    @Override
    public boolean removeApn(@NotNull String apnName) {
        return mServiceNetwork.removeApn(apnName);
    }

    /**
     * The annotation only silences a lint warning here; the call is forwarded as is.
     */
    @SuppressLint("MissingPermission")
    @Override
    public boolean deleteAllConfiguredNetworks() {
        return mServiceNetwork.deleteAllConfiguredNetworks();
    }

    @Override
    public Map getAppNetworkStats() {
        return mServiceNetwork.getAppNetworkStats();
    }

    @Override
    public String[] getIMEINumber() {
        return mServiceNetwork.getIMEINumber();
    }

    @Override
    public String[] getICCID() {
        return mServiceNetwork.getICCID();
    }

}
