/*
 * Robolectric tests of the memory panel. Results dragged from the handwriting editor become memory
 * items, and items dragged back are imported into the editor. The item menu copies, deletes or
 * empties the memory, and stale memory images are removed when the screen restarts. Every test
 * starts from setUp, where the editor holds 12+30=42. Touches are dispatched to the decor view, so
 * the window's own long-press handling starts each drag, and drag then replays the system's drag
 * events. Time advances through the main looper and the image storage looper, so posted and timed
 * work finishes before each assertion.
 */
package com.evtatec.calculator.memory;

import static com.evtatec.calculator.MainActivityStartTest.settle;
import static com.evtatec.calculator.MainActivityStartTest.startWithEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.EngineTestApplication;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.R;
import com.evtatec.calculator.TestJiix;
import com.evtatec.calculator.dnd.DragAndDropArea;
import com.evtatec.calculator.util.ImageStorage;
import com.evtatec.iink.Editor;
import com.evtatec.iink.MimeType;
import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.uireferenceimplementation.EditorView;

import java.io.File;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The memory in MainActivity behind the licence check: touches go through the window, drags are
 * dispatched to it as the system does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineTestApplication.class)
public class MemoryTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Editor editor;
    private EditorView editorView;
    /**
     * Obtained from the application through ImageStorage.Provider; its looper is drained
     * separately in touch.
     */
    private ImageStorage imageStorage;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = startWithEditor(controller);
        editor = activity.getEditor();
        editorView = activity.findViewById(R.id.editor_view);
        imageStorage = ((ImageStorage.Provider) activity.getApplication()).getImageStorage();
        // 12+30 typed at (2, 40) mm, below the top controls: auto-calculation makes it 12+30=42.
        editor.import_(MimeType.JIIX, TestJiix.at(TestJiix.of("+", "12", "30"), 2, 40, 26, 8), editor.getRootBlock());
        // A zero duration runs the tasks already due on the main looper without moving the clock,
        // so the imported expression is processed before a test begins.
        idle(0);
    }

    /**
     * idleFor advances the shadowed clock, so timed callbacks such as the long-press timeout fire
     * as they would in real time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The centre of a view, in window coordinates. */
    private static float[] center(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // For example, a view at window position (100, 200) that is 50 wide and 30 high gives
        // (125, 215).
        return new float[] {at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /** The model point (x, y) mm of the editor, in window coordinates. */
    private float[] editorPoint(float x, float y) {
        // The view transform maps model millimetres to editor view pixels; adding the view's
        // offset in the window gives the coordinates that a touch on the decor view needs.
        Point p = editor.getRenderer().getViewTransform().apply(x, y);
        int[] at = new int[2];
        editorView.getLocationInWindow(at);
        return new float[] {at[0] + p.x, at[1] + p.y};
    }

    /** A finger on the window: a tap, or held past the long press and then taken by the drag it starts. */
    private void touch(float[] p, boolean hold) {
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        // Holding for 1000 ms goes well past the long-press timeout so a drag can start, while 50
        // ms stays a plain tap.
        idle(hold ? 1000 : 50);
        // A held finger ends with ACTION_CANCEL, as the system sends once a drag takes the touch
        // over; a tap ends with ACTION_UP.
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
                hold ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP, p[0], p[1], 0));
        // Drains the image storage looper, so bitmap work triggered by the touch completes before
        // the main looper runs on.
        shadowOf(imageStorage.getLooper()).idle();
        idle(50);
    }

    /** The system's events of a drag started from source and dropped at the window point given once it started. */
    private void drag(DragAndDropArea source, Supplier<float[]> dropPoint) {
        View root = activity.getWindow().getDecorView();
        // ACTION_DRAG_STARTED goes out at (0, 0). dropPoint is only read after each dispatch, so
        // the location, drop and end events carry the target computed once the drag has begun.
        float[] p = {0, 0};
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            // The local state names the source area, so receivers can tell editor drags from
            // memory drags. setResult is true only on ACTION_DRAG_ENDED, the one event where a
            // drag result is reported.
            root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(p[0]).setY(p[1])
                    .setLocalState(source)
                    .setClipDescription(new ClipDescription("42", new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}))
                    .setResult(action == DragEvent.ACTION_DRAG_ENDED).build());
            // A full second between events lets any timed reaction to one event finish before the
            // next point is read.
            idle(1000);
            p = dropPoint.get();
        }
    }

    /** Long press on the editor point (x, y) mm and drop on the memory panel. */
    private void dragToMemory(float x, float y) {
        touch(editorPoint(x, y), true);
        drag(DragAndDropArea.EDITOR, () -> center(activity.findViewById(R.id.memory_panel)));
    }

    private View memoryItem(int position) {
        // getChildAt indexes the laid-out children, which match adapter positions only while the
        // list is not scrolled.
        return ((RecyclerView) activity.findViewById(R.id.memory_list)).getChildAt(position);
    }

    @Test
    public void aResultDroppedOnTheMemoryBecomesAnItemOnceAndOnlyNumbersDrag() throws Exception {
        // With an empty memory, the drop area label is the visible target.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.memory_empty_drop_area_label).getVisibility());
        // The model point (39, 44) mm lies on the computed result 42 of the imported expression.
        dragToMemory(39f, 44f);

        Memory memory = activity.getMemory();
        assertEquals(1, memory.getCount());
        MemoryItem item = memory.getItem(0);
        assertEquals("42", item.label);
        assertEquals("42", item.latex);
        // The item image is stored under its timestamp as the file name, with the MEMORY image
        // type.
        assertTrue(imageStorage.getBitmapFile(Long.toString(item.timestamp), ImageStorage.ImageType.MEMORY).exists());
        assertNotNull(imageStorage.getBitmap(Long.toString(item.timestamp)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.memory_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.memory_empty_drop_area_label).getVisibility());
        assertEquals(1, activity.getMemoryAdapter().getItemCount());

        // Dropping the same result again is refused: the count stays at 1 and a duplicate toast is
        // shown.
        dragToMemory(39f, 44f);
        assertEquals(1, memory.getCount());
        assertEquals(activity.getString(R.string.dnd_duplicate_memory_entry), ShadowToast.getTextOfLatestToast());

        // A long press on the expression itself rather than on a number is refused with the
        // invalid source toast, so no drag starts.
        touch(editorPoint(15f, 44f), true);
        assertEquals(activity.getString(R.string.dnd_invalid_source), ShadowToast.getTextOfLatestToast());

        // The drop zone, grown over the panel, leaves the controls it covers their taps.
        touch(center(activity.findViewById(R.id.editor_undo)), false);
        // The tap reached the undo button, undoing the setUp import and leaving the editor empty.
        assertTrue(editor.isEmpty(null));
    }

    /** Long press on the first memory item and drop on the editor point (x, y) mm. */
    private void dragFromMemory(float x, float y) {
        touch(center(memoryItem(0)), true);
        drag(DragAndDropArea.MEMORY, () -> editorPoint(x, y));
    }

    @Test
    public void aMemoryItemDroppedOnTheEditorIsImportedThereUnlessTheSessionRefuses() throws Exception {
        dragToMemory(39f, 44f);

        // The drop point (30, 60) mm lies below the expression, so the item is imported as a new
        // block there.
        dragFromMemory(30f, 60f);
        String text = editor.export_(null, MimeType.TEXT);
        // The text export then has two lines: the original expression and the imported 42.
        assertEquals(2, text.split("\n").length);
        Point p = editor.getRenderer().getViewTransform().apply(30f, 60f);
        assertEquals("42", editor.export_(editor.hitBlock(p.x, p.y), MimeType.TEXT));

        // Over the 12 of 12+30=42, the session refuses the drop.
        dragFromMemory(8f, 44f);
        // A refused drop leaves the export unchanged. The memory still holds its item, because
        // dragging out of the memory does not remove it.
        assertEquals(text, editor.export_(null, MimeType.TEXT));
        assertEquals(1, activity.getMemory().getCount());
    }

    /** Taps the memory item at position and picks an action of its action mode, as its floating toolbar does. */
    private void memoryAction(int position, int action) {
        touch(center(memoryItem(position)), false);
        // The floating action mode is read from the decor view's private field, since the test has
        // no toolbar view it can tap.
        ActionMode mode = ReflectionHelpers.getField(activity.getWindow().getDecorView(), "mFloatingActionMode");
        // performIdentifierAction runs the menu item's action just as a tap on the floating
        // toolbar would.
        mode.getMenu().performIdentifierAction(action, 0);
        idle(1000);
    }

    @Test
    public void theItemMenuCopiesDeletesAndEmptiesTheMemory() throws Exception {
        dragToMemory(39f, 44f);
        // A second, different number from the same expression, so the memory holds two distinct
        // items.
        dragToMemory(6f, 44f);
        Memory memory = activity.getMemory();
        assertEquals(2, memory.getCount());

        memoryAction(1, R.id.memory_item_action_copy);
        ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // The copy action puts the item's label on the clipboard as plain text.
        assertEquals(memory.getItem(1).label, clip.getItemAt(0).getText().toString());

        memoryAction(0, R.id.memory_item_action_delete);
        assertEquals(1, memory.getCount());
        // While one item remains, the panel stays visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.memory_panel).getVisibility());
        memoryAction(0, R.id.memory_item_action_delete);
        assertTrue(memory.isEmpty());
        // Once the last item is deleted, the panel becomes INVISIBLE, keeping its layout space,
        // and the empty drop label returns.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.memory_panel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.memory_empty_drop_area_label).getVisibility());

        dragToMemory(39f, 44f);
        dragToMemory(6f, 44f);
        // Delete all, chosen from either item's menu, clears both items and the adapter.
        memoryAction(0, R.id.memory_item_action_delete_all);
        assertTrue(memory.isEmpty());
        assertEquals(0, activity.getMemoryAdapter().getItemCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.memory_panel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.memory_empty_drop_area_label).getVisibility());
    }

    @Test
    public void memoryImagesOlderThanTheOldestItemAreCleanedWhenTheScreenStarts() throws Exception {
        dragToMemory(39f, 44f);
        long oldest = activity.getMemory().getItem(0).timestamp;
        // A file named one millisecond before the oldest item counts as an older memory image;
        // notes.png in the same folder has no timestamp name.
        File older = imageStorage.getBitmapFile(Long.toString(oldest - 1), ImageStorage.ImageType.MEMORY);
        File misplaced = new File(older.getParentFile(), "notes.png");
        assertTrue(older.createNewFile() && misplaced.createNewFile());

        // Recreating the activity runs the startup cleanup, and settle waits for it to complete.
        activity = controller.recreate().get();
        settle();
        assertEquals(1, activity.getMemory().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.memory_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.memory_empty_drop_area_label).getVisibility());
        // The older image is deleted, the current item's image is kept, and the file without a
        // timestamp name is left alone.
        assertFalse(older.exists());
        assertTrue(imageStorage.getBitmapFile(Long.toString(oldest), ImageStorage.ImageType.MEMORY).exists());
        assertTrue(misplaced.exists());
    }
}
