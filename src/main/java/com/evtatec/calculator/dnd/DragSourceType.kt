package com.evtatec.calculator.dnd

/**
 * What was hit at the start of a drag: a number that can be dragged, something that cannot, or
 * nothing.
 */
enum class DragSourceType { NUMERIC, OTHER, EMPTY }
