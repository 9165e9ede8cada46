/*
 * Stand-in for uni-app's Weex runtime (host): layout constants; a dimension the layout leaves
 * open is NaN. Not the real SDK.
 */
package com.taobao.weex.dom;

public class CSSConstants {
    public static boolean isUndefined(float value) {
        return Float.isNaN(value);
    }
}
