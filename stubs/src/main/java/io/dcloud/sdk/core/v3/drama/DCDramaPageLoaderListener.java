/*
 * Stand-in for the DCloud ad SDK (ad service): how loading a drama page's content ends.
 * Not the real SDK.
 */
package io.dcloud.sdk.core.v3.drama;

public interface DCDramaPageLoaderListener {
    void onError(int code, String message);

    void onSuccess();
}
