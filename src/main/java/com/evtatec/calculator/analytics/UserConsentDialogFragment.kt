/*
 * Hosts a non-cancelable consent dialog that shows either AnalyticsFragment or PersonalizeFragment
 * in one container, swapping them with a faded replace. The dialog is the callback for both
 * children. It stores the analytics and crash-report choices and whether the personalize screen
 * was ever opened, then sends the final result through its own callback. Before personalize is
 * opened, accepting reports both options as enabled. After it is opened, accepting reports the
 * last saved switch values. All three flags are saved with the instance. On recreation, the child
 * fragments the manager restores get their callbacks set again instead of being added anew.
 */
package com.evtatec.calculator.analytics

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evtatec.calculator.R

class UserConsentDialogFragment : androidx.fragment.app.DialogFragment(),
        AnalyticsFragment.Callback,
        PersonalizeFragment.Callback {
    interface Callback {
        fun userConsentAccepted(
                appAnalytics: Boolean,
                crashReports: Boolean,
        )

        fun userConsentDismissed()
    }

    var callback: Callback? = null
    /**
     * This becomes true the first time the personalize screen is shown and is never reset. It is
     * stored in the saved state.
     */
    private var wereDefaultSettingsChanged = false
    private var isAppAnalyticsEnabled = false
    private var isCrashReportsEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, theme)
        // This blocks cancelling through back or an outside touch. The back key is handled instead
        // by the key listener in onCreateDialog.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val layoutInflater = LayoutInflater.from(requireActivity())
        val fragmentView = layoutInflater.inflate(R.layout.user_consent_layout, container, false)

        setupFromBundle(savedInstanceState ?: arguments)

        // On first creation the analytics screen is added. On recreation the child manager
        // restores whichever child was showing, so only the callbacks, which are not persisted,
        // need to be set again.
        if (savedInstanceState == null) {
            showAnalyticsFragment()
        }
        else {
            setContentFragmentCallback(this)
        }

        return fragmentView
    }

    private fun setupFromBundle(arguments: Bundle?) {
        wereDefaultSettingsChanged = arguments?.getBoolean(DEFAULT_SETTINGS_CHANGED_KEY) ?: false
        isAppAnalyticsEnabled = arguments?.getBoolean(APP_ANALYTICS_ENABLED_KEY) ?: false
        isCrashReportsEnabled = arguments?.getBoolean(CRASH_REPORTS_ENABLED_KEY) ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(DEFAULT_SETTINGS_CHANGED_KEY, wereDefaultSettingsChanged)
        outState.putBoolean(APP_ANALYTICS_ENABLED_KEY, isAppAnalyticsEnabled)
        outState.putBoolean(CRASH_REPORTS_ENABLED_KEY, isCrashReportsEnabled)
    }

    override fun onDestroyView() {
        // Child fragments stop calling back into this fragment
        setContentFragmentCallback(null)
        super.onDestroyView()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setTitle(R.string.user_consent_title)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialogInterface: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
                // Only the back key's ACTION_UP is handled and consumed. The down event returns
                // false and reaches the dialog, which isCancelable = false keeps from closing.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        val fragment = personalizeFragment
                        // The personalize fragment can be found by tag only while it is the
                        // current screen, because each replace removes the other child. In that
                        // case back returns to the analytics screen instead of dismissing.
                        if (fragment?.isAdded == true) {
                            showAnalyticsFragment()
                        }
                        else {
                            callback?.userConsentDismissed()
                        }
                        return true
                    }
                }
                return false
            }
        })
        return dialog
    }

    override fun userConsentAccepted() {
        // For example, newInstance(false, false) followed by tapping the accept button directly
        // reports (true, true). If the user opened personalize and left only app analytics on, it
        // reports (true, false).
        val appAnalyticsEnabled = if (wereDefaultSettingsChanged) isAppAnalyticsEnabled else true
        val crashReportsEnabled = if (wereDefaultSettingsChanged) isCrashReportsEnabled else true
        callback?.userConsentAccepted(
                appAnalyticsEnabled,
                crashReportsEnabled,
        )
    }

    /**
     * This is called on every switch change in PersonalizeFragment, not only when the user saves.
     */
    override fun userConsentSaved(appAnalytics: Boolean, crashReports: Boolean) {
        isAppAnalyticsEnabled = appAnalytics
        isCrashReportsEnabled = crashReports
    }

    override fun personalizeFragmentDismissed() {
        showAnalyticsFragment()
    }

    private fun showAnalyticsFragment() {
        // The existing child is reused if present. The callback is set before the transaction
        // commits, so the fragment can report from its first tap.
        val fragment = analyticsFragment ?: AnalyticsFragment.newInstance()
        fragment.callback = this
        childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fade_in_short, R.anim.fade_out_short)
                .replace(R.id.user_consent_content_container, fragment, AnalyticsFragment.TAG)
                .commit()
    }

    override fun showPersonalizeFragment() {
        // A new screen starts from the stored values, so reopening personalize shows the user's
        // last choices.
        val fragment = personalizeFragment ?: run {
            PersonalizeFragment.newInstance(isAppAnalyticsEnabled, isCrashReportsEnabled)
        }

        fragment.callback = this
        childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fade_in_short, R.anim.fade_out_short)
                .replace(R.id.user_consent_content_container, fragment, PersonalizeFragment.TAG)
                .commit()

        // This is set even if the user changes nothing. For example, with a start of (false,
        // false), opening personalize, going back and accepting reports (false, false), not (true,
        // true).
        wereDefaultSettingsChanged = true
    }

    /**
     * Both getters return null when no child with that tag is in the child fragment manager.
     */
    private val analyticsFragment: AnalyticsFragment?
        get() = childFragmentManager.findFragmentByTag(AnalyticsFragment.TAG) as? AnalyticsFragment

    private val personalizeFragment: PersonalizeFragment?
        get() = childFragmentManager.findFragmentByTag(PersonalizeFragment.TAG) as? PersonalizeFragment

    /**
     * Passing null detaches both children, so their taps no longer reach this dialog.
     */
    private fun setContentFragmentCallback(userConsentDialogFragment: UserConsentDialogFragment?) {
        analyticsFragment?.let {
            it.callback = userConsentDialogFragment
        }

        personalizeFragment?.let {
            it.callback = userConsentDialogFragment
        }
    }

    /**
     * setStyle in onCreate passes this value, so the dialog always uses this style.
     */
    override fun getTheme(): Int {
        return R.style.AutoSize_Dialog
    }

    companion object {
        const val TAG: String = "UserConsentDialogFragmentTag"

        const val DEFAULT_SETTINGS_CHANGED_KEY = "DEFAULT_SETTINGS_CHANGED_KEY"
        const val APP_ANALYTICS_ENABLED_KEY = "APP_ANALYTICS_ENABLED_KEY"
        const val CRASH_REPORTS_ENABLED_KEY = "CRASH_REPORTS_ENABLED_KEY"

        @JvmStatic
        fun newInstance(
                appAnalytics: Boolean,
                crashReports: Boolean,
        ): UserConsentDialogFragment {
            return UserConsentDialogFragment().apply {
                arguments = Bundle().apply {
                    // A fresh dialog always starts with the flag cleared. Only the saved state can
                    // bring back a true value.
                    putBoolean(DEFAULT_SETTINGS_CHANGED_KEY, false)
                    putBoolean(APP_ANALYTICS_ENABLED_KEY, appAnalytics)
                    putBoolean(CRASH_REPORTS_ENABLED_KEY, crashReports)
                }
            }
        }
    }
}
