/*
 * Stand-in for the CSJ ad SDK's entry point (ad service): not the real SDK. It hands out the ad
 * manager that reports which SDK and mediation plugin versions are running.
 */
package com.bytedance.sdk.openadsdk;

public final class TTAdSdk {
    private static final TTAdManager AD_MANAGER = new TTAdManager();

    private TTAdSdk() {
    }

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }
}
