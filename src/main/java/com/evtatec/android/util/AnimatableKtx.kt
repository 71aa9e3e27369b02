/*
 * Loads a themed drawable resource into a toolbar navigation icon or an ImageView, optionally
 * starting its animation; if loading yields null, the view keeps its current drawable.
 */
package com.evtatec.android.util

import android.graphics.drawable.Animatable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat

fun Toolbar.setNavigationIcon(@DrawableRes drawableRes: Int, animated: Boolean) {
    ResourcesCompat.getDrawable(resources, drawableRes, context.theme)?.let { drawable ->
        navigationIcon = drawable
        // Starting after installing animates the drawable actually shown; non-Animatable drawables
        // are skipped.
        if (animated) (drawable as? Animatable)?.start()
    }
}

fun ImageView.setImageDrawable(@DrawableRes drawableRes: Int, animated: Boolean) {
    ResourcesCompat.getDrawable(resources, drawableRes, context.theme)?.let { drawable ->
        setImageDrawable(drawable)
        if (animated) (drawable as? Animatable)?.start()
    }
}
