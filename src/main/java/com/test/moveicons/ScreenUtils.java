package com.test.moveicons;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

/** Screen sizes in pixels. */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** {width, height} of the whole display an attached overlay view is on. */
    public static int[] getOverlaySize(View view) {
        DisplayMetrics metrics = new DisplayMetrics();
        view.getDisplay().getRealMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
