/*
 * A help screen that shows the app version and six buttons. Two buttons pass requests to the host
 * activity through a callback interface, two open URLs from string resources, and two start the
 * credits and license activities. Views are looked up in onCreateView, click listeners are set in
 * onStart and cleared in onStop, and the callback is bound in onAttach and cleared in onDetach. A
 * navigation container can also call it to scroll back to the top.
 */
package com.evtatec.calculator.help

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evtatec.android.util.openURL
import com.evtatec.calculator.BuildConfig
import com.evtatec.calculator.R
import com.evtatec.calculator.legal.CreditsActivity
import com.evtatec.calculator.legal.EulaActivity
import com.evtatec.calculator.navigation.NavigationFragment
import kotlin.jvm.JvmStatic

class HelpFragment : Fragment(), NavigationFragment.ScrollableNavigationFragment {
    /**
     * The host activity implements this to handle tutorial and symbol-list requests; the fragment
     * only forwards the clicks.
     */
    interface IHelpActionCallback {
        fun onTutorialRequested()
        fun onSymbolListRequested()
    }

    /**
     * These are assigned in onCreateView and read in onStart and onStop, so the view must exist
     * before those run.
     */
    private lateinit var tutorialButton: View
    private lateinit var symbolsButton: View
    private lateinit var supportButton: View
    private lateinit var websiteButton: View
    private lateinit var creditsButton: View
    private lateinit var licenseButton: View
    /**
     * This stays null when the host lacks the interface, and then tutorial and symbol clicks do
     * nothing.
     */
    private var actionCallback: IHelpActionCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // requireNotNull makes a missing view fail here with IllegalArgumentException rather than
        // later on a click.
        val view = requireNotNull(inflater.inflate(R.layout.help_fragment_layout, container, false))
        // The safe call skips the version line if the TextView is absent; reading version here
        // runs the lazy computation.
        view.findViewById<TextView>(R.id.app_version)?.text = resources.getString(R.string.help_app_version, version)
        tutorialButton = requireNotNull(view.findViewById<View>(R.id.help_tutorial_button))
        symbolsButton = requireNotNull(view.findViewById<View>(R.id.help_symbols_button))
        supportButton = requireNotNull(view.findViewById<View>(R.id.help_support_button))
        websiteButton = requireNotNull(view.findViewById<View>(R.id.help_website_button))
        creditsButton = requireNotNull(view.findViewById<View>(R.id.help_credits_button))
        licenseButton = requireNotNull(view.findViewById<View>(R.id.help_license_button))
        return view
    }

    override fun onStart() {
        super.onStart()
        // Listeners are set at each start and cleared in onStop, so no click is handled while the
        // fragment is stopped.
        tutorialButton.setOnClickListener { onTutorialButtonClicked() }
        symbolsButton.setOnClickListener { onSymbolsButtonClicked() }
        supportButton.setOnClickListener { onSupportButtonClicked() }
        websiteButton.setOnClickListener { onWebsiteButtonClicked() }
        creditsButton.setOnClickListener { onCreditsButtonClicked() }
        licenseButton.setOnClickListener { onLicenseButtonClicked() }
    }

    override fun onStop() {
        tutorialButton.setOnClickListener(null)
        symbolsButton.setOnClickListener(null)
        supportButton.setOnClickListener(null)
        websiteButton.setOnClickListener(null)
        creditsButton.setOnClickListener(null)
        licenseButton.setOnClickListener(null)
        super.onStop()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // If there is no activity yet, the method returns early and actionCallback keeps its
        // previous value.
        val hostActivity = activity ?: return

        // The safe cast gives null instead of throwing when the host does not implement the
        // interface, and a warning is logged.
        actionCallback = hostActivity as? IHelpActionCallback?
        if (actionCallback === null) {
            Log.w("", "Owning activity should implement ${IHelpActionCallback::class.java.name}")
        }
    }

    override fun onDetach() {
        actionCallback = null
        super.onDetach()
    }

    /**
     * This does nothing if the view is gone or has no help_scrollable ScrollView.
     */
    override fun scrollToTop() {
        view?.findViewById<ScrollView>(R.id.help_scrollable)?.smoothScrollTo(0, 0)
    }

    // Version name followed by the build number
    private val version: String by lazy {
        // A missing context or a null package info both give an empty version string.
        val pm = context?.packageManager ?: return@lazy ""
        val pInfo = pm.getPackageInfo(context?.packageName, 0) ?: return@lazy ""
        // Appends the build number to the version name, so "2.3" shows as "2.3.967". The lazy value
        // is computed once, so an empty result stays for this fragment instance.
        String.format("%s.%d", pInfo.versionName, BuildConfig.BUILD_NUMBER)
    }

    private fun onTutorialButtonClicked() {
        actionCallback?.onTutorialRequested()
    }

    private fun onSymbolsButtonClicked() {
        actionCallback?.onSymbolListRequested()
    }

    private fun onSupportButtonClicked() {
        // context is null once the fragment is detached, so a click then is ignored.
        context?.let { it.openURL(R.string.calculator_support_url) }
    }

    private fun onWebsiteButtonClicked() {
        context?.let { it.openURL(R.string.calculator_website_url) }
    }

    private fun onCreditsButtonClicked() {
        context?.let { CreditsActivity.start(it) }
    }

    private fun onLicenseButtonClicked() {
        EulaActivity.start(context!!)
    }

    companion object {
        const val TAG = "HelpFragmentTag"

        @JvmStatic
        fun newInstance(): HelpFragment {
            return HelpFragment()
        }
    }
}
