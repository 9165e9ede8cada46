/*
 * Stand-in for uni-app's Weex runtime (host): the engine's module base that the plugin's Weex
 * module extends. Not the real SDK.
 */
package com.taobao.weex;

import com.taobao.weex.common.WXModule;

public class WXSDKEngine {
    /** A module the runtime destroys together with its page. */
    public abstract static class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}
