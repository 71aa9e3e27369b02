/*
 * Wraps a possibly null value, where null means absent, and empty results share one cached
 * instance.
 */
package com.evtatec.util

import kotlin.jvm.JvmStatic

class Optional2<T> private constructor(private val obj: T?) {
    val isPresent: Boolean
        get() = obj != null

    /**
     * Returns null rather than throwing when no value is held.
     */
    fun get(): T? {
        return obj
    }

    fun orElse(other: T?): T? = obj ?: other

    companion object {
        private val EMPTY: Optional2<Any> = Optional2<Any>(null)
        @JvmStatic
        fun <T> empty(): Optional2<T> {
            // The unchecked cast holds because the shared instance only ever stores null.
            return EMPTY as Optional2<T>
        }

        @JvmStatic
        fun <T> of(obj: T): Optional2<T> {
            return Optional2(obj)
        }

        @JvmStatic
        fun <T> ofNullable(obj: T?): Optional2<T> {
            return if (obj == null) empty() else of(obj)
        }
    }
}
