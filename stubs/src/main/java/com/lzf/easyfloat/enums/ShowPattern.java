/*
 * Stand-in for the EasyFloat floating-window library: a small working replacement that makes
 * real overlay windows through WindowManager. Not the real library.
 */
package com.lzf.easyfloat.enums;

/** When a float is shown. ALL_TIME: over every app, in the foreground and in the background. */
public enum ShowPattern {
    ALL_TIME
}
