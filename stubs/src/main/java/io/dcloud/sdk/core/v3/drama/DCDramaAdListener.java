/*
 * Stand-in for the DCloud ad SDK (ad service): what the ads inside a drama page report.
 * Not the real SDK.
 */
package io.dcloud.sdk.core.v3.drama;

import org.json.JSONObject;

public interface DCDramaAdListener {
    void onSkip();

    void onReward(JSONObject verify);

    void onVideoPlayEnd();

    void onShow();

    void onClick();

    void onClose();

    void onShowError(int code, String message);

    void onLoadSuccess();

    void onLoadFail(int code, String message, JSONObject dramaInfo);
}
