/*
 * Shows the math symbol list as a full-screen fragment. onCreateView inflates the layout and, if
 * the RecyclerView is found, gives it a SymbolListAdapter and a SymbolListDecoration built from
 * the divider color and divider size resources. Callers of IFullScreenFragment read the title and
 * tag from the two properties.
 */
package com.evtatec.calculator.symbols

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evtatec.calculator.navigation.IFullScreenFragment
import com.evtatec.calculator.tutorial.R

class SymbolListFragment : Fragment(), IFullScreenFragment {

    @get:StringRes
    override val title: Int get() = R.string.symbols_activity_name

    override val fullScreenFragmentTag: String get() = TAG

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.symbol_list_fragment_layout, container, false)
        (view?.findViewById(R.id.math_symbol_list) as RecyclerView?)?.apply {
            adapter = SymbolListAdapter()
            addItemDecoration(
                SymbolListDecoration(
                    ResourcesCompat.getColor(resources, R.color.divider_color, context?.theme),
                    resources.getDimension(R.dimen.divider_size)
                )
            )
        }
        return view
    }

    companion object {
        const val TAG: String = "SymbolListFragment"
        @JvmStatic
        fun newInstance(): SymbolListFragment = SymbolListFragment()
    }
}
