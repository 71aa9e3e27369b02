/*
 * Closed set of list rows, each with a view type, an id and a payload.
 */
package com.evtatec.calculator.history

sealed class HistoryItem {

	abstract val type: Int

	abstract val id: Long

	abstract fun get(): Any

	companion object {
		const val DATE_VIEW_TYPE = 0
		const val HISTORY_ENTRY_VIEW_TYPE = 1
	}

}
