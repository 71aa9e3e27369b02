/*
 * Tests RatingManager directly, with a clock lambda over the field now and an
 * InvalidCertificateActivity's FragmentManager to host the dialog. The rules checked are: the
 * dialog is due 5 days after the first use and never when disabled; a crash blocks it for 14 days;
 * after Later, dialogs come 30 days apart and at most three a year; the negative button stops them
 * for the current version only. Fresh managers over the same application files must see the same
 * state, and an empty or truncated timestamps file counts as no dialog shown.
 */
package com.evtatec.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.nio.file.Files;

import com.evtatec.calculator.InvalidCertificateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** RatingManager's rules, on a clock of the test's own. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RatingManagerTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Application application = RuntimeEnvironment.getApplication();
    private long now = 1_700_000_000_000L;

    private RatingManager manager(boolean enabled) {
        // Each call makes a new manager over the same application storage, which stands for an app
        // restart.
        return new RatingManager(application, "Calculator", () -> now, enabled);
    }

    /**
     * Idles after showing so the fragment transaction is done before the dialog is looked up by
     * its tag.
     */
    private void showAndPress(RatingManager manager, FragmentManager fragments, int button) {
        manager.displayRatingDialog(fragments);
        shadowOf(Looper.getMainLooper()).idle();
        RatingDialogFragment dialog = (RatingDialogFragment) fragments.findFragmentByTag(RatingDialogFragment.TAG);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void daysOfUseCrashesDialogIntervalsAndYearlyCount() {
        FragmentManager fragments = Robolectric.buildActivity(InvalidCertificateActivity.class).setup().get().getSupportFragmentManager();
        long first = now;
        RatingManager manager = manager(true);
        // One millisecond before 5 days it is false and exactly at 5 days it is true, so the
        // boundary is inclusive.
        now = first + 5 * DAY - 1;
        assertFalse(manager.shouldDisplayRatingDialog());
        now = first + 5 * DAY;
        assertTrue(manager.shouldDisplayRatingDialog());
        assertFalse(manager(false).shouldDisplayRatingDialog());

        // A crash on day 5 makes it due again at day 19 exactly.
        manager.saveCrash();
        now += 14 * DAY - 1;
        assertFalse(manager.shouldDisplayRatingDialog());
        now += 1;
        assertTrue(manager.shouldDisplayRatingDialog());

        // "Later" keeps the dialogs, 30 days apart, three a year; the count survives a restart.
        for (int shown = 0; shown < 3; shown++) {
            showAndPress(manager, fragments, DialogInterface.BUTTON_NEUTRAL);
            now += 30 * DAY - 1;
            assertFalse(manager.shouldDisplayRatingDialog());
            now += 1;
        }
        assertFalse(manager(true).shouldDisplayRatingDialog());
        // One year after the first of the three dialogs (day 19 plus 365), one is due again.
        now = first + 19 * DAY + 365 * DAY;
        assertTrue(manager(true).shouldDisplayRatingDialog());
    }

    @Test
    public void stopHoldsForThisVersionOnly() {
        FragmentManager fragments = Robolectric.buildActivity(InvalidCertificateActivity.class).setup().get().getSupportFragmentManager();
        RatingManager manager = manager(true);
        now += 5 * DAY;
        showAndPress(manager, fragments, DialogInterface.BUTTON_NEGATIVE);
        now += 30 * DAY;
        assertFalse(manager.shouldDisplayRatingDialog());

        // The app is version 2.1.2: a stop for an older major.minor lapses; a bad stored version stops.
        String[][] stored = {{"2.0", "true"}, {"1.9.9", "true"}, {"2.1", "false"}, {"3.0", "false"}, {"2", "false"}, {"a.b", "false"}};
        for (String[] version : stored) {
            manager.internalSetAppVersion(version[0]);
            assertEquals(version[0], Boolean.parseBoolean(version[1]), manager.shouldDisplayRatingDialog());
        }
    }

    @Test
    public void emptyOrCutTimestampsFileCountsAsNoDialogShown() throws Exception {
        // Each content is written before a new manager reads it, and the clock moves 5 days each
        // time. Both contents must leave the dialog due.
        File file = new File(application.getFilesDir(), "pref_rating_dialogshowntimestamps_filename");
        for (String content : new String[] {"", "[1700000000000,"}) {
            Files.write(file.toPath(), content.getBytes("UTF-8"));
            RatingManager manager = manager(true);
            now += 5 * DAY;
            assertTrue(content, manager.shouldDisplayRatingDialog());
        }
    }
}
