/*
 * Stand-in for the EasyFloat floating-window library: a small working replacement that makes
 * real overlay windows through WindowManager. Not the real library.
 */
package com.lzf.easyfloat.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lzf.easyfloat.core.FloatingWindowManager;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.interfaces.OnTouchRangeListener;
import com.lzf.easyfloat.widget.BaseSwitchView;

/** The close area at the bottom of the screen that a dragged float can be dropped on. */
public final class DragUtils {
    public static final DragUtils INSTANCE = new DragUtils();

    private WindowManager windowManager;
    private BaseSwitchView closeView;
    private int closeTop;
    private boolean inRange;

    private DragUtils() {
    }

    /**
     * Called with each drag event of a float: the first shows the close layout across the bottom
     * of the screen; touchInRange is reported as the finger enters or leaves it; the release hides
     * it and reports touchUpInRange when the finger was inside. The close window is an overlay
     * like the floats, so showPattern (ALL_TIME) needs nothing more.
     */
    public void registerDragClose(MotionEvent event, OnTouchRangeListener listener, int layoutId, ShowPattern showPattern) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean upInRange = inRange && action == MotionEvent.ACTION_UP;
            if (closeView != null) windowManager.removeView(closeView);
            closeView = null;
            inRange = false;
            if (upInRange) listener.touchUpInRange();
            return;
        }
        if (closeView == null) showClose(layoutId);
        boolean now = event.getRawY() >= closeTop;
        if (now != inRange) {
            inRange = now;
            listener.touchInRange(now, closeView);
        }
    }

    private void showClose(int layoutId) {
        Context context = FloatingWindowManager.INSTANCE.getContext();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        closeView = (BaseSwitchView) LayoutInflater.from(context).inflate(layoutId, null);
        int screenWidth = DisplayUtils.INSTANCE.getScreenWidth(context);
        closeView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        closeTop = DisplayUtils.INSTANCE.getScreenHeight(context) - closeView.getMeasuredHeight();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.RGBA_8888);
        params.gravity = Gravity.START | Gravity.TOP;
        params.y = closeTop;
        windowManager.addView(closeView, params);
    }
}
