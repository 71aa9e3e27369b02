/*
 * Robolectric tests of navigation in both layouts. With the default configuration, the toolbar
 * home item starts NavigationActivity for a result. Its bottom navigation swaps the child fragment
 * held by NavigationFragment, and its close button finishes it. With a wide landscape
 * configuration, the same home item slides a panel in beside the main screen, showing history. The
 * close button then slides the panel out and leaves the main activity running. Every step is
 * followed by idle, so transactions and animations have finished before the views are checked.
 */
package com.evtatec.calculator.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.EngineTestApplication;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.R;
import com.evtatec.calculator.help.HelpFragment;
import com.evtatec.calculator.history.HistoryFragment;
import com.evtatec.calculator.settings.SettingsFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The toolbar's home button, the bottom navigation and the close button. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineTestApplication.class)
public class NavigationTest {

    private static void idle() {
        // Advancing two seconds of main looper time lets posted fragment transactions and animated
        // transitions complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void clickClose(Activity activity) {
        ViewGroup toolbar = activity.findViewById(R.id.navigation_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The close button is found by type rather than by id: every direct ImageButton child
            // of the toolbar is clicked.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle();
    }

    private static Fragment shown(NavigationActivity activity, int item) {
        activity.findViewById(item).performClick();
        idle();
        // The shown page is the child fragment inside the container of the NavigationFragment
        // found by its tag.
        FragmentManager children = activity.getSupportFragmentManager()
                .findFragmentByTag(NavigationFragment.TAG).getChildFragmentManager();
        return children.findFragmentById(R.id.navigation_fragment_container);
    }

    @Test
    public void phoneOpensNavigationActivitySwitchesRescrollsAndCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(android.R.id.home);
        // The home item starts the navigation for a result; the recorded intent is then used to
        // build that activity.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NavigationActivity.class.getName(), intent.getComponent().getClassName());
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        idle();

        assertTrue(shown(navigation, R.id.nav_menu_history_item) instanceof HistoryFragment);
        assertTrue(shown(navigation, R.id.nav_menu_help_item) instanceof HelpFragment);
        SettingsFragment settings = (SettingsFragment) shown(navigation, R.id.nav_menu_settings_item);
        RecyclerView list = settings.getListView();
        // Scrolls the settings list to its last row, so reselecting the settings item can be shown
        // to scroll it back.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        // Tapping the current item again keeps the same fragment instance and returns its list to
        // the first row.
        assertEquals(settings, shown(navigation, R.id.nav_menu_settings_item));
        assertEquals(0, layout.findFirstVisibleItemPosition());

        clickClose(navigation);
        assertTrue(navigation.isFinishing());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void sideBySideSlidesThePanelInAndOut() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View panel = main.findViewById(R.id.navigation_panel);
        assertFalse(panel.isShown());

        shadowOf(main).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(panel.isShown() && panel.getWidth() > 0);
        // The middle guideline moves right by exactly the panel width, making room for the panel
        // beside the main content.
        assertEquals(panel.getWidth(), main.findViewById(R.id.middle_guideline).getLeft());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(NavigationFragment.TAG)
                .getChildFragmentManager().findFragmentById(R.id.navigation_fragment_container) instanceof HistoryFragment);

        clickClose(main);
        assertFalse(panel.isShown());
        // After closing, the guideline is back at 0 and the main content takes the full width
        // again.
        assertEquals(0, main.findViewById(R.id.middle_guideline).getLeft());
        // The panel lives inside MainActivity, so closing it must not finish the activity.
        assertFalse(main.isFinishing());
    }
}
