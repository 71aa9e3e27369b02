/*
 * Hosts the navigation fragment on single-pane layouts and sends results back to the activity that
 * launched it for a result. When the side-by-side resource flag is true, it finishes at once with
 * a switch code. Help and history fragments call back here: tutorial and symbol-list requests
 * start other activities, and opening a history entry returns its id and middle-dot flag.
 * Selection-mode start and exit swap the status bar color and hide or show the toolbar and bottom
 * navigation. Back ends a running selection before it closes the activity.
 */
package com.evtatec.calculator.navigation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.evtatec.calculator.R
import com.evtatec.calculator.help.HelpFragment
import com.evtatec.calculator.history.Entry
import com.evtatec.calculator.history.HistoryFragment
import com.evtatec.calculator.history.SelectionMode
import com.evtatec.calculator.symbols.SymbolListActivity
import com.evtatec.calculator.tutorial.TutorialActivity

class NavigationActivity : AppCompatActivity(), HelpFragment.IHelpActionCallback,
    HistoryFragment.IHistoryActionCallback, SelectionMode.ActivityCallback {
    private var selectionMode: SelectionMode? = null

    @ColorInt
    private var originalStatusBarColor = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On side-by-side layouts this screen is not used: the caller receives
        // SWITCH_TO_SIDE_BY_SIDE_RESULT_CODE, and no fragment is added.
        if (resources.getBoolean(R.bool.side_by_side)) {
            setResult(SWITCH_TO_SIDE_BY_SIDE_RESULT_CODE)
            finish()
            return
        }
        // After recreation the fragment manager may already hold the fragment under TAG, so it is
        // reused rather than added a second time.
        var navigationFragment =
            supportFragmentManager.findFragmentByTag(NavigationFragment.TAG) as? NavigationFragment
        if (navigationFragment == null) {
            navigationFragment = NavigationFragment.newInstance()
        }
        if (!navigationFragment.isAdded) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, navigationFragment, NavigationFragment.TAG).commit()
        }
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out)
    }

    override fun onTutorialRequested() {
        TutorialActivity.start(this)
    }

    override fun onSymbolListRequested() {
        SymbolListActivity.start(this)
    }

    /**
     * The caller reads the entry id and middle-dot flag from these extras when the result code is
     * OPEN_PART_RESULT_CODE.
     */
    override fun openHistoryEntry(entry: Entry) {
        val intent = Intent()
        intent.putExtra(HISTORY_ENTRY_TO_OPEN_ID, entry.id)
        intent.putExtra(PART_TO_OPEN_HAS_MIDDLE_DOT, entry.hasMiddleDot)
        setResult(OPEN_PART_RESULT_CODE, intent)
        finish()
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
    }

    override fun onSelectionModeStarted(mode: SelectionMode) {
        this.selectionMode = mode
        // Keep the color from before the selection so that it can be restored on exit
        if (originalStatusBarColor == 0) {
            originalStatusBarColor = window.statusBarColor
            window.statusBarColor = ResourcesCompat.getColor(
                resources,
                R.color.history_selection_status_bar_color,
                theme
            )
        }
        findViewById<View>(R.id.navigation_toolbar).visibility = View.GONE

        // onCreate adds the fragment under TAG, so a missing fragment fails fast with
        // IllegalStateException.
        val navigationFragment: NavigationFragment =
            (supportFragmentManager.findFragmentByTag(NavigationFragment.TAG) as? NavigationFragment)
                ?: throw IllegalStateException("Unable to find NavigationFragmentTag")
        navigationFragment.hideBottomNavigation()
    }

    override fun onSelectionModeExited(mode: SelectionMode) {
        this.selectionMode = null
        window.statusBarColor = originalStatusBarColor
        // Resetting to 0 lets the next selection save whatever color is current then.
        originalStatusBarColor = 0
        findViewById<View>(R.id.navigation_toolbar).visibility = View.VISIBLE

        val navigationFragment: NavigationFragment =
            (supportFragmentManager.findFragmentByTag(NavigationFragment.TAG) as? NavigationFragment)
                ?: throw IllegalStateException("Unable to find NavigationFragmentTag")
        navigationFragment.showBottomNavigation()
    }

    override fun onBackPressed() {
        // A back press during selection only ends the selection, and a later press closes the
        // activity.
        if (selectionMode != null) {
            selectionMode!!.finish()
        } else {
            super.onBackPressed()
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
        }
    }

    companion object {
        const val HISTORY_ENTRY_TO_OPEN_ID = "NavigationActivityOpenPartKey"
        const val PART_TO_OPEN_HAS_MIDDLE_DOT = "NavigationActivityHasMiddleDot"
        const val OPEN_PART_RESULT_CODE: Int = 3941
        const val SWITCH_TO_SIDE_BY_SIDE_RESULT_CODE: Int = 3942

        /**
         * The activity is started for a result, so the caller receives this companion's result
         * codes together with its own requestCode.
         */
        @JvmStatic
        fun start(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, NavigationActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
