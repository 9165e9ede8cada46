/*
 * Stand-in for the DCloud ad SDK (ad service): the home page the service hands out. Its fragment
 * is a plain placeholder that shows the slot and counts it was built from; the listeners it is
 * handed are kept so whoever plays the SDK's part can call them. Not the real SDK.
 */
package io.dcloud.sdk.core.v3.drama;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;

import java.util.Map;

public class DCDramaHomePage implements DCDramaPage {
    private final DCloudAOLSlot slot;
    private final int freeCount;
    private final int lockCount;
    private final Map<String, String> callbackMap;
    private final PlaceholderFragment fragment = new PlaceholderFragment();
    private DCDramaPageLoaderListener loadListener;
    private DCDramaAdListener dramaAdListener;

    public DCDramaHomePage(DCloudAOLSlot slot, int freeCount, int lockCount, Map<String, String> callbackMap) {
        this.slot = slot;
        this.freeCount = freeCount;
        this.lockCount = lockCount;
        this.callbackMap = callbackMap;
        fragment.page = this;
    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }

    @Override
    public void setLoadListener(DCDramaPageLoaderListener listener) {
        loadListener = listener;
    }

    @Override
    public void setDramaAdListener(DCDramaAdListener listener) {
        dramaAdListener = listener;
    }

    public DCloudAOLSlot getSlot() {
        return slot;
    }

    public int getFreeCount() {
        return freeCount;
    }

    public int getLockCount() {
        return lockCount;
    }

    public Map<String, String> getCallbackMap() {
        return callbackMap;
    }

    public DCDramaPageLoaderListener getLoadListener() {
        return loadListener;
    }

    public DCDramaAdListener getDramaAdListener() {
        return dramaAdListener;
    }

    public static class PlaceholderFragment extends Fragment {
        private DCDramaHomePage page;

        public DCDramaHomePage getPage() {
            return page;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(inflater.getContext());
            if (page != null) {
                text.setText("drama " + page.slot.getAdpid() + " free " + page.freeCount + " lock " + page.lockCount);
            }
            return text;
        }
    }
}
