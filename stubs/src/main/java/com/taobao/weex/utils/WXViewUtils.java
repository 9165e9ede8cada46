/*
 * Stand-in for uni-app's Weex runtime (host): screen sizes in pixels. Not the real SDK.
 */
package com.taobao.weex.utils;

import android.content.Context;
import android.view.WindowManager;

public class WXViewUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The whole display, system bars included. */
    public static int getFullScreenHeight(Context context) {
        return context.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds().height();
    }
}
