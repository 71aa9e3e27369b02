/*
 * Shows one credit on its own screen: start packs a CreditData's two resource ids into intent
 * extras, and onCreate hands them to a CreditDetailFragment placed in credit_detail_container. The
 * extra keys are the fragment's own constants, so the fragment reads its arguments under the same
 * names.
 */
package com.evtatec.calculator.legal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.evtatec.calculator.navigation.NavigationChildActivity
import kotlin.jvm.JvmStatic

class CreditDetailActivity : NavigationChildActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.credit_detail_activity)
        requireNotNull(supportActionBar).setDisplayHomeAsUpEnabled(true)
        // Runs only on a fresh launch; after recreation the fragment manager restores the tagged
        // fragment, which is then kept rather than replaced.
        if (savedInstanceState == null) {
            // If an extra is absent, getIntExtra yields -1 as the resource id.
            val fragment: Fragment = supportFragmentManager.findFragmentByTag(CreditDetailFragment.TAG)
                    ?: CreditDetailFragment.newInstance(intent.getIntExtra(CreditDetailFragment.CREDIT_DETAILS_INTENT_TITLE, -1), intent.getIntExtra(CreditDetailFragment.CREDIT_DETAILS_INTENT_DESCRIPTION, -1))
            if (!fragment.isAdded) {
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.credit_detail_container, fragment, CreditDetailFragment.TAG)
                        .commit()
            }
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context, credit: CreditData) {
            val intent = Intent(context, CreditDetailActivity::class.java)
            intent.putExtra(CreditDetailFragment.CREDIT_DETAILS_INTENT_TITLE, credit.title)
            intent.putExtra(CreditDetailFragment.CREDIT_DETAILS_INTENT_DESCRIPTION, credit.content)
            context.startActivity(intent)
        }
    }

}
