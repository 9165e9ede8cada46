/*
 * Stand-in for the DCloud ad SDK (ad service): loads the drama service for a slot. It answers on
 * the main looper, as the SDK does. Not the real SDK.
 */
package io.dcloud.sdk.core.v3.drama;

import android.app.Activity;
import android.os.Handler;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;

public class DCDramaLoader {
    private final Activity activity;

    public DCDramaLoader(Activity activity) {
        this.activity = activity;
    }

    public void load(DCloudAOLSlot slot, DCDramaPageLoadListener listener) {
        new Handler(activity.getMainLooper()).post(() -> listener.onDramaPageLoad(new DCDramaService(slot)));
    }
}
