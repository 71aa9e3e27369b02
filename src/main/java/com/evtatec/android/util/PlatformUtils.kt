/*
 * Helpers that send the user outside the app: reading the installed version name, opening the
 * store page for a package, and opening a web URL. Store opening tries the market: scheme first
 * and falls back to the https page.
 */
package com.evtatec.android.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.URLUtil
import androidx.annotation.StringRes

private const val TAG = "PlatformUtils"

/**
 * runCatching followed by getOrThrow rethrows any failure, such as an unknown package name; a null
 * versionName becomes "0.0.0".
 */
fun getVersionName(context: Context): String = runCatching {
    context.packageManager.getPackageInfo(context.packageName, 0)?.versionName ?: "0.0.0"
}.getOrThrow()

fun openPlayStore(context: Context) {
    openPlayStore(context, context.applicationContext.packageName)
}

fun openPlayStore(context: Context, packageName: String) {
    try {
        val url = "market://details?id=$packageName"
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // NEW_TASK lets a non-Activity context, such as the application context, start the
            // activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    } catch (e: ActivityNotFoundException) {
        // No store app available: fall back to the web page
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getPlayStoreURL(packageName)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // No browser either: nothing can show the page
        }
    }
}

fun getPlayStoreURL(packageName: String): String {
    return "https://play.google.com/store/apps/details?id=$packageName"
}

fun Context.openURL(@StringRes urlRes: Int) {
    openURL(getString(urlRes))
}

fun Context.openURL(url: String) {
    if (!URLUtil.isValidUrl(url)) {
        Log.e(TAG, "URL is not valid")
        return
    }

    val browseIntent = Intent(Intent.ACTION_VIEW)
        .setData(Uri.parse(url))
    // The browser starts only when some activity can handle the intent, so a device without one
    // ends here silently instead of throwing.
    if (browseIntent.resolveActivity(packageManager) != null) {
        startActivity(browseIntent)
    }
}
