/*
 * Stand-in for the CSJ ad SDK's Bridge, the interface its internal objects implement to cross
 * between the SDK and its plugins (ad service): not the real SDK.
 */
package com.bykv.vk.openvk.api.proto;

public interface Bridge {
}
