/*
 * Binds to the terminal's device service and hands out its reader, installer and network parts.
 * connect must run before any getter, because until then the service field is null.
 */
package br.com.mibeza.lib.provider;

import android.content.Context;

import br.com.mibeza.api.installer.Installer;
import br.com.mibeza.api.network.Network;
import br.com.mibeza.lib.service.remotes.CipurseRemote;
import br.com.mibeza.lib.service.remotes.MifareRemote;

import com.pos.sdk.service.DeviceService;

/**
 * Binds to the terminal's device service and hands on its parts.
 */
public class ServiceDeviceProvider {
    private DeviceService mDeviceService;

    public void connect(Context context) {
        mDeviceService = DeviceService.bind(context);
    }

    public MifareRemote getMifare() {
        return mDeviceService.getReader();
    }

    /**
     * Returns the same reader object as getMifare, since that reader serves both interfaces.
     */
    public CipurseRemote getCipurse() {
        return mDeviceService.getReader();
    }

    public Installer getInstaller() {
        return mDeviceService.getInstaller();
    }

    public Network getNetwork() {
        return mDeviceService.getNetwork();
    }
}
