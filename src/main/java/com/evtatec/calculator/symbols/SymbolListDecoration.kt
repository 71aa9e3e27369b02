/*
 * Draws a thin coloured bar under each row of a list except the last. getItemOffsets reserves room
 * under a row and onDraw paints into that room. Both ask hasDivider, so the space and the bar
 * always go to the same rows.
 */
package com.evtatec.calculator.symbols

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a divider of the given colour and thickness (px) below every row but the last.
 */
class SymbolListDecoration(@ColorInt color: Int, private val size: Float) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { this.color = color }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The size is cut to whole pixels for the gap, so 2.7 reserves 2 px.
        if (hasDivider(view, parent)) outRect.set(0, 0, 0, size.toInt()) else outRect.setEmpty()
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (hasDivider(child, parent)) {
                val top = child.bottom.toFloat()
                // The bar sits just under the child's bottom edge and is as wide as the child.
                c.drawRect(child.left.toFloat(), top, child.right.toFloat(), top + size, paint)
            }
        }
    }

    private fun hasDivider(view: View, parent: RecyclerView): Boolean {
        val position = parent.getChildAdapterPosition(view)
        // With 5 items, positions 0 to 3 get a bar. With no adapter the limit is -1, so no row
        // gets one. A view with no position, such as one being removed, gets none.
        return position != RecyclerView.NO_POSITION && position < (parent.adapter?.itemCount ?: 0) - 1
    }
}
