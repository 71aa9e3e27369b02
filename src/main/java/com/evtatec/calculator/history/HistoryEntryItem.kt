/*
 * List row wrapping one Entry, identified by its timestamp.
 */
package com.evtatec.calculator.history

data class HistoryEntryItem(val item: Entry) : HistoryItem() {

	override val type: Int = HISTORY_ENTRY_VIEW_TYPE

	override val id: Long
		get() = item.timestamp

	override fun get(): Entry = item

}
