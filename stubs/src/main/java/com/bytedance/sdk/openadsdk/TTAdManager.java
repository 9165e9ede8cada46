/*
 * Stand-in for the CSJ ad SDK's ad manager (ad service): not the real SDK. Reports the versions of
 * this stand-in SDK and of its mediation plugin.
 */
package com.bytedance.sdk.openadsdk;

public final class TTAdManager {
    private static final String SDK_VERSION = "1.0.0";
    private static final String PLUGIN_VERSION = "1.0.0";

    TTAdManager() {
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public String getPluginVersion() {
        return PLUGIN_VERSION;
    }
}
