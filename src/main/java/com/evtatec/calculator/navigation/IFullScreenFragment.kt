/*
 * Contract for a full-screen fragment: a string-resource title plus an identifying tag.
 */
package com.evtatec.calculator.navigation

import androidx.annotation.StringRes

interface IFullScreenFragment {
    @get:StringRes
    val title: Int

    val fullScreenFragmentTag: String
}
