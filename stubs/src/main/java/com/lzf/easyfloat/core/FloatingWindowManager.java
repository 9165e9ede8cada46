/*
 * Stand-in for the EasyFloat floating-window library: a small working replacement that makes
 * real overlay windows through WindowManager. Not the real library.
 */
package com.lzf.easyfloat.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** The floats on screen, by tag. */
public final class FloatingWindowManager {
    public static final FloatingWindowManager INSTANCE = new FloatingWindowManager();

    private final Map<String, FloatingWindowHelper> windows = new HashMap<>();
    private Context context;

    private FloatingWindowManager() {
    }

    /** The float with this tag, or null when there is none. */
    public FloatingWindowHelper getHelper(String tag) {
        return windows.get(tag);
    }

    public void add(String tag, FloatingWindowHelper helper) {
        windows.put(tag, helper);
        context = helper.getFloatView().getContext().getApplicationContext();
    }

    public FloatingWindowHelper remove(String tag) {
        return windows.remove(tag);
    }

    /** The application context of the floats, for windows that belong to them (the close area). */
    public Context getContext() {
        return context;
    }
}
