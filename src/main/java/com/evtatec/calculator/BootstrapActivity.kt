/*
 * Entry activity that routes each launch: without an engine it opens the invalid-certificate
 * screen; otherwise it asks for analytics consent once, then either runs the fullscreen tutorial
 * for a result or opens MainActivity. The consent dialog reports back through its Callback, which
 * is re-attached after recreation and cleared in onDestroy so the dialog does not keep a destroyed
 * activity.
 */
package com.evtatec.calculator

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evtatec.calculator.analytics.UserConsentDialogFragment
import com.evtatec.calculator.settings.Settings
import com.evtatec.calculator.tutorial.TutorialActivity
import com.evtatec.calculator.tutorial.isTutorialCompleted

class BootstrapActivity : AppCompatActivity(), UserConsentDialogFragment.Callback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val application = application as CalculatorApplication
        // Without an engine the app cannot run, so this redirects and finishes before any consent
        // or tutorial step.
        if (application.mOptionalEngine.orElse(null) == null) {
            InvalidCertificateActivity.start(this)

            finish()
            return
        }

        // Only on a fresh start: after recreation the fragment manager restores the dialog itself,
        // so showing it again would duplicate it; only the callback is re-attached.
        if(savedInstanceState == null) {
            if(!Settings.isUserConsentDone(this)) {
                val analyticsAgree : Boolean = resources.getBoolean(R.bool.pref_defaultAppAnalytics)
                val crashAgree : Boolean = resources.getBoolean(R.bool.pref_defaultCrashReports)

                UserConsentDialogFragment.newInstance(analyticsAgree, crashAgree).apply {
                    callback = this@BootstrapActivity
                    show(supportFragmentManager, USER_CONSENT_DIALOG_TAG)
                }
            } else {
                application.setupAnalytics()
                resumeTutorialWorkflow()
            }
        } else {
            (supportFragmentManager.findFragmentByTag(USER_CONSENT_DIALOG_TAG) as? UserConsentDialogFragment)?.apply {
                if(isAdded) {
                    callback = this@BootstrapActivity
                }
            }
        }
    }

    override fun userConsentAccepted(appAnalytics: Boolean, crashReports: Boolean) {
        val application = (application as CalculatorApplication)
        application.initialAnalyticsSetup(appAnalytics, crashReports)
        resumeTutorialWorkflow()
    }

    override fun userConsentDismissed() { finish() }

    override fun onDestroy() {
        (supportFragmentManager.findFragmentByTag(USER_CONSENT_DIALOG_TAG) as? UserConsentDialogFragment)?.run {
            callback = null
        }
        super.onDestroy()
    }

    private fun resumeTutorialWorkflow() {
        val tutorialFullscreen = resources.getBoolean(R.bool.tutorial_fullscreen)
        val tutorialCompleted = isTutorialCompleted(this)
        if (!tutorialCompleted && tutorialFullscreen) {
            TutorialActivity.startForResult(this, true, REQUEST_CODE_TUTORIAL)
        } else {
            // Reached when the tutorial is completed or not fullscreen; e.g. fullscreen=false,
            // completed=false gives startTutorial=true, so MainActivity runs the tutorial itself.
            val startTutorial = !tutorialFullscreen && !tutorialCompleted
            MainActivity.start(this, startTutorial)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (REQUEST_CODE_TUTORIAL == requestCode && resultCode == RESULT_OK) {
            MainActivity.start(this@BootstrapActivity, false)
        }
        // Finishes whatever the result; MainActivity opens only after a successful tutorial.
        finish()
    }
}

private const val REQUEST_CODE_TUTORIAL = 7894
private const val USER_CONSENT_DIALOG_TAG = "UserConsentDialogFragmentTag"
