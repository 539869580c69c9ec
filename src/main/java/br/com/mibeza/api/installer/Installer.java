package br.com.mibeza.api.installer;

/**
 * Silent package installs and system certificate authorities; 0 is success.
 */
public abstract class Installer {
    public abstract int uninstallApk(String appName);

    public abstract int installSystemCertificationAuthority(String certPath, String certFileName);

    public abstract int install(String appName);
}
