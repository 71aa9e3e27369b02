/*
 * Hosts TutorialFragment and tracks whether the tutorial was already completed. The companion's
 * start helpers store that flag in the intent as the inverse of firstLaunch. onCreate reads the
 * flag from saved state first, then from the intent, and uses it for the up button and the
 * fragment argument. onSaveInstanceState writes the flag back so it survives recreation.
 */
package com.evtatec.calculator.tutorial

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import androidx.fragment.app.Fragment
import com.evtatec.calculator.navigation.NavigationChildActivity

class TutorialActivity : NavigationChildActivity() {

    private var alreadyCompleted: Boolean = false

    companion object {
        private const val ALREADY_COMPLETED_KEY = "TutorialAlreadyCompleted"
        private const val TAG = "TutorialFragmentTag"

        @JvmStatic
        @JvmOverloads
        fun start(context: Context, firstLaunch: Boolean = false) {
            val intent = Intent(context, TutorialActivity::class.java)
            setupIntent(intent, firstLaunch)
            context.startActivity(intent)
        }

        @JvmStatic
        fun startForResult(activity: Activity, firstLaunch: Boolean, requestCode: Int) {
            val intent = Intent(activity, TutorialActivity::class.java)
            setupIntent(intent, firstLaunch)
            activity.startActivityForResult(intent, requestCode)
        }

        @JvmStatic
        @VisibleForTesting
        fun setupIntent(intent: Intent, firstLaunch: Boolean) {
            intent.putExtra(ALREADY_COMPLETED_KEY, !firstLaunch)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra counts as completed, so an intent built without setupIntent shows the up
        // button.
        alreadyCompleted = savedInstanceState?.getBoolean(ALREADY_COMPLETED_KEY)
            ?: intent.getBooleanExtra(ALREADY_COMPLETED_KEY, true)

        supportActionBar!!.setDisplayHomeAsUpEnabled(alreadyCompleted)
        // The default result is canceled, so a startForResult caller gets RESULT_CANCELED if no
        // other result is set.
        setResult(Activity.RESULT_CANCELED)

        // Reusing the tagged fragment after recreation avoids adding a second copy.
        var fragment: Fragment? = supportFragmentManager.findFragmentByTag(TAG)
        if (fragment == null) {
            fragment = TutorialFragment.newInstance(!alreadyCompleted)
        }
        if (!fragment.isAdded) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment, TAG)
                .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(ALREADY_COMPLETED_KEY, alreadyCompleted)
    }
}
