/*
 * Stand-in for the DCloud ad SDK (ad service): a drama page, shown through its fragment.
 * Not the real SDK.
 */
package io.dcloud.sdk.core.v3.drama;

import androidx.fragment.app.Fragment;

public interface DCDramaPage {
    Fragment getFragment();

    void setLoadListener(DCDramaPageLoaderListener listener);

    void setDramaAdListener(DCDramaAdListener listener);
}
