/*
 * Stand-in for uni-app's Weex runtime (host): the attributes of a tag, by name. Not the real SDK.
 */
package com.taobao.weex.dom;

import java.util.HashMap;

public class WXAttr extends HashMap<String, Object> {
}
