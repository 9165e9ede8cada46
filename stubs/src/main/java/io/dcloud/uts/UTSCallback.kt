/*
 * Stand-in for uni-app's UTS runtime (host): a callback the page's script hands to a plugin
 * function. The runtime's part implements invoke; fnJS caches the Kotlin function the plugin wraps
 * it in. Not the real runtime.
 */
package io.dcloud.uts

abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}
