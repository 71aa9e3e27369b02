/*
 * Holds the editor margins in millimetres, one value for each side.
 */
package com.evtatec.calculator.editor

data class EditorMargins(
    val leftMarginMM: Float,
    val topMarginMM: Float,
    val rightMarginMM: Float,
    val bottomMarginMM: Float
)
