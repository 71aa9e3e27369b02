/*
 * Opens the help page of NavigationActivity and checks the version line and where each button
 * leads. Buttons for in-app pages must start the named activity by component. The support and
 * website buttons must send a VIEW intent carrying their https link. addBrowser registers a
 * handler for such intents first, since the links need one to open.
 */
package com.evtatec.calculator.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import com.evtatec.calculator.EngineTestApplication;
import com.evtatec.calculator.R;
import com.evtatec.calculator.legal.CreditsActivity;
import com.evtatec.calculator.legal.EulaActivity;
import com.evtatec.calculator.navigation.NavigationActivity;
import com.evtatec.calculator.symbols.SymbolListActivity;
import com.evtatec.calculator.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The help screen's version and buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineTestApplication.class)
public class HelpTest {

    /** Installs a browser for https pages, which the app's links need to open. */
    public static void addBrowser(Context context) throws Exception {
        // The component exists only in Robolectric's package manager; no real browser is
        // installed.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so a filter without it
        // would not match them.
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // The activity is registered before its filter is attached to it.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    @Test
    public void helpShowsTheVersionAndEachButtonOpensItsPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        addBrowser(context);

        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // The click changes the page through posted work, so the main looper is idled before the
        // views of the help page are read.
        activity.findViewById(R.id.nav_menu_help_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        // The expected line is help_app_version filled with the package's versionName plus ".967".
        // For example, versionName "2.1" gives the text for "2.1.967".
        assertEquals(context.getString(R.string.help_app_version, versionName + ".967"),
                ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        // Each row pairs a button id with the expected target: an activity class name for in-app
        // pages, or the URL string for links.
        Object[][] pages = {
                {R.id.help_tutorial_button, TutorialActivity.class.getName()},
                {R.id.help_symbols_button, SymbolListActivity.class.getName()},
                {R.id.help_support_button, context.getString(R.string.calculator_support_url)},
                {R.id.help_website_button, context.getString(R.string.calculator_website_url)},
                {R.id.help_credits_button, CreditsActivity.class.getName()},
                {R.id.help_license_button, EulaActivity.class.getName()},
        };
        for (Object[] page : pages) {
            activity.findViewById((Integer) page[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each iteration sees only
            // the intent from its own button's click.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            // Explicit intents are compared by the class name of their component, and implicit
            // ones by their data URL.
            assertEquals(page[1], opened.getComponent() != null ? opened.getComponent().getClassName() : opened.getDataString());
            if (opened.getComponent() == null) assertEquals(Intent.ACTION_VIEW, opened.getAction());
        }
    }
}
