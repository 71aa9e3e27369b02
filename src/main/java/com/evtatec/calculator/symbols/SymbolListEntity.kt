/*
 * Describes the two kinds of symbol list entries: a heading given by a string resource, and a row
 * of symbols given by an array resource.
 */
package com.evtatec.calculator.symbols

import androidx.annotation.ArrayRes
import androidx.annotation.StringRes

sealed class SymbolListEntity {
    data class Category(@StringRes val categoryLabelRes: Int) : SymbolListEntity()
    data class List(@ArrayRes val listRes: Int) : SymbolListEntity()
}
