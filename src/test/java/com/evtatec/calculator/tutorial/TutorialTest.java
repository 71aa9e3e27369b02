/*
 * Drives the tutorial through three entry points. On a phone with consent done, BootstrapActivity
 * starts TutorialActivity for a result; finishing it with RESULT_OK makes BootstrapActivity start
 * MainActivity without the popup. On a large landscape screen, MainActivity shows it instead as a
 * TutorialFragment dialog. From help, it opens in the navigation's full-screen container. Both
 * tests write settings through the same application context before launching anything, so consent
 * must be set first for the launches to follow this path.
 */
package com.evtatec.calculator.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evtatec.calculator.BootstrapActivity;
import com.evtatec.calculator.EngineTestApplication;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.R;
import com.evtatec.calculator.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The tutorial, full screen on a phone's first start, as a popup side by side, and from help. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineTestApplication.class)
public class TutorialTest {

    /**
     * Application context, used to write the consent setting and read the completion flag that the
     * activities persist.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Idles after the click because page changes and dialog dismissal are posted to the main
     * looper.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int shown(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    @Test
    public void firstStartRunsTheTutorialFullScreenThenTheMainScreen() {
        // With consent done and the tutorial not yet completed, the test expects
        // BootstrapActivity's first start for a result to be the tutorial.
        Settings.setUserConsentDone(context, true);
        ActivityController<BootstrapActivity> boot = Robolectric.buildActivity(BootstrapActivity.class).setup();
        // The same intent builds TutorialActivity and is later passed back with the result, so the
        // result matches the request that BootstrapActivity made.
        Intent intent = shadowOf(boot.get()).getNextStartedActivityForResult().intent;
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        View root = activity.findViewById(android.R.id.content);
        ViewPager pager = root.findViewById(R.id.tutorial_pager);

        // The first page has no back button, so it is gone rather than disabled.
        assertEquals(View.GONE, shown(root, R.id.tutorial_back_button));
        click(root, R.id.tutorial_next_button);
        assertEquals(1, pager.getCurrentItem());
        click(root, R.id.tutorial_back_button);
        assertEquals(0, pager.getCurrentItem());
        // The indicator's first child holds one bullet per page. Five bullets means pages 0 to 4,
        // and clicking bullet 4 jumps straight to the last page.
        ViewGroup bullets = (ViewGroup) ((ViewGroup) root.findViewById(R.id.tutorial_pager_indicator)).getChildAt(0);
        assertEquals(5, bullets.getChildCount());
        bullets.getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On the last page, Next gives way to Done.
        assertEquals(4, pager.getCurrentItem());
        assertEquals(View.GONE, shown(root, R.id.tutorial_next_button));
        assertEquals(View.VISIBLE, shown(root, R.id.tutorial_done_button));

        // The video of the shown page cannot play here: its error text shows.
        View page = ((TutorialPagerAdapter) pager.getAdapter()).getItem(4).getView();
        TextureView video = page.findViewById(R.id.tutorial_video);
        // Calling the listener by hand makes the page try to start its video on a new 100 by 100
        // surface, which is what brings up the error text.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        TextView error = page.findViewById(R.id.tutorial_video_error_message);
        assertTrue(error.isShown());
        assertEquals(context.getString(R.string.tutorial_video_error), error.getText().toString());

        click(root, R.id.tutorial_done_button);
        // Done must both persist completion and finish with RESULT_OK before BootstrapActivity
        // continues.
        assertTrue(TutorialHelperKt.isTutorialCompleted(context));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Robolectric does not pass results between separately built activities, so the tutorial's
        // result is handed to BootstrapActivity here.
        shadowOf(boot.get()).receiveResult(intent, Activity.RESULT_OK, null);
        Intent main = shadowOf(boot.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(main.getBooleanExtra("ShowTutorialPopupKey", true));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void sideBySideShowsThePopupUntilDoneThenTheTutorialOpensFromHelp() {
        Settings.setUserConsentDone(context, true);
        Activity boot = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        // MainActivity is built from the intent that BootstrapActivity started. On this screen
        // size, the test expects the tutorial as a popup rather than as its own activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(boot).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TutorialFragment popup = (TutorialFragment) main.getSupportFragmentManager().findFragmentByTag(TutorialFragment.TAG);
        assertTrue(popup.getDialog().isShowing());
        View root = popup.getView();
        // Four Next clicks move from page 0 to page 4, the last, where Done appears.
        for (int i = 0; i < 4; i++) {
            click(root, R.id.tutorial_next_button);
        }
        click(root, R.id.tutorial_done_button);
        assertTrue(TutorialHelperKt.isTutorialCompleted(context));
        // Done must mark completion and remove the dialog fragment.
        assertFalse(popup.isAdded());

        shadowOf(main).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.nav_menu_help_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tutorial button is looked up inside the navigation panel that help opened.
        click(main.findViewById(R.id.navigation_panel), R.id.help_tutorial_button);
        View fullScreen = main.findViewById(R.id.navigation_fullscreen_fragment_container);
        assertTrue(fullScreen.isShown());
        // From help, the tutorial opens away from its last page even though it is already
        // completed, so Next shows.
        assertEquals(View.VISIBLE, shown(fullScreen, R.id.tutorial_next_button));
    }
}
