/*
 * Hosts SymbolListFragment as the whole content of a navigation child activity, which is started
 * through the static start helper. onCreate first looks up the fragment by tag, so a fragment the
 * fragment manager restored after recreation is reused rather than joined by a second copy.
 */
package com.evtatec.calculator.symbols

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.evtatec.calculator.navigation.NavigationChildActivity

class SymbolListActivity : NavigationChildActivity() {
    companion object {

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, SymbolListActivity::class.java))
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var fragment = supportFragmentManager
            .findFragmentByTag(SymbolListFragment.TAG)
        if (fragment == null) {
            fragment = SymbolListFragment.newInstance()
        }

        if (!fragment.isAdded) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment, SymbolListFragment.TAG).commit()
        }
    }
}
