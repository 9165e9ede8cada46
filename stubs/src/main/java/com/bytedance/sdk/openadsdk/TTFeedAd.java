/*
 * Stand-in for the CSJ ad SDK's TTFeedAd (ad service): not the real SDK. A feed ad whose
 * mediation manager tells the best eCPM of the networks that bid for it.
 */
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public interface TTFeedAd {
    MediationBaseManager getMediationManager();
}
