/*
 * Shared constants: the editor extensions' log tag and the math part type name.
 */
package com.evtatec.iink.ext

object EditorExt {
    const val TAG = "Editor"
    const val MATH_PART_TYPE = "Math"
}
