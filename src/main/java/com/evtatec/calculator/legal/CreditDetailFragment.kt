/*
 * Displays one credit's body as text from getHtml with tappable links, and sets the host
 * activity's title to the credit's title. newInstance puts the resource ids into the arguments
 * Bundle, and onCreate turns them into a CreditData through setCreditData, which a host can call
 * again to swap credits. The TextView exists only after onCreateView, so setCreditData and
 * onCreateView both call bindCreditContent, and whichever runs second fills in the text.
 */
package com.evtatec.calculator.legal

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.evtatec.ktx.getHtml
import kotlin.jvm.JvmStatic

class CreditDetailFragment : Fragment() {

    /**
     * Set in onCreate, which runs before onCreateView, so data is ready once bindCreditContent
     * finds a view.
     */
    private lateinit var data: CreditData
    private var creditContent: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when no arguments were set; newInstance sets them.
        val bundle = requireNotNull(arguments)
        val title = bundle.getInt(CREDIT_DETAILS_INTENT_TITLE)
        val description = bundle.getInt(CREDIT_DETAILS_INTENT_DESCRIPTION)
        setCreditData(CreditData(title, description))
    }

    /**
     * Can run before the view exists (from onCreate) or after it (from CreditsActivity); the text
     * is bound now if the TextView is there, otherwise in onCreateView. The arguments follow, so a
     * fragment restored after rotation shows this credit.
     */
    fun setCreditData(credit: CreditData) {
        this.data = credit
        arguments?.putInt(CREDIT_DETAILS_INTENT_TITLE, credit.title)
        arguments?.putInt(CREDIT_DETAILS_INTENT_DESCRIPTION, credit.content)
        activity?.title = getString(credit.title)
        bindCreditContent()
    }

    private fun bindCreditContent() {
        // Does nothing while the view is absent, which lets setCreditData run before onCreateView.
        creditContent?.let { it.text = resources.getHtml(data.content) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = requireNotNull(inflater.inflate(R.layout.credit_detail, container, false))
        val contents = rootView.findViewById<TextView>(R.id.credit_details_content)
        // LinkMovementMethod makes the link spans in the text respond to taps.
        contents.movementMethod = LinkMovementMethod.getInstance()
        contents.setLinksClickable(true)
        this.creditContent = contents
        this.bindCreditContent()
        return rootView
    }

    companion object {
        const val TAG = "CreditDetailFragment"
        const val CREDIT_DETAILS_INTENT_TITLE = "CreditDetailActivity#Title"
        const val CREDIT_DETAILS_INTENT_DESCRIPTION = "CreditDetailActivity#Description"

        @JvmStatic
        fun newInstance(@StringRes titleRes: Int, @StringRes contentRes: Int): CreditDetailFragment {
            val fragment = CreditDetailFragment()
            val bundle = Bundle()
            bundle.putInt(CREDIT_DETAILS_INTENT_TITLE, titleRes)
            bundle.putInt(CREDIT_DETAILS_INTENT_DESCRIPTION, contentRes)
            fragment.arguments = bundle
            return fragment
        }
    }

}
