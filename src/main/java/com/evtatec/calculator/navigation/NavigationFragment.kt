package com.evtatec.calculator.navigation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.evtatec.android.util.setNavigationIcon
import com.evtatec.calculator.R
import com.evtatec.calculator.help.HelpFragment
import com.evtatec.calculator.history.HistoryFragment
import com.evtatec.calculator.settings.SettingsFragment

/**
 * Home fragment container for all the other fragments.
 * It displays a bottom navigation bar with links to switch between the various app features.
 */
class NavigationFragment : Fragment() {

    private lateinit var toolbar: Toolbar
    private lateinit var bottomNav: BottomNavigationView
    /**
     * -1 until onCreateView sets a menu item id.
     */
    private var currentNavigationFragmentId = -1
    private var fullscreenFragmentTag: String? = null // Fullscreen fragment displayed tag (null when a fullscreen fragment is not displayed)
    private var lastRequestedBottomNavVisibility = View.VISIBLE // Last requested visibility of bottom nav

    var navigationListener: INavigationListener? = null

    interface INavigationListener {
        fun onNavigationCloseRequest()
    }

    /**
     * Interface to apply on a fragment displayed in the bottom navigation.
     * Allows us to scroll to top of such collection when its menu item is selected again.
     */
    interface ScrollableNavigationFragment {
        fun scrollToTop()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Initialize layout
        val view = requireNotNull(inflater.inflate(R.layout.navigation_menu_layout, container, false))

        bottomNav = requireNotNull(view.findViewById<BottomNavigationView>(R.id.nav_bottom_menu))
        val toolbar: Toolbar = requireNotNull(view.findViewById<Toolbar>(R.id.navigation_toolbar))
        toolbar.setTitle(R.string.app_name)
        toolbar.setNavigationIcon(R.drawable.ic_close)
        this.toolbar = toolbar

        // Initialize default fragment id
        currentNavigationFragmentId = savedInstanceState?.getInt(NAVIGATION_FRAGMENT_ID_KEY, R.id.nav_menu_history_item) ?: R.id.nav_menu_history_item
        fullscreenFragmentTag = savedInstanceState?.getString(FULL_SCREEN_FRAGMENT_TAG)
        return view
    }


