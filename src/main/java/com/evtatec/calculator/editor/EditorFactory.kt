/*
 * Builds iink editors in three steps: a renderer is made from the screen's horizontal and vertical
 * dpi, an editor is wrapped around it, and that editor then gets font metrics, a theme and a math
 * configuration name. One overload reads dpi and the stylesheet from the Context and passes no
 * render target. The other takes dpi, theme and render target directly and picks the configuration
 * by the middle-dot flag.
 */
package com.evtatec.calculator.editor

import android.content.Context
import android.graphics.Typeface

import com.evtatec.calculator.settings.Settings
import com.evtatec.calculator.stylesheet
import com.evtatec.iink.Editor
import com.evtatec.iink.Engine
import com.evtatec.iink.IRenderTarget2
import com.evtatec.iink.uireferenceimplementation.FontMetricsProvider

fun createEditor(
    context: Context,
    engine: Engine,
    typefaces: Map<String, Typeface>
): Editor {
    val metrics =
        requireNotNull(requireNotNull(context.resources).displayMetrics)

    // A null renderer here throws IllegalArgumentException instead of producing an editor.
    val renderer = requireNotNull(
        engine.createRenderer(
            metrics.xdpi,
            metrics.ydpi,
            null
        )
    )
    return engine.createEditor(renderer).apply {
        setFontMetricsProvider(FontMetricsProvider(metrics, typefaces))
        setTheme(stylesheet(context))
        configuration.setString("math.configuration.name", Settings.CALCULATOR_CONF_NAME)
    }
}

fun createEditor(
    engine: Engine,
    isMiddleDotEnabled: Boolean,
    xdpi: Float,
    ydpi: Float,
    fontMetricsProvider: FontMetricsProvider,
    renderTarget: IRenderTarget2,
    theme: String
): Editor {
    val renderer = requireNotNull(engine.createRenderer(xdpi, ydpi, renderTarget))
    return engine.createEditor(renderer).apply {
        setFontMetricsProvider(fontMetricsProvider)
        setTheme(theme)
        // When the flag is false, the editor uses the no-middle-dot calculator configuration.
        configuration.setString(
            "math.configuration.name",
            if (isMiddleDotEnabled) Settings.CALCULATOR_CONF_NAME else Settings.CALCULATOR_NO_MIDDLE_DOT_CONF_NAME
        )
    }
}
