/*
 * Inflates and binds the two row layouts of the symbol list: a category row that shows a single
 * string resource, and a list row that joins a string array into one line of text. Each holder
 * looks up its TextView once, when it is constructed, and bind only sets that view's text.
 */
package com.evtatec.calculator.symbols

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evtatec.calculator.symbols.SymbolListEntity.Category
import com.evtatec.calculator.symbols.SymbolListEntity.List
import com.evtatec.calculator.tutorial.R

sealed class SymbolListEntityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    class CategoryViewHolder(parent: ViewGroup) : SymbolListEntityViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.symbol_list_category, parent, false)
    ) {
        private val categoryLabel: TextView = itemView.findViewById(R.id.symbol_list_category_label)

        fun bind(entity: Category) {
            categoryLabel.setText(entity.categoryLabelRes)
        }
    }

    class ListViewHolder(parent: ViewGroup) : SymbolListEntityViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.symbol_list_items, parent, false)
    ) {
        private val symbolsLabel: TextView = itemView.findViewById(R.id.symbol_list_items)

        fun bind(entity: List) {
            val symbolsArray = itemView.resources.getStringArray(entity.listRes)

            val stringBuilder = StringBuilder()
            // Joins the entries with eight spaces between them and none at either end; for example
            // ["+", "-"] gives "+        -", and an empty array gives empty text.
            for (i in symbolsArray.indices) {
                if (i > 0) {
                    stringBuilder.append("        ")
                }
                stringBuilder.append(symbolsArray[i])
            }

            symbolsLabel.text = stringBuilder.toString()
        }
    }
}
