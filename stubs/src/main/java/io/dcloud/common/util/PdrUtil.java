/*
 * Stand-in for uni-app's runtime (host) utilities. Not the real SDK.
 */
package io.dcloud.common.util;

public class PdrUtil {
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().length() == 0;
    }
}
