/*
 * List header item for one DateSlice.
 */
package com.evtatec.calculator.history

data class HistoryDateItem(val dateSlice: DateSlice) : HistoryItem() {

	override val type: Int = DATE_VIEW_TYPE

	/**
	 * Negating the ordinal gives ids of zero or below, e.g. ordinal 3 gives -3.
	 */
	override val id: Long
		get() = -dateSlice.ordinal.toLong()

	override fun get(): DateSlice = dateSlice

}
