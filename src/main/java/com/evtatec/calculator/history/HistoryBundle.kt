/*
 * Groups a History, an Editor and a HistoryStorage as one value.
 */
package com.evtatec.calculator.history

import com.evtatec.iink.Editor

data class HistoryBundle(val history: History, val historyEditor: Editor, val historyStorage: HistoryStorage)
