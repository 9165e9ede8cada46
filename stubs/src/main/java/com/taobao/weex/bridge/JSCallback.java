/*
 * Stand-in for uni-app's Weex runtime (host): a function the page's script passed to a module
 * method. invoke answers once; invokeAndKeepAlive answers and keeps the function for later
 * answers. Not the real SDK.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
