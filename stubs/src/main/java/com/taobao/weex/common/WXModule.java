/*
 * Stand-in for uni-app's Weex runtime (host): the base of a Weex module. The runtime sets the
 * page instance before calling the module and forwards the host Activity's lifecycle to the
 * hooks below. Not the real SDK.
 */
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
