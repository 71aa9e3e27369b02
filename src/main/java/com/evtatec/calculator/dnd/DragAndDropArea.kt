package com.evtatec.calculator.dnd

/**
 * Drags carry their area as local state and only this app's listeners accept them, so no flag is
 * needed.
 */
const val CALCULATOR_DRAG_FLAGS = 0

/**
 * Where a drag started or ended.
 */
enum class DragAndDropArea { NONE, EDITOR, MEMORY }
