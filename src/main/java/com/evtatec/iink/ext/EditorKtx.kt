package com.evtatec.iink.ext

import android.util.Log
import com.evtatec.calculator.dnd.DragSourceType
import com.evtatec.iink.ContentBlock
import com.evtatec.iink.ConversionState
import com.evtatec.iink.DragAndDropSession
import com.evtatec.iink.Editor
import com.evtatec.iink.EditorPriv
import com.evtatec.iink.MimeType
import com.evtatec.iink.ParameterSet
import com.evtatec.iink.ext.jiix.JIIX
import java.io.IOException

fun Editor.selectedDraggedBlockAt(x: Float, y: Float): Pair<ContentBlock?, DragSourceType> {
    // A failing hit test is logged and treated as no hit, which yields EMPTY.
    val hitBlock = try {
        hitBlock(x, y)
    } catch (e: Exception) {
        Log.e(EditorExt.TAG, "Error while hitting block at ($x, $y)", e)
        null
    }

    val result: Pair<ContentBlock?, DragSourceType> = hitBlock?.run {
        // Hitting the root selects the whole expression, so only sub-blocks can be dragged.
        if (id != rootBlock?.id) {
            // hit block is a valid subpart of the current expression
            if (isNumeric() || isFormattedNumber(this@selectedDraggedBlockAt)) {
                // hit block is part of a formatted number
                val formattedNumberId = this@selectedDraggedBlockAt.findFormattedNumber(this)
                
                // Drags the outermost formatted number rather than the single digit or leaf that
                // was hit.
                val draggedBlock = getBlockById(formattedNumberId)
                Pair(draggedBlock, DragSourceType.NUMERIC)
            } else {
                Pair(null, DragSourceType.OTHER)
            }
        } else {
            // hit block is the full expression
            Pair(null, DragSourceType.EMPTY)
        }
    } ?: Pair(null, DragSourceType.EMPTY)

    with(result.first) {
        if (this != null) {
            // Now that we selected the part of the expression, we need to check if this part of the expression contains a "?"
            val exportedText = export_(this, MimeType.TEXT)
            if (exportedText.contains("?")) {
                // Such a part is never draggable and is reported as OTHER with no block.
                return Pair(null, DragSourceType.OTHER)
            }
        }
    }

    return result
}

/**
 * Climbs to the highest ancestor whose JIIX export is a single formatted-number expression. It
 * stops at the first parent that fails this test or fails to export, and keeps the last matching
 * id.
 */
private fun Editor.findFormattedNumber(hitBlock: ContentBlock): String {
    var id = hitBlock.id
    hitBlock.parent?.let {
        try {
            val jiix = JIIX.fromString(export_(it, MimeType.JIIX))
            val expressionCount = jiix?.expressions?.size ?: 0
            // A parent holding two or more expressions ends the climb, even when one of them is a
            // formatted number.
            if (expressionCount == 1 && jiix?.expressions?.first()?.isFormattedNumber == true) {
                // block is leaf of the formatted number so traverse up to find the formatted number
                id = findFormattedNumber(it)
            }
        } catch (e: IllegalStateException) {
            // some extraction problems occurred
            Log.e(EditorExt.TAG, "something went wrong during export", e)
        }
    }
    return id
}

fun Editor.createDragAndDropSession(): DragAndDropSession? {
    return EditorPriv.createDragAndDropSession(this)
}

fun Editor.getDragAndDropSession(): DragAndDropSession? {
    return EditorPriv.getDragAndDropSession(this)
}

/**
 * Export all the editor's content.
 *
 * @see [com.evtatec.iink.Editor.export_]
 */
@Throws(IOException::class)
fun Editor.exportAll(mimeType: MimeType, parameterSet: ParameterSet? = null): String = export_(null, mimeType, parameterSet).orEmpty()

/**
 * Copy all the editor's content to the clipboard.
 *
 * @see [com.evtatec.iink.Editor.copy]
 */
fun Editor.copyAll() = copy(null)

/**
 * Convert all the editor's content.
 * @param conversionState the target [ConversionState]
 *
 * @see [com.evtatec.iink.Editor.convert]
 */
fun Editor.convertAll(conversionState: ConversionState) = convert(null, conversionState)
