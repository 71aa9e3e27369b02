/*
 * Shows two switches, one for app analytics and one for crash reports. Every time either switch
 * flips, both current values go to the callback, so the host always holds the latest pair before
 * the user presses save. The starting switch states come from the saved state if there is one,
 * otherwise from the arguments set by newInstance, and otherwise both are off. The save button
 * only reports dismissal, because the values have already been delivered. The listeners are
 * attached before setupFromBundle. So if setup changes a switch from its current state,
 * userConsentSaved fires with the restored values.
 */
package com.evtatec.calculator.analytics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.evtatec.calculator.R

class PersonalizeFragment : Fragment() {
    interface Callback {
        fun userConsentSaved(
                appAnalytics: Boolean,
                crashReports: Boolean,
        )

        fun personalizeFragmentDismissed()
    }

    var callback: Callback? = null
    /**
     * These are assigned in onCreateView. Reading either switch before that throws an
     * uninitialized-property exception.
     */
    private lateinit var appAnalyticsSwitch: Switch
    private lateinit var crashAnalyticsSwitch: Switch

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val layoutInflater = LayoutInflater.from(requireActivity())
        val fragmentView = layoutInflater.inflate(R.layout.user_consent_personalize_layout, container, false)

        appAnalyticsSwitch = fragmentView.findViewById<Switch>(R.id.user_consent_app_analytics_switch)
        crashAnalyticsSwitch = fragmentView.findViewById<Switch>(R.id.user_consent_crash_analytics_switch)

        // One shared listener ignores which switch changed and always sends both values. For
        // example, turning crash reports off while app analytics is on sends (true, false).
        val listener = CompoundButton.OnCheckedChangeListener { _, _ ->
            callback?.userConsentSaved(
                    appAnalyticsSwitch.isChecked,
                    crashAnalyticsSwitch.isChecked,
            )
        }
        appAnalyticsSwitch.setOnCheckedChangeListener(listener)
        crashAnalyticsSwitch.setOnCheckedChangeListener(listener)

        // Saved state takes priority over the arguments. This keeps the user's toggles after
        // recreation instead of resetting them to the values passed to newInstance.
        setupFromBundle(savedInstanceState ?: arguments)

        fragmentView.findViewById<View>(R.id.user_consent_save_button).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // prevent double clicks
                        v.setOnClickListener(null)
                        callback?.personalizeFragmentDismissed()
                    }
                },
        )

        return fragmentView
    }

    private fun setupFromBundle(arguments: Bundle?) {
        // A null bundle or a missing key gives false, so a switch starts off unless it was
        // explicitly stored as on.
        appAnalyticsSwitch.isChecked = arguments?.getBoolean(APP_ANALYTICS_ENABLED_KEY) ?: false
        crashAnalyticsSwitch.isChecked = arguments?.getBoolean(CRASH_REPORTS_ENABLED_KEY) ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These entries are what setupFromBundle reads back when the view is recreated.
        outState.putBoolean(APP_ANALYTICS_ENABLED_KEY, appAnalyticsSwitch.isChecked)
        outState.putBoolean(CRASH_REPORTS_ENABLED_KEY, crashAnalyticsSwitch.isChecked)
    }

    companion object {
        const val TAG: String = "PersonalizeFragmentTag"

        /**
         * These key strings are the same as those in UserConsentDialogFragment. The two classes
         * write them into separate bundles.
         */
        const val APP_ANALYTICS_ENABLED_KEY = "APP_ANALYTICS_ENABLED_KEY"
        const val CRASH_REPORTS_ENABLED_KEY = "CRASH_REPORTS_ENABLED_KEY"

        @JvmStatic
        fun newInstance(
                appAnalytics: Boolean,
                crashReports: Boolean,
        ): PersonalizeFragment {
            return PersonalizeFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(APP_ANALYTICS_ENABLED_KEY, appAnalytics)
                    putBoolean(CRASH_REPORTS_ENABLED_KEY, crashReports)
                }
            }
        }
    }
}
