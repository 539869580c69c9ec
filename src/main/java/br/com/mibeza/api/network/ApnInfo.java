package br.com.mibeza.api.network;

/**
 * An access point name: its name and the access point it reaches.
 */
public class ApnInfo {
    private final String mName;
    private final String mApn;

    public ApnInfo(String name, String apn) {
        mName = name;
        mApn = apn;
    }

    public String getName() {
        return mName;
    }

    public String getApn() {
        return mApn;
    }
}
