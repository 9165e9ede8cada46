/*
 * Stand-in for the EasyFloat floating-window library: a small working replacement that makes
 * real overlay windows through WindowManager. Not the real library.
 */
package com.lzf.easyfloat.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;
import com.lzf.easyfloat.utils.DisplayUtils;

/**
 * One float: an overlay window holding the inflated layout. Its params use START|TOP gravity, so
 * params.x and params.y are the window's top-left corner on screen.
 */
public final class FloatingWindowHelper {
    private final OnFloatCallbacks callbacks;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private final DragFrame floatView;
    private final boolean dragEnable;
    private final int startX;
    private final int startY;

    /**
     * Inflates the layout, hands it to invokeView and adds the window where gravity and the
     * offsets put it (no vertical gravity counts as TOP).
     */
    public FloatingWindowHelper(Context context, int layoutId, OnInvokeView invokeView, OnFloatCallbacks callbacks,
                                int gravity, int offsetX, int offsetY, boolean immersionStatusBar, boolean dragEnable) {
        this.callbacks = callbacks;
        this.dragEnable = dragEnable;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        floatView = new DragFrame(context);
        LayoutInflater.from(context).inflate(layoutId, floatView, true);
        if (invokeView != null) invokeView.invoke(floatView.getChildAt(0));

        floatView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int freeX = DisplayUtils.INSTANCE.getScreenWidth(context) - floatView.getMeasuredWidth();
        int freeY = DisplayUtils.INSTANCE.getScreenHeight(context) - floatView.getMeasuredHeight();
        int horizontal = Gravity.getAbsoluteGravity(gravity, floatView.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        startX = offsetX + (horizontal == Gravity.RIGHT ? freeX : horizontal == Gravity.CENTER_HORIZONTAL ? freeX / 2 : 0);
        startY = offsetY + (vertical == Gravity.BOTTOM ? freeY : vertical == Gravity.CENTER_VERTICAL ? freeY / 2 : 0);

        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // Immersion: the float may cover the status bar.
        if (immersionStatusBar) {
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.x = startX;
        params.y = startY;
        windowManager.addView(floatView, params);
    }

    public WindowManager.LayoutParams getParams() {
        return params;
    }

    public View getFloatView() {
        return floatView;
    }

    public boolean isShow() {
        return floatView.getVisibility() == View.VISIBLE;
    }

    public void setVisible(boolean visible) {
        floatView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) callbacks.show(floatView);
        else callbacks.hide(floatView);
    }

    /** Moves the window's top-left corner to (x, y). */
    public void update(int x, int y) {
        params.x = x;
        params.y = y;
        windowManager.updateViewLayout(floatView, params);
    }

    /** Back to where the window was first put. */
    public void reset() {
        update(startX, startY);
    }

    /** Removes the window and reports dismiss. */
    public void remove() {
        windowManager.removeView(floatView);
        callbacks.dismiss();
    }

    /**
     * Reports every touch; a move past the touch slop starts a drag that takes the touch from the
     * layout's views (so a drag is never a click) and moves the window with the finger.
     */
    private final class DragFrame extends FrameLayout {
        private final int touchSlop;
        private float downRawX;
        private float downRawY;
        private int downX;
        private int downY;
        private boolean dragging;

        DragFrame(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            callbacks.touchEvent(this, event);
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return track(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            track(event);
            return true;
        }

        /** Returns whether a drag holds the touch. */
        private boolean track(MotionEvent event) {
            if (!dragEnable) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    downX = params.x;
                    downY = params.y;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downRawX;
                    float dy = event.getRawY() - downRawY;
                    if (!dragging && Math.hypot(dx, dy) < touchSlop) break;
                    dragging = true;
                    update(downX + (int) dx, downY + (int) dy);
                    callbacks.drag(this, event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!dragging) break;
                    dragging = false;
                    callbacks.drag(this, event);
                    callbacks.dragEnd(this);
                    break;
            }
            return dragging;
        }
    }
}
