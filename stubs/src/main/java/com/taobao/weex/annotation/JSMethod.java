/*
 * Stand-in for uni-app's Weex runtime (host): marks the module methods the page's script may
 * call, and whether the runtime calls them on the UI thread. Not the real SDK.
 */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    boolean uiThread() default true;
}
