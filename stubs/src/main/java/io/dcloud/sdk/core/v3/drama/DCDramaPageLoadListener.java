/*
 * Stand-in for the DCloud ad SDK (ad service): the answer to DCDramaLoader.load. Not the real SDK.
 */
package io.dcloud.sdk.core.v3.drama;

import androidx.annotation.NonNull;

import org.json.JSONArray;

public interface DCDramaPageLoadListener {
    void onDramaPageLoad(@NonNull DCDramaService dramaService);

    void onError(int code, String message, JSONArray dramaPageInfoJson);
}
