/*
 * Turns history entries into one flat display list, newest first, with a date-bucket header
 * inserted before the first entry of each bucket. Bucket start instants are computed once from
 * moment, using the default time zone and locale. Each entry is then tested against them from the
 * newest boundary to the oldest. Entries are copied, so selection state is set on the copies and
 * not on the inputs.
 */
package com.evtatec.calculator.history

import com.evtatec.calculator.history.DateSlice.FUTURE
import com.evtatec.calculator.history.DateSlice.LAST_MONTH
import com.evtatec.calculator.history.DateSlice.LAST_WEEK
import com.evtatec.calculator.history.DateSlice.OLDER
import com.evtatec.calculator.history.DateSlice.THIS_MONTH
import com.evtatec.calculator.history.DateSlice.THIS_WEEK
import com.evtatec.calculator.history.DateSlice.THIS_YEAR
import com.evtatec.calculator.history.DateSlice.TODAY
import com.evtatec.calculator.history.DateSlice.YESTERDAY
import com.evtatec.calculator.history.Entry.SelectionState.DESELECTED
import com.evtatec.calculator.history.Entry.SelectionState.NOT_SELECTABLE
import com.evtatec.calculator.history.Entry.SelectionState.SELECTED
import java.util.Calendar
import java.util.Date

/**
 * Zeroes the time of day in place, so the caller must set the date first.
 */
private fun atMidnight(calendar: Calendar) {
	with(calendar) {
		set(Calendar.HOUR_OF_DAY, getActualMinimum(Calendar.HOUR_OF_DAY))
		clear(Calendar.MINUTE)
		clear(Calendar.SECOND)
		clear(Calendar.MILLISECOND)
	}
}

fun getChronologicallySortedList(
	entries: List<Entry>,
	moment: Long,
	isSelectionModeEnabled: Boolean = false,
): List<HistoryItem> {
	val historyItems = mutableListOf<HistoryItem>()
	if (entries.isEmpty()) {
		return historyItems
	}

	// Newest first: a newer entry always matches a branch at or before an older one's, so each
	// header is added just before its first entry.
	val reverseChronologicallySortedEntries = entries.sortedDescending()

	val calendar = Calendar.getInstance()

	calendar.timeInMillis = moment
	atMidnight(calendar)
	val startOfToday = calendar.time
	calendar.add(Calendar.DAY_OF_MONTH, 1)
	atMidnight(calendar)
	val startOfTomorrow = calendar.time
	calendar.timeInMillis = moment
	calendar.add(Calendar.DAY_OF_MONTH, -1)
	atMidnight(calendar)
	val startOfYesterday = calendar.time
	calendar.timeInMillis = moment
	// The first day of the week depends on the locale; with Sunday first and moment on a
	// Wednesday, this moves back to that Sunday.
	calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
	atMidnight(calendar)
	val startOfThisWeek = calendar.time
	calendar.timeInMillis = moment
	calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
	calendar.add(Calendar.WEEK_OF_YEAR, -1)
	atMidnight(calendar)
	val startOfLastWeek = calendar.time
	calendar.timeInMillis = moment
	calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH))
	atMidnight(calendar)
	val startOfThisMonth = calendar.time
	calendar.timeInMillis = moment
	calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH))
	// The day is set to 1 before going back a month, so no day-of-month clamping occurs.
	calendar.add(Calendar.MONTH, -1)
	atMidnight(calendar)
	val startOfLastMonth = calendar.time
	calendar.timeInMillis = moment
	calendar.set(Calendar.DAY_OF_YEAR, 1)
	atMidnight(calendar)
	val startOfThisYear = calendar.time

	reverseChronologicallySortedEntries.forEach { entry ->
		val entryDate = Date(entry.timestamp)
		val dateSlice = when {
			// Bounds are inclusive, so an entry at exactly midnight today is TODAY. When moment
			// falls on the first day of the week, startOfThisWeek equals startOfToday, so
			// THIS_WEEK stays empty.
			entryDate.after(startOfTomorrow) || entryDate == startOfTomorrow -> FUTURE
			entryDate.after(startOfToday) || entryDate == startOfToday -> TODAY
			entryDate.after(startOfYesterday) || entryDate == startOfYesterday -> YESTERDAY
			entryDate.after(startOfThisWeek) || entryDate == startOfThisWeek -> THIS_WEEK
			entryDate.after(startOfLastWeek) || entryDate == startOfLastWeek -> LAST_WEEK
			entryDate.after(startOfThisMonth) || entryDate == startOfThisMonth -> THIS_MONTH
			entryDate.after(startOfLastMonth) || entryDate == startOfLastMonth -> LAST_MONTH
			entryDate.after(startOfThisYear) || entryDate == startOfThisYear -> THIS_YEAR
			else -> OLDER
		}
		val dateItem = HistoryDateItem(dateSlice)
		if (historyItems.contains(dateItem).not()) {
			historyItems.add(dateItem)
		}
		// copy() carries only constructor properties, so selectionState is read from the original
		// entry.
		val entryData = entry.copy().apply {
			selectionState = if (!isSelectionModeEnabled) NOT_SELECTABLE
			else {
				if (entry.isSelected()) SELECTED
				else DESELECTED
			}
		}
		historyItems.add(HistoryEntryItem(entryData))
	}

	return historyItems
}
