/*
 * Stand-in for the CSJ ad SDK's mediation manager of a loaded ad (ad service): not the real SDK.
 */
package com.bytedance.sdk.openadsdk.mediation.manager;

public interface MediationBaseManager {
    /**
     * The winning bid's eCPM, or null when mediation gave none.
     */
    MediationAdEcpmInfo getBestEcpm();
}
