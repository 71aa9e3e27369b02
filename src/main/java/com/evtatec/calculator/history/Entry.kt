/*
 * Holds one history record with its LaTeX text, ordered only by timestamp, plus UI selection and
 * removal flags kept outside equals.
 */
package com.evtatec.calculator.history

data class Entry(var id: String, var timestamp: Long, var hasMiddleDot: Boolean = false, var latex: String) :
	Comparable<Entry> {

	@Transient
	var selectionState: SelectionState = SelectionState.NOT_SELECTABLE

	var toBeRemoved: Boolean = false

	/**
	 * Compares timestamps only, so two unequal entries with the same time rank 0.
	 */
	override fun compareTo(other: Entry): Int = when {
		this.timestamp < other.timestamp -> -1
		this.timestamp == other.timestamp -> 0
		else -> 1
	}

	fun isSelected() = selectionState == SelectionState.SELECTED

	enum class SelectionState {
		NOT_SELECTABLE, DESELECTED, SELECTED
	}

}
