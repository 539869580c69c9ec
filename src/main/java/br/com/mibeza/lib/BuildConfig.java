package br.com.mibeza.lib;

/**
 * The build's flags; DEBUG turns on the detailed logs.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
