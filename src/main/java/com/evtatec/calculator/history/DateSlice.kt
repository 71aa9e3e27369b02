package com.evtatec.calculator.history

/**
 * History date headers, newest first.
 */
enum class DateSlice {
	FUTURE,
	TODAY,
	YESTERDAY,
	THIS_WEEK,
	LAST_WEEK,
	THIS_MONTH,
	LAST_MONTH,
	THIS_YEAR,
	OLDER
}
