/*
 * Stand-in for the CSJ ad SDK's TTFullScreenVideoAd (ad service): not the real SDK. A full screen video ad whose
 * mediation manager tells the best eCPM of the networks that bid for it.
 */
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public interface TTFullScreenVideoAd {
    MediationBaseManager getMediationManager();
}
