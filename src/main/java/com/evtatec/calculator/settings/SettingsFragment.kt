/*
 * Builds the settings screen from an XML preference resource and keeps the summaries of three list
 * preferences in step with their stored index. onCreatePreferences loads the XML, then for each
 * list calls initPref, which reads the stored value from shared preferences, shows its label
 * through setSummary and installs a change listener that calls setSummary again with each new
 * value. The privacy policy entry opens a URL when clicked. A custom adapter strips the left
 * padding from category rows, and scrollToTop lets the navigation host scroll the list back to its
 * first row.
 */
package com.evtatec.calculator.settings

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceScreen
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView

import com.evtatec.android.util.openURL
import com.evtatec.calculator.R
import com.evtatec.calculator.navigation.NavigationFragment

class SettingsFragment : PreferenceFragmentCompat(),
    NavigationFragment.ScrollableNavigationFragment {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences)

        // Everything below needs a context for the defaults and the URL, so if the fragment has no
        // context, none of the summaries or listeners are set.
        context?.let { context ->
            val sharedPref = preferenceManager.sharedPreferences

            // Set the approximation shown in ui
            val approximationIndex = Settings.getDefaultApproximationIndex(context)
            initPref(sharedPref, R.string.pref_approximation_key, R.array.approximationNames, approximationIndex)
            // Set the decimals shown in ui
            val decimalsIndex = Settings.getDefaultDecimalsIndex(context)
            initPref(sharedPref, R.string.pref_decimals_shown_key, R.array.decimalsNames, decimalsIndex)

            // Set the palm rejection sensitivity
            val palmRejectionIndex = Settings.getDefaultPalmRejectionIndex(context)
            initPref(sharedPref, R.string.pref_palm_rejection_key, R.array.palmRejectionNames, palmRejectionIndex)

            findPreference<Preference>(getString(R.string.pref_privacy_policy_key))?.apply {
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    this@SettingsFragment.context?.openURL(R.string.pref_privacy_policy_url)
                    // Returning true marks the click as handled.
                    true
                }
            }
        }
    }

    private fun initPref(
        sharedPref: SharedPreferences,
        prefKey: Int,
        namesArrayId: Int,
        defaultValueIndex: String
    ) {
        // The stored value is an index kept as a string; when nothing is stored under the key, the
        // default index from Settings is used instead.
        val selectedIndex =
            requireNotNull(sharedPref.getString(getString(prefKey), defaultValueIndex))
        findPreference<Preference>(getString(prefKey))!!.let { pref ->
            setSummary(pref, namesArrayId, selectedIndex)
            pref.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    setSummary(preference, namesArrayId, newValue)
                    // Returning true lets the preference store the new value after its summary has
                    // been updated.
                    true
                }
        }
    }

    /**
     * Maps a string index to its label in the names array; for example "2" with four labels shows
     * labels[2]. Non-string values and indices outside 0 until labels.size leave the summary as it
     * was.
     */
    private fun setSummary(preference: Preference, namesArrayId: Int, newValue: Any) {
        if (newValue is String) {
            val labels = resources.getStringArray(namesArrayId)
            val index = Integer.parseInt(newValue)
            if (index in 0 until labels.size) {
                preference.summary = labels[index]
            }
        }
    }

    override fun onCreateAdapter(preferenceScreen: PreferenceScreen): RecyclerView.Adapter<*> {
        return object : PreferenceGroupAdapter(preferenceScreen) {
            @SuppressLint("RestrictedApi")
            override fun onBindViewHolder(holder: PreferenceViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val preference = getItem(position)
                // Only category rows are adjusted; other preference rows keep the padding set by
                // the default binding.
                if (preference is PreferenceCategory) {
                    val view = holder.itemView

                    // Removes the left padding of the category view hierarchy
                    fun pad(view: View?) {
                        // Recurses depth first, clearing the left padding of each ViewGroup that
                        // has at least one child while keeping its other three sides; views that
                        // are not groups are left alone.
                        if (view is ViewGroup) {
                            for (i in 0 until view.childCount) {
                                pad(view.getChildAt(i))
                                view.setPadding(0, view.paddingTop, view.paddingRight, view.paddingBottom)
                            }
                        }
                    }

                    pad(view)
                }
            }
        }
    }

    /*
     * Override ScrollableNavigationFragment methods-----------------------------------------------
     */

    override fun scrollToTop() {
        // Animates the list back to the first row; listView is null before the view exists, and
        // the call is then skipped.
        listView?.smoothScrollToPosition(0)
    }

    /*
     * Companion object members--------------------------------------------------------------------
     */

    companion object {

        /*
         * Constants-------------------------------------------------------------------------------
         */

        const val TAG: String = "SettingsFragment"

        /*
         * Static factory methods------------------------------------------------------------------
         */

        @JvmStatic
        fun newInstance() = SettingsFragment()
    }
}
