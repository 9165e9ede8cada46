/*
 * Stand-in for the EasyFloat floating-window library: a small working replacement that makes
 * real overlay windows through WindowManager. Not the real library.
 */
package com.lzf.easyfloat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** Root of a drag-close layout: the area a float is dropped on to close it. */
public class BaseSwitchView extends LinearLayout {
    public BaseSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
