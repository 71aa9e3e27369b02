/*
 * Runs MainActivity on a clock the test controls and checks when RatingDialogFragment appears. The
 * clock is the static field now, read through ClockApplication. The expected sequence is: no
 * dialog on day 4; a dialog on day 6, where Later starts nothing; no dialog on day 50 after a
 * crash on day 37; a dialog on day 51, where the positive button opens the store page; and no
 * dialog on day 90 after rating. The test's own default uncaught exception handler records the
 * thread crash and is restored in finally.
 */
package com.evtatec.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.evtatec.calculator.EngineTestApplication;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.util.IClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The rating dialog that MainActivity shows when the rules hold. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RatingDialogTest.ClockApplication.class)
@LazyApplication(LazyLoad.ON)
public class RatingDialogTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final long FIRST = 1_700_000_000_000L;
    /**
     * Static so that the clock lambda, created inside the application by the framework, reads
     * whatever value the test last set.
     */
    static long now = FIRST;

    /** The app on the test's clock. */
    public static class ClockApplication extends EngineTestApplication {
        @Override
        public IClock getClock() {
            // Reads now on every call, so changing the field moves the app's time without
            // rebuilding the application.
            return () -> now;
        }
    }

    private static MainActivity startAt(long days) {
        // Sets the day before building, so the check the activity makes at start sees that day.
        now = FIRST + days * DAY;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void press(MainActivity activity, int button) {
        dialog(activity).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(MainActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(RatingDialogFragment.TAG);
        // Null means no rating dialog is added, which is what the assertNull checks rely on.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    @Test
    public void mainScreenOffersRatingUntilRatedAndNotSoonAfterACrash() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Records the crash instead of letting it reach the default handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        try {
            // With lazy loading, this creates the application only now, after the test's handler
            // is installed, so the application starts with that handler already in place.
            RuntimeEnvironment.getApplication();
            assertNull(dialog(startAt(4)));

            MainActivity activity = startAt(6);
            press(activity, DialogInterface.BUTTON_NEUTRAL);
            assertNull(shadowOf(activity).getNextStartedActivity());

            // The crash falls on day 37, so day 50 is 13 days after it and day 51 is 14 days after
            // it. Day 51 is also more than 30 days after the dialog on day 6.
            now = FIRST + 37 * DAY;
            RuntimeException crash = new RuntimeException("crash");
            Thread crashing = new Thread(() -> { throw crash; });
            crashing.start();
            // Joining ensures the crash has been handled before the day-50 start checks for it.
            crashing.join();
            // The crash must still reach the handler that was in place before, besides being noted
            // for the rating rules.
            assertSame(crash, handedOn[0]);
            assertNull(dialog(startAt(50)));

            activity = startAt(51);
            press(activity, DialogInterface.BUTTON_POSITIVE);
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.evtatec.calculator", store.getDataString());
            assertNull(dialog(startAt(90)));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
