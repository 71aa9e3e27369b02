/*
 * Lists the credits and opens the chosen one, either in a detail pane beside the list or in a
 * separate CreditDetailActivity. onCreate chooses the mode by checking whether the inflated layout
 * has a credit_detail_container, then gives the adapter a click callback and the same flag. On a
 * click, the adapter updates its selected row when the pane exists and calls onCreditClicked.
 * onCreditClicked reuses or creates the tagged CreditDetailFragment and pushes the credit into it.
 * The credits are a fixed array inside the adapter.
 */
package com.evtatec.calculator.legal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.evtatec.calculator.navigation.NavigationChildActivity
import kotlin.jvm.JvmStatic

class CreditsActivity : NavigationChildActivity() {

    /**
     * True when the layout holds a detail pane; it decides both what a click does and whether rows
     * show selection.
     */
    private var hasDetailPane = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = resources.getString(R.string.credits_activity_name)
        setContentView(R.layout.credits_activity)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // findViewById returns null when the inflated layout variant has no such view, so this
        // check switches between the one-pane and two-pane modes.
        hasDetailPane = findViewById<View>(R.id.credit_detail_container) != null

        val creditsList: RecyclerView = findViewById(R.id.credits_list)
        creditsList.run {
            // The bound method reference sends row clicks back to onCreditClicked; passing
            // hasDetailPane makes the adapter mark the tapped row as selected only in two-pane
            // mode.
            this.adapter = CreditsAdapter(this@CreditsActivity::onCreditClicked, hasDetailPane)
            this.addItemDecoration(DividerItemDecoration(this@CreditsActivity, DividerItemDecoration.VERTICAL))
        }
    }

    private fun onCreditClicked(credit: CreditData) {
        if (hasDetailPane) {
            // The newInstance arguments only matter when no fragment is tagged yet; after that,
            // setCreditData supplies the data and updates the arguments.
            var fragment = supportFragmentManager.findFragmentByTag(CreditDetailFragment.TAG)
                    ?: CreditDetailFragment.newInstance(credit.title, credit.content)
            // A fragment found by its tag is already attached, so the transaction runs only for a
            // newly created one.
            if (!fragment.isAdded) {
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.credit_detail_container, fragment, CreditDetailFragment.TAG)
                        .commit()
            }
            (fragment as CreditDetailFragment).setCreditData(credit)
        } else {
            // In single-pane mode the credit travels as intent extras to a new activity.
            CreditDetailActivity.start(this, credit)
        }
    }


    /**
     * Binds CREDITS to rows and forwards clicks; with displaySelected it keeps one view marked as
     * selected, remembering both the view and the credit so that rebinding can restore the mark.
     */
    class CreditsAdapter(private val mClickListener: ((CreditData) -> Unit)?, private val displaySelected: Boolean) : RecyclerView.Adapter<CreditsAdapter.ViewHolder>() {
        private var currentSelectedView: View? = null
        private var selectedCredit: CreditData? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val credit = CREDITS[position]
            // A recycled row keeps its selected state, so each bind sets it from the chosen credit.
            holder.itemView.isSelected = credit == selectedCredit
            // Records the view that now shows the selected credit, so the next click can clear it.
            if (holder.itemView.isSelected) currentSelectedView = holder.itemView
            holder.bind(credit, View.OnClickListener { v: View? ->
                if (displaySelected) {
                    // Clears the previous selection first, so that only one view stays selected.
                    if (currentSelectedView != null) {
                        currentSelectedView!!.isSelected = false
                    }
                    v?.isSelected = true
                    currentSelectedView = v
                    selectedCredit = credit
                }
                // The callback is nullable; when it is null, a click only changes the selection.
                if (null != mClickListener) {
                    mClickListener(credit)
                }
            })
        }

        override fun getItemCount(): Int {
            return CREDITS.size
        }

        class ViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.credits_button, parent, false)) {

            /**
             * Looked up on first use and then cached, so rebinding a recycled holder does not
             * search the view tree again.
             */
            private val creditLabel: TextView by lazy {
                itemView.findViewById<TextView>(R.id.credit_item)
            }

            fun bind(credit: CreditData, listener: View.OnClickListener) {
                this.creditLabel.setText(credit.title)
                this.creditLabel.setOnClickListener(listener)
            }

        }

        companion object {
            /**
             * Array order is row order; getItemCount returns the array's size, so each entry added
             * here adds a row.
             */
            private val CREDITS = arrayOf(CreditData(R.string.credits_aosp_title, R.string.credits_aosp_content),
                    CreditData(R.string.credits_firebase_title, R.string.credits_firebase_content),
                    CreditData(R.string.credits_crashlytics_title, R.string.credits_crashlytics_content),
                    CreditData(R.string.credits_mdc_title, R.string.credits_mdc_content),
                    CreditData(R.string.credits_kotlin_title, R.string.credits_kotlin_content),
                    CreditData(R.string.credits_gson_title, R.string.credits_gson_content),
                    CreditData(R.string.credits_leakcanary_title, R.string.credits_leakcanary_content),
                    CreditData(R.string.credits_dagger2_title, R.string.credits_dagger2_content),
                    CreditData(R.string.credits_ejml_title, R.string.credits_ejml_content),
                    CreditData(R.string.credits_roboto_title, R.string.credits_roboto_content),
                    CreditData(R.string.credits_libffi_title, R.string.credits_libffi_content),
                    CreditData(R.string.credits_dtoa_title, R.string.credits_dtoa_content),
                    CreditData(R.string.credits_miniz_title, R.string.credits_miniz_content),
                    CreditData(R.string.credits_xxhash_title, R.string.credits_xxhash_content),
                    CreditData(R.string.credits_libc_title, R.string.credits_libc_content))
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, CreditsActivity::class.java)
            context.startActivity(intent)
        }
    }
}
