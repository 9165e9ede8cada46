/*
 * Stand-in for uni-app's Weex runtime (host): the page instance that modules and components live
 * in. It holds the host Activity and hands the events that components fire on to whoever plays
 * the runtime's part. Not the real SDK.
 */
package com.taobao.weex;

import android.content.Context;

import java.util.Map;

public class WXSDKInstance {
    /** Receives the events components fire, as the page's script would. */
    public interface EventListener {
        void onEvent(String ref, String type, Map<String, Object> params);
    }

    private final Context context;
    private EventListener eventListener;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void fireEvent(String ref, String type, Map<String, Object> params) {
        if (eventListener != null) eventListener.onEvent(ref, type, params);
    }
}
