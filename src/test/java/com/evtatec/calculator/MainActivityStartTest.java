/*
 * Starts MainActivity under Robolectric with the test application, whose engine comes from
 * TestCalculatorAppModule, and checks what the editor screen shows before anything is written.
 * Other tests reuse the static helpers. startWithEditor sets the activity up and waits until its
 * editor fragment holds an editor and the app's background thread is idle. settle then runs the
 * work waiting on the background, image-storage and main loopers. Call settle after each action
 * that posts work so that its effects can be asserted.
 */
package com.evtatec.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evtatec.calculator.editor.EditorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** MainActivity behind the licence check: what it shows once started. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineTestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityStartTest {

    /** Starts MainActivity and waits until its editor fragment has loaded the editor. */
    public static MainActivity startWithEditor() throws InterruptedException {
        return startWithEditor(Robolectric.buildActivity(MainActivity.class));
    }

    /** As startWithEditor(), through the given controller (for tests that go on to recreate or rotate). */
    public static MainActivity startWithEditor(ActivityController<MainActivity> controller) throws InterruptedException {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // fragment's views exist by the next line.
        MainActivity activity = controller.setup().get();
        EditorFragment fragment = editorFragment(activity);
        BackgroundTaskHandlerThread background = ((CalculatorApplication) activity.getApplication()).getBackgroundTaskHandlerThread();
        // Polls at most 500 times at 10 ms, about 5 s, and stops once the editor exists and the
        // background thread is idle. If time runs out it carries on without failing, and the later
        // assertions report the problem.
        for (int i = 0; i < 500 && (fragment.getEditor() == null || !background.isIdle()); i++) {
            Thread.sleep(10);
        }
        settle();
        return activity;
    }

    /** Runs the work posted to the app's background thread and to the main thread. */
    public static void settle() {
        CalculatorApplication app = (CalculatorApplication) RuntimeEnvironment.getApplication();
        // Runs four rounds because work run on one looper can post more work to another. For
        // example, a background task that posts to the main thread, which posts back to the
        // background, needs a second round to finish.
        for (int i = 0; i < 4; i++) {
            shadowOf(app.getBackgroundTaskHandlerThread().getLooper()).idle();
            shadowOf(app.getImageStorage().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static EditorFragment editorFragment(MainActivity activity) {
        // Returns null if no fragment was added under EditorFragment.TAG.
        return (EditorFragment) activity.getSupportFragmentManager().findFragmentByTag(EditorFragment.TAG);
    }

    @Test
    public void showsEditorToolbarAndDropZoneWithEmptyStateButtons() throws Exception {
        MainActivity main = startWithEditor();

        assertNotNull(editorFragment(main).getEditor());
        assertTrue(main.findViewById(R.id.editor_view).isShown());
        assertTrue(main.findViewById(R.id.drop_zone).isShown());
        for (int id : new int[] {R.id.main_toolbar, R.id.editor_undo, R.id.editor_redo, R.id.editor_clear,
                R.id.editor_angleunit_toggle, R.id.editing_fraction_mode_toggler}) {
            assertTrue(main.getResources().getResourceEntryName(id), main.findViewById(id).isShown());
        }
        // With nothing written yet, there is nothing to undo, redo or clear, so these buttons
        // start disabled.
        assertFalse(main.findViewById(R.id.editor_undo).isEnabled());
        assertFalse(main.findViewById(R.id.editor_redo).isEnabled());
        assertFalse(main.findViewById(R.id.editor_clear).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.editor_calculate_trigger).getVisibility());
        // On the default 320 dp screen the share action shows its word and the button row does not overlap.
        assertEquals(main.getString(R.string.menu_share), ((TextView) main.findViewById(R.id.menu_share)).getText().toString());
        // Clear's right edge at or left of the toggle's left edge means the two buttons sit side
        // by side in the row without overlapping.
        assertTrue(main.findViewById(R.id.editor_clear).getRight() <= main.findViewById(R.id.editor_angleunit_toggle).getLeft());
    }
}
