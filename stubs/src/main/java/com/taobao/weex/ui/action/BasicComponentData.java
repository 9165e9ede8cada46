/*
 * Stand-in for uni-app's Weex runtime (host): what the runtime knows of a tag when it creates its
 * component: the ref its events are sent under and its attributes. Not the real SDK.
 */
package com.taobao.weex.ui.action;

import com.taobao.weex.dom.WXAttr;

public class BasicComponentData {
    private final String mRef;
    private final WXAttr mAttrs = new WXAttr();

    public BasicComponentData(String ref) {
        mRef = ref;
    }

    public String getRef() {
        return mRef;
    }

    public WXAttr getAttrs() {
        return mAttrs;
    }
}
