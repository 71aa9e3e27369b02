/*
 * Feeds a RecyclerView a fixed list of symbol sections, each a category heading followed by one
 * row holding that category's symbols. getItemViewType maps each entry to a view type,
 * onCreateViewHolder turns that type into the matching holder, and onBindViewHolder casts the
 * entry to the type that holder expects. Because all three use the same entry class at a position,
 * the casts line up.
 */
package com.evtatec.calculator.symbols

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.evtatec.calculator.symbols.SymbolListEntity.Category
import com.evtatec.calculator.symbols.SymbolListEntity.List
import com.evtatec.calculator.tutorial.R

class SymbolListAdapter : RecyclerView.Adapter<SymbolListEntityViewHolder>() {

    /**
     * Entries alternate heading and list, so even positions are CATEGORY and odd ones LIST_ITEM;
     * for example, position 3 is the power and roots list.
     */
    private val symbolList = arrayOf(
        Category(R.string.symbols_basic_operation_category),
        List(R.array.symbols_basic_operation_list),
        Category(R.string.symbols_power_roots_category),
        List(R.array.symbols_power_roots_list),
        Category(R.string.symbols_misc_category),
        List(R.array.symbols_misc_list),
        Category(R.string.symbols_brackets_category),
        List(R.array.symbols_brackets_list),
        Category(R.string.symbols_trigonometry_category),
        List(R.array.symbols_trigonometry_list),
        Category(R.string.symbols_inverse_trigonometry_category),
        List(R.array.symbols_inverse_trigonometry_list),
        Category(R.string.symbols_logarithms_category),
        List(R.array.symbols_logarithms_list),
        Category(R.string.symbols_constants_category),
        List(R.array.symbols_constants_list)
    )

    init {
        setHasStableIds(true)
    }

    companion object {
        const val CATEGORY = 0
        const val LIST_ITEM = 1
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SymbolListEntityViewHolder {
        // Any view type other than the two constants throws, since getItemViewType produces only
        // these two.
        return when (viewType) {
            CATEGORY -> SymbolListEntityViewHolder.CategoryViewHolder(parent)
            LIST_ITEM -> SymbolListEntityViewHolder.ListViewHolder(parent)
            else -> throw IllegalArgumentException()
        }
    }

    override fun onBindViewHolder(holder: SymbolListEntityViewHolder, position: Int) {
        val entity = symbolList[position]
        when (holder) {
            is SymbolListEntityViewHolder.CategoryViewHolder -> holder.bind(entity as Category)
            is SymbolListEntityViewHolder.ListViewHolder -> holder.bind(entity as List)
        }
    }

    override fun getItemViewType(position: Int) = when (symbolList[position]) {
        is Category -> CATEGORY
        is List -> LIST_ITEM
    }

    /**
     * Ids come from the data-class hashCode, which depends only on the resource id, so an entry
     * keeps the same id on every bind, as setHasStableIds requires.
     */
    override fun getItemId(position: Int): Long {
        return symbolList[position].hashCode().toLong()
    }

    override fun getItemCount() = symbolList.size

}
