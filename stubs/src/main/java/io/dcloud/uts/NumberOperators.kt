/*
 * Stand-in for uni-app's UTS runtime (host): the operators UTS code uses on its Number values,
 * whatever boxed type each one holds. Not the real runtime.
 */
package io.dcloud.uts

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.plus(other: Number): Number =
    if (this is Int && other is Int) this + other else toDouble() + other.toDouble()
