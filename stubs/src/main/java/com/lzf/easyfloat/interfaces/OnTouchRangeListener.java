/*
 * Stand-in for the EasyFloat floating-window library: a small working replacement that makes
 * real overlay windows through WindowManager. Not the real library.
 */
package com.lzf.easyfloat.interfaces;

import com.lzf.easyfloat.widget.BaseSwitchView;

/** Told by DragUtils.registerDragClose about the close area. */
public interface OnTouchRangeListener {
    /** The finger entered (true) or left (false) the close area. */
    void touchInRange(boolean inRange, BaseSwitchView view);

    /** The finger was lifted inside the close area. */
    void touchUpInRange();
}
