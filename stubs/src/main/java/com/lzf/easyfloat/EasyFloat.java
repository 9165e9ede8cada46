/*
 * Stand-in for the EasyFloat floating-window library: a small working replacement that makes
 * real overlay windows through WindowManager. Not the real library.
 */
package com.lzf.easyfloat;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.lzf.easyfloat.core.FloatingWindowHelper;
import com.lzf.easyfloat.core.FloatingWindowManager;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;
import com.lzf.easyfloat.permission.PermissionFragment;
import com.lzf.easyfloat.permission.PermissionUtils;

/** Floats by tag. Calls for a tag that has no float do nothing. */
public final class EasyFloat {
    private EasyFloat() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static void show(String tag) {
        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.getHelper(tag);
        if (helper != null) helper.setVisible(true);
    }

    public static void hide(String tag) {
        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.getHelper(tag);
        if (helper != null) helper.setVisible(false);
    }

    public static boolean isShow(String tag) {
        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.getHelper(tag);
        return helper != null && helper.isShow();
    }

    public static View getFloatView(String tag) {
        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.getHelper(tag);
        return helper == null ? null : helper.getFloatView();
    }

    /** Puts the float back where it was first shown. */
    public static void updateFloat(String tag) {
        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.getHelper(tag);
        if (helper != null) helper.reset();
    }

    /** Moves the float's top-left corner to (x, y). */
    public static void updateFloat(String tag, int x, int y) {
        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.getHelper(tag);
        if (helper != null) helper.update(x, y);
    }

    public static void dismiss(String tag) {
        dismiss(tag, false);
    }

    /** Removes the float at once and reports dismiss; with no exit animations, force changes nothing. */
    public static void dismiss(String tag, boolean force) {
        FloatingWindowHelper helper = FloatingWindowManager.INSTANCE.remove(tag);
        if (helper != null) helper.remove();
    }

    /** One float's settings; show() makes it. registerCallbacks and setLayout are required. */
    public static final class Builder {
        private final Context context;
        private String tag;
        private int layoutId;
        private OnInvokeView invokeView;
        private OnFloatCallbacks callbacks;
        private int gravity = Gravity.START | Gravity.TOP;
        private int offsetX;
        private int offsetY;
        private boolean immersionStatusBar;
        private boolean dragEnable = true;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** Overlay windows stay over every app, which is ALL_TIME, the one pattern used. */
        public Builder setShowPattern(ShowPattern showPattern) {
            return this;
        }

        /** Floats stay where they are dropped, which is DEFAULT, the one pattern used. */
        public Builder setSidePattern(SidePattern sidePattern) {
            return this;
        }

        /** No show or hide animations are played; null (none) is the one value used. */
        public Builder setAnimator(Animator animator) {
            return this;
        }

        /** Windows keep their top-left corner when their layout changes: START|TOP, the one value used. */
        public Builder setLayoutChangedGravity(int layoutChangedGravity) {
            return this;
        }

        public Builder setImmersionStatusBar(boolean immersionStatusBar) {
            this.immersionStatusBar = immersionStatusBar;
            return this;
        }

        /** Whether touches drag the float (they do by default). */
        public Builder setDragEnable(boolean dragEnable) {
            this.dragEnable = dragEnable;
            return this;
        }

        public Builder setGravity(int gravity, int offsetX, int offsetY) {
            this.gravity = gravity;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            return this;
        }

        public Builder setLayout(int layoutId, OnInvokeView invokeView) {
            this.layoutId = layoutId;
            this.invokeView = invokeView;
            return this;
        }

        public Builder registerCallbacks(OnFloatCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        /**
         * Adds the window and reports createdResult. With an Activity and no overlay permission, the
         * user is first sent to the system's overlay-permission screen.
         */
        public void show() {
            if (!PermissionUtils.checkPermission(context) && context instanceof Activity) {
                PermissionFragment.request((Activity) context, this::add);
            } else add();
        }

        /** Fails without overlay permission or when the tag is taken. */
        private void add() {
            if (!PermissionUtils.checkPermission(context)) {
                callbacks.createdResult(false, "No permission to draw overlays", null);
                return;
            }
            if (FloatingWindowManager.INSTANCE.getHelper(tag) != null) {
                callbacks.createdResult(false, "A float tagged " + tag + " exists", null);
                return;
            }
            FloatingWindowHelper helper = new FloatingWindowHelper(context, layoutId, invokeView, callbacks,
                    gravity, offsetX, offsetY, immersionStatusBar, dragEnable);
            FloatingWindowManager.INSTANCE.add(tag, helper);
            callbacks.createdResult(true, null, helper.getFloatView());
        }
    }
}
