/*
 * Feeds synthetic pen MotionEvents to MainActivity's EditorView and checks the editor's content. A
 * horizontal pen stroke two thirds of the way down adds content, drawn in the ink colour where it
 * crosses the middle, while a point above it stays transparent. A stroke inside the height of the
 * drop zone adds nothing. setUp starts an editor-ready activity and requires the editor to be
 * empty, so each test starts with no content.
 */
package com.evtatec.iink.uireferenceimplementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.evtatec.calculator.EngineTestApplication;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.MainActivityStartTest;
import com.evtatec.calculator.R;
import com.evtatec.iink.Editor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Pen and finger input on the editor view of MainActivity, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineTestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorViewTest {

    private static final int PEN = MotionEvent.TOOL_TYPE_STYLUS;

    private MainActivity activity;
    private EditorView view;
    private Editor editor;

    @Before
    public void setUp() throws Exception {
        activity = MainActivityStartTest.startWithEditor();
        view = activity.findViewById(R.id.editor_view);
        editor = MainActivityStartTest.editorFragment(activity).getEditor();
        // Each test relies on starting empty, so any content afterwards came from its own stroke.
        assertTrue(editor.isEmpty(null));
    }

    /** A one-pointer event of the given tool (pen events come from a stylus source). */
    public static MotionEvent event(long downTime, int action, int toolType, float x, float y) {
        // Uses the full obtain overload so that tool type and source can be set. Pressure is fixed
        // at 1, and the event time is now, while downTime is shared by every event of one gesture.
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = toolType;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = 1;
        int source = toolType == PEN ? InputDevice.SOURCE_STYLUS : InputDevice.SOURCE_TOUCHSCREEN;
        // The remaining arguments are meta state 0, button state 0, precision 1 by 1, device 0,
        // edge flags 0, the chosen source and flags 0.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, source, 0);
    }

    /** A straight drag from (x0, y) to (x1, y) in view pixels. */
    private void drag(int toolType, float x0, float x1, float y) {
        // Sends down at x0, ten moves at x0 + (x1 - x0) * i / 10 ending on x1, then up. For
        // example, a view 800 pixels wide drags from 200 to 600 in steps of 40. The looper is
        // idled afterwards so that posted editor and rendering work runs.
        long downTime = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(downTime, MotionEvent.ACTION_DOWN, toolType, x0, y));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(event(downTime, MotionEvent.ACTION_MOVE, toolType, x0 + (x1 - x0) * i / 10, y));
        }
        view.dispatchTouchEvent(event(downTime, MotionEvent.ACTION_UP, toolType, x1, y));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void penStrokeBecomesInkDrawnInTheInkColour() {
        int w = view.getWidth();
        // Two thirds of the height keeps the stroke clear of the top limit that the other test
        // probes.
        int y = view.getHeight() * 2 / 3;
        drag(PEN, w / 4f, w * 3 / 4f, y);

        assertFalse(editor.isEmpty(null));
        Bitmap bitmap = Bitmap.createBitmap(w, view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The stroke runs from a quarter to three quarters of the width, so the pixel at the
        // middle lies on it.
        assertEquals(ContextCompat.getColor(activity, R.color.inkColor), bitmap.getPixel(w / 2, y));
        // Zero is a fully transparent pixel, so nothing but the stroke is drawn at half its
        // height.
        assertEquals(0, bitmap.getPixel(w / 2, y / 2));
    }

    @Test
    public void noInkIsTakenAboveTheTopLimit() {
        // The drop zone's measured height is used as the top limit, so a stroke at half of it lies
        // inside the forbidden band.
        int top = activity.findViewById(R.id.drop_zone).getMeasuredHeight();
        assertTrue(top > 0);
        int w = view.getWidth();
        drag(PEN, w / 4f, w * 3 / 4f, top / 2f);
        assertTrue(editor.isEmpty(null));
    }
}
