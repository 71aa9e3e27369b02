/*
 * Pairs a title string resource with a content string resource for one credit.
 */
package com.evtatec.calculator.legal

import androidx.annotation.StringRes

data class CreditData(@StringRes val title: Int, @StringRes val content: Int)
