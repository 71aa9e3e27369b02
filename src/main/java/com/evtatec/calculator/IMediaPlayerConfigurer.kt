/*
 * Supplies a progress animation tick; Provider hands out a configurer.
 */
package com.evtatec.calculator

fun interface IMediaPlayerConfigurer {

    fun getProgressAnimationTick(): Long

    fun interface Provider {

        fun getMediaPlayerConfigurer(): IMediaPlayerConfigurer
    }
}
