/*
 * Robolectric test of the settings screen, reached through the bottom navigation of
 * NavigationActivity. It checks that exactly the listed preference leaves exist. It also checks
 * that each list preference's summary follows its chosen entry. The analytics switch must toggle
 * Firebase Analytics collection, and the crash report switch must turn Crashlytics logging on and
 * off. The privacy policy entry must open its URL. Fabric is initialised first, and a MainActivity
 * is set up so preference changes have a listener.
 */
package com.evtatec.calculator.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.crashlytics.android.Crashlytics;
import com.evtatec.calculator.EngineTestApplication;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.R;
import com.evtatec.calculator.help.HelpTest;
import com.evtatec.calculator.navigation.NavigationActivity;
import com.evtatec.calculator.navigation.NavigationFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineTestApplication.class)
public class SettingsScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts only non-group preferences, descending into groups; a screen with one category of two
     * items plus one switch gives 3.
     */
    private static int leaves(PreferenceGroup group) {
        int count = 0;
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference child = group.getPreference(i);
            count += child instanceof PreferenceGroup ? leaves((PreferenceGroup) child) : 1;
        }
        return count;
    }

    /**
     * Logs a test exception and returns how many CrashlyticsCore log lines exist so far. The count
     * grows only while crash reporting is enabled.
     */
    private int crashLogs() {
        Crashlytics.logException(new Exception("test"));
        return ShadowLog.getLogsForTag("CrashlyticsCore").size();
    }

    @Test
    public void everyPreferenceShowsListChoicesReachAnalyticsAndThePolicyPage() throws Exception {
        HelpTest.addBrowser(context);
        Fabric.with(context);
        // MainActivity, under the navigation, is the one that listens to the preferences.
        Robolectric.buildActivity(MainActivity.class).setup();
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        navigation.findViewById(R.id.nav_menu_settings_item).performClick();
        idle();
        SettingsFragment settings = (SettingsFragment) navigation.getSupportFragmentManager()
                .findFragmentByTag(NavigationFragment.TAG).getChildFragmentManager().findFragmentByTag("SettingsFragment");

        int[] keys = {R.string.pref_automatic_calculation_key, R.string.pref_middle_dot_key, R.string.pref_approximation_key,
                R.string.pref_decimals_shown_key, R.string.pref_use_pen_key, R.string.pref_palm_rejection_key,
                R.string.pref_app_analytics_key, R.string.pref_crash_reports_key, R.string.pref_privacy_policy_key};
        // Nine keys and nine leaves: together with the lookups below, no preference exists beyond
        // those listed.
        assertEquals(keys.length, leaves(settings.getPreferenceScreen()));
        for (int key : keys) assertNotNull(settings.findPreference(context.getString(key)));

        int[][] lists = {{R.string.pref_approximation_key, R.array.approximationNames},
                {R.string.pref_decimals_shown_key, R.array.decimalsNames}, {R.string.pref_palm_rejection_key, R.array.palmRejectionNames}};
        for (int[] list : lists) {
            ListPreference preference = settings.findPreference(context.getString(list[0]));
            String[] labels = context.getResources().getStringArray(list[1]);
            // A list value is stored as a string index into its names array, and the summary shows
            // the name at that index.
            assertEquals(labels[Integer.parseInt(preference.getValue())], preference.getSummary().toString());
            // Picks an entry other than the current one: index 1 when the value is 0, otherwise 0.
            int chosen = Integer.parseInt(preference.getValue()) == 0 ? 1 : 0;
            preference.performClick();
            idle();
            // The preference fragment shows its list dialog under this tag in the parent fragment
            // manager.
            DialogFragment dialog = (DialogFragment) settings.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
            ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, chosen, chosen);
            idle();
            assertEquals(labels[chosen], preference.getSummary().toString());
        }

        Preference analytics = settings.findPreference(context.getString(R.string.pref_app_analytics_key));
        // Collection starts disabled, so the first click must turn it on and the second must turn
        // it off again.
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(false);
        analytics.performClick();
        assertTrue(FirebaseAnalytics.getInstance(context).isAnalyticsCollectionEnabled());
        analytics.performClick();
        assertFalse(FirebaseAnalytics.getInstance(context).isAnalyticsCollectionEnabled());
        Preference crash = settings.findPreference(context.getString(R.string.pref_crash_reports_key));
        // The first click enables crash reports, so logging adds lines. After the second click, a
        // further log call adds none.
        crash.performClick();
        int logged = crashLogs();
        assertTrue(logged > 0);
        crash.performClick();
        assertEquals(logged, crashLogs());

        settings.findPreference(context.getString(R.string.pref_privacy_policy_key)).performClick();
        // The privacy policy entry starts an ACTION_VIEW intent whose data is the URL kept in the
        // string resource.
        Intent opened = shadowOf(navigation).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(context.getString(R.string.pref_privacy_policy_url), opened.getDataString());
    }
}
