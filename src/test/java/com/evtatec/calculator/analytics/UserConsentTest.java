/*
 * Runs BootstrapActivity's first-start consent dialog through three paths: back, immediate
 * acceptance, and personalized choices. For each path it checks what Settings records, whether
 * Crashlytics is set up, and which activity the start goes on to. Consent state is read through
 * static Settings calls on the application context, so the steps of the one test depend on the
 * state the earlier steps left. The later steps reset or change that state before they start
 * again.
 */
package com.evtatec.calculator.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import com.crashlytics.android.Crashlytics;
import com.evtatec.calculator.BootstrapActivity;
import com.evtatec.calculator.EngineTestApplication;
import com.evtatec.calculator.R;
import com.evtatec.calculator.settings.Settings;
import com.evtatec.calculator.tutorial.TutorialActivity;
import com.evtatec.util.Optional2;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The consent dialog of the first start (BootstrapActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineTestApplication.class)
public class UserConsentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built without an engine; it is used only to read and set the analytics and crash-report
     * choices shared with the app.
     */
    private final Settings settings = new Settings(context, Optional2.empty());
    private BootstrapActivity activity;

    private Dialog start() {
        // Each call builds a fresh BootstrapActivity and replaces the field, so later checks on
        // activity refer to the latest start.
        activity = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UserConsentDialogFragmentTag");
        // Returns null when no dialog fragment is under that tag, which is the case when consent
        // was already given and the dialog is skipped.
        return fragment == null ? null : fragment.getDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idles the main looper so the work the click posts, such as a page change, dismissal or
        // the next activity's start, has run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void consentIsAskedOnceWithDefaultOrPersonalizedChoices() {
        // Fabric is set up with the context before each start. The Crashlytics.getInstance()
        // checks then tell the choices apart: non-null when crash reports are on, null when they
        // are off.
        Fabric.with(context);
        // Back on the explanation page ends the start, nothing recorded.
        Dialog dialog = start();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.user_consent_explanation2));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back on the explanation page finishes the activity without starting the next one and
        // leaves consent unrecorded, so the next start asks again.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(Settings.isUserConsentDone(context));

        // "I understand" at once: both choices on, crash reports set up, the start goes on.
        click(start(), R.id.user_consent_i_understand_button);
        assertTrue(Settings.isUserConsentDone(context));
        assertTrue(settings.isAppAnalyticsEnabled() && settings.isCrashReportsEnabled());
        assertNotNull(Crashlytics.getInstance());
        // Accepting without personalizing turns both choices on and continues the start into
        // TutorialActivity.
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Personalize: the switches, save back to the explanation page, then the switched choices.
        Settings.setUserConsentDone(context, false);
        Fabric.with(context);
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(false);
        dialog = start();
        click(dialog, R.id.user_consent_personalize_button);
        Switch analytics = dialog.findViewById(R.id.user_consent_app_analytics_switch);
        Switch crash = dialog.findViewById(R.id.user_consent_crash_analytics_switch);
        // The personalize page starts with both switches off, even though the previous acceptance
        // turned both choices on.
        assertFalse(analytics.isChecked() || crash.isChecked());
        analytics.setChecked(true);
        click(dialog, R.id.user_consent_save_button);
        // Saving returns the dialog to the explanation page, which no longer contains the save
        // button.
        assertNull(dialog.findViewById(R.id.user_consent_save_button));
        click(dialog, R.id.user_consent_i_understand_button);
        assertTrue(settings.isAppAnalyticsEnabled());
        assertFalse(settings.isCrashReportsEnabled());
        assertTrue(FirebaseAnalytics.getInstance(context).isAnalyticsCollectionEnabled());
        assertNull(Crashlytics.getInstance());

        // A later start skips the dialog and sets crash reports up as chosen.
        settings.setCrashReportsEnabled(true);
        Fabric.with(context);
        assertNull(start());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(Crashlytics.getInstance());
    }
}
