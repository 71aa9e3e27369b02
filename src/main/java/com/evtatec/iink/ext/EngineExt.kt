/*
 * Builds a parameter set that turns on strokes and glyphs in JIIX export, or returns null when the
 * engine gives no set.
 */
package com.evtatec.iink.ext

import com.evtatec.iink.Engine
import com.evtatec.iink.ParameterSet

fun Engine.buildDragAndDropParameterSet(): ParameterSet? =
    createParameterSet()?.also {
        it.setBoolean("export.jiix.strokes", true)
        it.setBoolean("export.jiix.glyphs", true)
    }