    // Launch the desired fragment
    private fun switchToFragment(@IdRes id: Int, byUser: Boolean = false): Boolean {
        val result = when (id) {
            R.id.nav_menu_history_item -> Pair(HistoryFragment.TAG) { HistoryFragment.newInstance() }
            R.id.nav_menu_help_item -> Pair(HelpFragment.TAG) { HelpFragment.newInstance() }
            R.id.nav_menu_settings_item -> Pair(SettingsFragment.TAG) { SettingsFragment.newInstance() }
            else -> return false // Invalid index
        }.let {
            val tag = it.first
            // Reuses a fragment the child manager already holds under this tag, such as one
            // restored after recreation, instead of adding a duplicate.
            val fragment = childFragmentManager.findFragmentByTag(tag) ?: it.second.invoke()
            Pair(tag, fragment)
        }

        val tag = result.first
        val fragment = result.second

        // If menu item has already been shown, scroll to top (list view fragments only)
        val reScroll = currentNavigationFragmentId == id
        currentNavigationFragmentId = id

        if(!fragment.isAdded) {
            childFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fade_in_short, R.anim.fade_out_short)
                    .replace(R.id.navigation_fragment_container, fragment, tag)
                    .commit()
        }
        else if (byUser && reScroll) {
            // Handle interface to allow scroll to top of the list
            (fragment as? ScrollableNavigationFragment)?.let { it.scrollToTop() }
        }
        return true
    }

    override fun onStart() {
        super.onStart()

        // Set click listener on back button in toolbar
        toolbar.setNavigationOnClickListener { onNavigationClicked() }

        // Attach select item listener on navigation menu
        bottomNav.setOnNavigationItemSelectedListener { item -> switchToFragment(item.itemId, true) }

        // The Elvis branch runs only when no fullscreen fragment is found under the saved tag.
        // This must come after the navigation listener is set above, because configuring the
        // toolbar replaces that listener with the one that leaves fullscreen.
        childFragmentManager.findFragmentByTag(fullscreenFragmentTag)?.let { // check if we already have fullscreen fragment
            // Any fragment stored under the fullscreen tag must implement IFullScreenFragment, or
            // this cast throws.
            configureNavigationToolbar((it as IFullScreenFragment).title)
        } ?: switchToFragment(currentNavigationFragmentId)
    }

    fun setFragmentFullScreen(fragment: IFullScreenFragment) {
        val fullscreenFragmentTag = fragment.fullScreenFragmentTag

        // An already added fragment is not replaced with itself; only the toolbar and containers
        // are switched.
        if(!(fragment as Fragment).isAdded) {
            childFragmentManager.beginTransaction()
                    .replace(R.id.navigation_fullscreen_fragment_container, fragment, fullscreenFragmentTag)
                    .commit()
        }

        configureNavigationToolbar(fragment.title)

        this.fullscreenFragmentTag = fullscreenFragmentTag
    }

    private fun configureNavigationToolbar(@StringRes title: Int) {
        // Does nothing until the view exists.
        view?.let { rootView ->

            // Toggle the fragment visibility
            rootView.findViewById<View>(R.id.navigation_fullscreen_fragment_container).visibility = View.VISIBLE
            rootView.findViewById<View>(R.id.navigation_fragment_container).visibility = View.GONE

            // Update the bottom navigation bar visibility
            bottomNav.visibility = View.GONE

            // Change the toolbar configuration
            toolbar.setTitle(title)
            toolbar.setNavigationIcon(R.drawable.nav_close_to_back_avd, true)
            toolbar.setNavigationOnClickListener { restoreDefaultNavigationLayout() }
        }
    }

    private fun restoreDefaultNavigationLayout() {
        // Keep a reference on the fullscreen fragment
        val fullscreenFragment = childFragmentManager.findFragmentByTag(fullscreenFragmentTag)

        // Allow the possibility to replace the fragment to another one
        fullscreenFragment?.let { fragment ->

            // Remove the old fragment from the stack
            if (fragment.isAdded) {
                childFragmentManager.beginTransaction().remove(fragment).commit()
            }
        }

        // Update the tag now
        fullscreenFragmentTag = null

        view?.let { rootView ->
            // Toggle the fragment visibility
            rootView.findViewById<View>(R.id.navigation_fullscreen_fragment_container).visibility = View.GONE
            rootView.findViewById<View>(R.id.navigation_fragment_container).visibility = View.VISIBLE

            // Update the bottom navigation bar visibility
            bottomNav.visibility = View.VISIBLE

            // Restore the toolbar configuration
            toolbar.setTitle(R.string.app_name)
            toolbar.setNavigationIcon(R.drawable.nav_back_to_close_avd, true)
            toolbar.setNavigationOnClickListener { onNavigationClicked() }
        }
    }

    // Close navigation menu
    private fun onNavigationClicked() {
        // A registered listener takes precedence. Without one, the host activity is finished
        // instead.
        navigationListener?.let {
            it.onNavigationCloseRequest()
        } ?: activity?.run {
            finish() // Finish activity
            // Called right after finish() so this animation replaces the default exit transition.
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)  // Apply custom animation
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null tag is saved as null and restores to "no fullscreen fragment".
        outState.putString(FULL_SCREEN_FRAGMENT_TAG, fullscreenFragmentTag)
        outState.putInt(NAVIGATION_FRAGMENT_ID_KEY, currentNavigationFragmentId)
    }

    /**
     * This runs before onCreateView, so view is still null and configureNavigationToolbar does
     * nothing; onStart applies the toolbar state later.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // Make sure to detect if the fullscreen mode has to be enabled
        fullscreenFragmentTag?.run {
            childFragmentManager.findFragmentByTag(this)?.let {
                setFragmentFullScreen(it as IFullScreenFragment)
            }
        }
    }

    override fun onDetach() {
        // Dropped on detach so the fragment keeps no reference to its host's listener.
        navigationListener = null
        super.onDetach()
    }

    override fun onStop() {
        // Cleared here and set again in onStart, so no click is handled while stopped.
        toolbar.setNavigationOnClickListener(null)
        super.onStop()
    }

    fun showBottomNavigation() {
        lastRequestedBottomNavVisibility = View.VISIBLE
        val rootView = view ?: return

        val constraints = ConstraintSet()
        val constraintLayout = requireNotNull(rootView.findViewById<ConstraintLayout>(R.id.nav_layout))
        constraints.clone(constraintLayout)
        constraints.clear(R.id.nav_bottom_menu, ConstraintSet.TOP)
        constraints.connect(R.id.nav_bottom_menu, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

        val transition = AutoTransition()
        transition.addListener(object : TransitionListenerAdapter() {
            // The bar is made visible as the slide-in starts so it is seen while moving. The value
            // is read at callback time, so a later hide or show request that overlaps this
            // transition wins.
            override fun onTransitionStart(transition: Transition) {
                transition.removeListener(this)
                rootView.findViewById<View>(R.id.nav_bottom_menu)?.visibility = lastRequestedBottomNavVisibility
            }
        })
        TransitionManager.beginDelayedTransition(constraintLayout, transition)
        constraints.applyTo(constraintLayout)
    }

    fun hideBottomNavigation() {
        // Recorded before the view check so the pending transition callback, or a later show, uses
        // the latest request even when no view exists.
        lastRequestedBottomNavVisibility = View.INVISIBLE
        val rootView = view ?: return

        val constraints = ConstraintSet()
        val constraintLayout = requireNotNull(rootView.findViewById<ConstraintLayout>(R.id.nav_layout))
        constraints.clone(constraintLayout)
        constraints.apply {
            clear(R.id.nav_bottom_menu, ConstraintSet.TOP)
            clear(R.id.nav_bottom_menu, ConstraintSet.BOTTOM)
            // Anchoring the bar's top to the parent's bottom pushes it fully below the layout.
            connect(R.id.nav_bottom_menu, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        }

        val transition = AutoTransition()
        transition.addListener(object : TransitionListenerAdapter() {
            // Visibility changes only after the slide-out ends, so the bar stays visible while it
            // moves off screen.
            override fun onTransitionEnd(transition: Transition) {
                transition.removeListener(this)
                rootView.findViewById<View>(R.id.nav_bottom_menu)?.visibility = lastRequestedBottomNavVisibility
            }
        })
        TransitionManager.beginDelayedTransition(constraintLayout, transition)
        constraints.applyTo(constraintLayout)
    }

    companion object {
        const val TAG = "NavigationFragmentTag"
        private const val FULL_SCREEN_FRAGMENT_TAG = "IsFullScreenFragmentDisplayed"
        private const val NAVIGATION_FRAGMENT_ID_KEY = "NAVIGATION_FRAGMENT_ID_KEY"

        /**
         * Display NavigationMenu.
         *
         * @return a new instance of NavigationFragment
         */
        @JvmStatic
        fun newInstance(): NavigationFragment {
            return NavigationFragment()
        }
    }
}
