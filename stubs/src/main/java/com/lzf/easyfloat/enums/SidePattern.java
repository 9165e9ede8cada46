/*
 * Stand-in for the EasyFloat floating-window library: a small working replacement that makes
 * real overlay windows through WindowManager. Not the real library.
 */
package com.lzf.easyfloat.enums;

/** Where a float goes after a drag. DEFAULT: it stays where it was dropped. */
public enum SidePattern {
    DEFAULT
}
