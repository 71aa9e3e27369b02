/*
 * Classifies content blocks by their type strings and child structure. isFormattedNumber exports
 * the block to JIIX through the editor and reads the parsed result. The fraction and signed-number
 * checks test a parent block for numeric leaf children, and the child variants run the same check
 * on the block's parent.
 */
package com.evtatec.iink.ext

import com.evtatec.iink.ContentBlock
import com.evtatec.iink.Editor
import com.evtatec.iink.MimeType
import com.evtatec.iink.ext.jiix.JIIX

fun ContentBlock.isFormattedNumber(editor: Editor): Boolean =
    with(JIIX.fromString(editor.export_(this, MimeType.JIIX))) {
        this?.isFormattedNumber ?: false || expressions.first()?.isFormattedNumber ?: false
    }

fun ContentBlock.isNumeric(): Boolean = type == "number"

fun ContentBlock.isFractionParent(): Boolean {
    if (type != "fraction") return false
    // Exactly two children are required: the first is the numerator and the last is the
    // denominator, so a fraction with a nested fraction as numerator is rejected.
    if (children.size != 2) return false
    with(children.first()) {
        // numerator must be a numeric leaf
        if (children.isNotEmpty() || !isNumeric()) return false
    }
    with(children.last()) {
        // denominator must be a numeric leaf
        if (children.isNotEmpty() || !isNumeric()) return false
    }
    return true
}

fun ContentBlock.isFractionChild(): Boolean = parent.isFractionParent()

fun ContentBlock.isSignedNumberParent(): Boolean {
    if (type != "+" && type != "-") return false
    if (children.size != 1) return false
    return children.first().isNumeric()
}

/**
 * A block without a parent yields false.
 */
fun ContentBlock.isSignedNumberChild(): Boolean = parent?.isSignedNumberParent() ?: false
