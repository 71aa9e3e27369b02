/*
 * Builds a CSS-like stylesheet string for math rendering from the theme's ink and transient
 * colors, writing each as rgba with alpha converted to a 0–1 fraction with two decimals. Selection
 * rules reuse the same RGB but a fixed alpha.
 */
package com.evtatec.calculator

import android.content.Context
import android.graphics.Color
import androidx.core.content.res.ResourcesCompat
import java.util.Locale

private const val SELECTED_ALPHA = 153

/**
 * Locale.US forces a dot decimal separator regardless of device locale.
 */
fun Float.format(digits: Int): String = String.format(Locale.US, "%.${digits}f", this)

/**
 * Example: 153 / 255 = 0.6, formatted as "0.60"; 255 gives "1.00".
 */
private fun toPercentage(value255: Int) : String = (value255 / 255f).format(2)

fun stylesheet(context: Context, coloredTransient: Boolean = true): String {
    val resources = context.resources
    val theme = context.theme

    val inkColor: Int = ResourcesCompat.getColor(resources, R.color.inkColor, theme)
    // When coloredTransient is false, solved glyphs use the ink color, so they look the same as
    // written ink.
    val transientColor: Int = if (coloredTransient) {
        ResourcesCompat.getColor(resources, R.color.transientColor, theme)
    } else inkColor
    return """
    .math {
        font-family: MyScript-MathSymbols;
        color: rgba(${Color.red(inkColor)}, ${Color.green(inkColor)}, ${Color.blue(inkColor)}, ${toPercentage(Color.alpha(inkColor))});
    }

    .math-selection {
        color: rgba(${Color.red(inkColor)}, ${Color.green(inkColor)}, ${Color.blue(inkColor)}, ${toPercentage(SELECTED_ALPHA)});
    }

    glyph.math-solved {
        color: rgba(${Color.red(transientColor)}, ${Color.green(transientColor)}, ${Color.blue(transientColor)}, ${toPercentage(Color.alpha(transientColor))});
    }

    glyph.math-solved-selection {
        color: rgba(${Color.red(transientColor)}, ${Color.green(transientColor)}, ${Color.blue(transientColor)}, ${toPercentage(SELECTED_ALPHA)});
    }

    glyph.math-variable {
        font-style: italic;
    }
    """.trimIndent()
}
