/*
 * Stand-in for the DCloud ad SDK (ad service): the loaded drama service that hands out pages.
 * Not the real SDK.
 */
package io.dcloud.sdk.core.v3.drama;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;

import java.util.Map;

public class DCDramaService {
    private final DCloudAOLSlot slot;

    public DCDramaService(DCloudAOLSlot slot) {
        this.slot = slot;
    }

    public DCDramaPage getDramaHomePage(int freeCount, int lockCount, Map<String, String> callbackMap) {
        return new DCDramaHomePage(slot, freeCount, lockCount, callbackMap);
    }
}
