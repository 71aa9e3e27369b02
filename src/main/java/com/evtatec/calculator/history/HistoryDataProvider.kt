package com.evtatec.calculator.history

/**
 * Exposes a HistoryBundle that an implementer may leave null.
 */
interface HistoryDataProvider {

	val historyBundle: HistoryBundle?

}
