/*
 * Shows the first consent screen and passes each of its two button taps to the callback: one opens
 * the personalize screen, the other accepts consent. Each button unhooks its own listener on the
 * first tap, so it reports at most once for each created view. The callback is a plain field that
 * the host sets. Taps made while it is null are dropped.
 */
package com.evtatec.calculator.analytics

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evtatec.calculator.R

class AnalyticsFragment : Fragment() {
    interface Callback {
        fun showPersonalizeFragment()
        fun userConsentAccepted()
    }

    /**
     * This field is not kept in the saved state. After the fragment is recreated, the host must
     * assign it again, as UserConsentDialogFragment does in setContentFragmentCallback.
     */
    var callback: Callback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val layoutInflater = LayoutInflater.from(requireActivity())
        val fragmentView = layoutInflater.inflate(R.layout.user_consent_analytics_layout, container, false)

        fragmentView.findViewById<View>(R.id.user_consent_personalize_button).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // prevent double clicks
                        v.setOnClickListener(null)
                        callback?.showPersonalizeFragment()
                    }
                })

        fragmentView.findViewById<View>(R.id.user_consent_i_understand_button).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // prevent double clicks
                        v.setOnClickListener(null)
                        callback?.userConsentAccepted()
                    }
                })

        // The nullable lookup skips this step if the layout has no such view. LinkMovementMethod
        // makes any links in the explanation text respond to taps.
        fragmentView.findViewById<TextView?>(R.id.user_consent_explanation2)?.apply {
            movementMethod = LinkMovementMethod.getInstance()
        }

        return fragmentView
    }

    companion object {
        /**
         * UserConsentDialogFragment uses this tag to find this fragment again in its child
         * fragment manager.
         */
        const val TAG: String = "AnalyticsFragmentTag"

        @JvmStatic
        fun newInstance(): AnalyticsFragment {
            return AnalyticsFragment()
        }
    }
}
