/*
 * Stand-in for uni-app's UTS runtime (host): the script array that UTS code builds and passes
 * around, a plain list with the script-style members the plugin calls. Not the real runtime.
 */
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
    val length: Int
        get() = size

    /** Appends the items and returns the new length, as a script array does. */
    fun push(vararg items: E): Int {
        addAll(items)
        return size
    }

    fun includes(item: E): Boolean = contains(item)
}

/** Array literal of UTS code. */
fun <E> _uA(vararg items: E): UTSArray<E> {
    val array = UTSArray<E>()
    array.addAll(items)
    return array
}
