/*
 * Turns HTML text, given directly or as a string resource, into a Spanned, using the legacy-mode
 * Html.fromHtml on API 24 and up and the deprecated single-argument form below that.
 */
package com.evtatec.ktx

import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.text.Spanned
import androidx.annotation.StringRes

fun Resources.getHtml(str: String): Spanned {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(str)
    }
}

fun Resources.getHtml(@StringRes res: Int): Spanned {
    return getHtml(getString(res))
}
