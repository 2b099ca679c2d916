// Stand-in for the outside SDK's client (not served by any registry): only what this library calls.
package com.bokecc.sskt.base;

public class CCAtlasClient {

    private static final CCAtlasClient INSTANCE = new CCAtlasClient();

    public static CCAtlasClient getInstance() {
        return INSTANCE;
    }

    /**
     * The room server's base URL, ending in "/": the system property cc.domain.url, which a run
     * points at this machine.
     */
    public String getDomainUrl() {
        return System.getProperty("cc.domain.url");
    }
}
