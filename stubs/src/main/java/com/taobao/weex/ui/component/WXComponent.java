/*
 * Stand-in for uni-app's Weex runtime (host): the base of a native component the runtime creates
 * for a tag of the page. Not the real SDK.
 */
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXAttr;
import com.taobao.weex.layout.ContentBoxMeasurement;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.Map;

public abstract class WXComponent<T extends View> {
    private final WXSDKInstance mInstance;
    private final BasicComponentData mData;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        mInstance = instance;
        mData = basicComponentData;
    }

    protected abstract T initComponentHostView(@NonNull Context context);

    /** Called by the runtime once the component is created, before it attaches the host view. */
    public void createView() {
        mHost = initComponentHostView(getContext());
    }

    public T getHostView() {
        return mHost;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    public WXSDKInstance getInstance() {
        return mInstance;
    }

    public WXAttr getAttrs() {
        return mData.getAttrs();
    }

    public void setContentBoxMeasurement(ContentBoxMeasurement contentBoxMeasurement) {
    }

    public void fireEvent(String type) {
        fireEvent(type, null);
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mInstance.fireEvent(mData.getRef(), type, params);
    }

    /** The runtime drops the component: its host view is no longer its own. */
    public void destroy() {
        mHost = null;
    }
}
