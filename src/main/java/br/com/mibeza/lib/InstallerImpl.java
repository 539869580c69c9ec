/*
 * Forwards package install, package uninstall and system CA certificate install requests to an
 * Installer delegate taken from ServiceDeviceProvider at construction. In debug builds it logs the
 * arguments first. Each method returns the delegate's result code unchanged.
 */
package br.com.mibeza.lib;

import android.content.Context;
import android.util.Log;

import br.com.mibeza.api.installer.Installer;
import br.com.mibeza.lib.provider.ServiceDeviceProvider;

public class InstallerImpl extends Installer {
    private static final boolean DEBUG = BuildConfig.DEBUG;
    /**
     * Uses the base Installer class name, so these log lines appear under that tag rather than
     * under InstallerImpl.
     */
    public static final String TAG = Installer.class.getSimpleName();
    private final Installer mInstall;
    private Context mContext;

    public InstallerImpl(Context context) {
        mContext = context;
        ServiceDeviceProvider serviceDeviceProvider = new ServiceDeviceProvider();
        serviceDeviceProvider.connect(mContext);
        // All three operations go through this delegate, which is requested only after the
        // provider has been connected with the context.
        this.mInstall = serviceDeviceProvider.getInstaller();
    }

    @Override
    public int uninstallApk(String appName) {
        if (DEBUG) {
            Log.d(TAG, "Uninstall start: ");
            Log.d(TAG, "Package to uninstall: " + appName);
        }
        return mInstall.uninstallApk(appName);
    }

    @Override
    public int installSystemCertificationAuthority(String certPath, String certFileName) {
        if (DEBUG) {
            Log.d(TAG, "Install certification start: ");
            Log.d(TAG, "Cert path to install: " + certPath);
            Log.d(TAG, "Cert filename to install: " + certFileName);
        }
        return mInstall.installSystemCertificationAuthority(certPath, certFileName);
    }

    @Override
    public int install(String appName) {
        if (DEBUG) {
            Log.d(TAG, "Install start: ");
            Log.d(TAG, "App to install: " + appName);
        }
        return mInstall.install(appName);
    }
}
