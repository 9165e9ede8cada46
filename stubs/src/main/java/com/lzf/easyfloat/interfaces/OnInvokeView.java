/*
 * Stand-in for the EasyFloat floating-window library: a small working replacement that makes
 * real overlay windows through WindowManager. Not the real library.
 */
package com.lzf.easyfloat.interfaces;

import android.view.View;

/** Receives the layout view of a float once it is inflated, before its window is added. */
public interface OnInvokeView {
    void invoke(View view);
}
