/*
 * Stand-in for the EasyFloat floating-window library: a small working replacement that makes
 * real overlay windows through WindowManager. Not the real library.
 */
package com.lzf.easyfloat.interfaces;

import android.view.MotionEvent;
import android.view.View;

/** What happens to one float. view is the float's window view. */
public interface OnFloatCallbacks {
    /** Reported by show(): isCreated false, with a message and no view, when no window was added. */
    void createdResult(boolean isCreated, String msg, View view);

    void show(View view);

    void hide(View view);

    void dismiss();

    /** Every touch event that reaches the float. */
    void touchEvent(View view, MotionEvent event);

    /** Each move of a drag, and the release or cancel that ends it. */
    void drag(View view, MotionEvent event);

    /** After the release or cancel that ended a drag. */
    void dragEnd(View view);
}
