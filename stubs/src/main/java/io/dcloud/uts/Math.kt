/*
 * Stand-in for uni-app's UTS runtime (host): the script Math object on UTS numbers. Not the real
 * runtime.
 */
package io.dcloud.uts

object Math {
    fun max(vararg values: Number): Number = values.maxOf { it.toDouble() }

    fun min(vararg values: Number): Number = values.minOf { it.toDouble() }

    fun floor(value: Number): Number = kotlin.math.floor(value.toDouble())
}
