/*
 * Robolectric tests that drive the calculator screen of MainActivity through its real views and
 * editor. They import math as JIIX or write strokes with synthetic touch events, press toolbar
 * buttons and change shared preferences. They then read the outcome back as the editor's text
 * export, as pixel counts of the drawn view, or as the intents the activity starts. Most helpers
 * that act end with settle, so the next assertion follows the action. setUp builds a fresh
 * activity for each test; the rotation test reads the editor from the recreated activity instead
 * of the editor field.
 */
package com.evtatec.calculator;

import static com.evtatec.calculator.MainActivityStartTest.settle;
import static com.evtatec.calculator.MainActivityStartTest.startWithEditor;
import static com.evtatec.iink.uireferenceimplementation.EditorViewTest.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evtatec.calculator.dnd.DragAndDropArea;
import com.evtatec.calculator.memory.MemoryItem;
import com.evtatec.iink.ContentBlock;
import com.evtatec.iink.Editor;
import com.evtatec.iink.MimeType;
import com.evtatec.iink.graphics.Point;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The calculator screen, run in MainActivity behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineTestApplication.class)
public class CalculatorScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so the rotation test can push a configuration change through the same activity
     * lifecycle.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Editor editor;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = startWithEditor(controller);
        editor = activity.getEditor();
    }

    /**
     * Math is imported into the root block, so it joins whatever content is already there unless a
     * test clears it first.
     */
    private void importMath(String jiix) {
        editor.import_(MimeType.JIIX, jiix, editor.getRootBlock());
        settle();
    }

    /**
     * A null block exports the whole content; the tests compare it with full texts such as
     * 12+30=42.
     */
    private String shown() throws Exception {
        return editor.export_(null, MimeType.TEXT);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * Booleans go in as booleans and anything else is cast to String, so passing another type
     * throws ClassCastException. commit writes synchronously before settle.
     */
    private void setPreference(String key, Object value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else {
            edit.putString(key, (String) value);
        }
        edit.commit();
        settle();
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    private View editorView() {
        return activity.findViewById(R.id.editor_view);
    }

    /** A touch sequence of one pointer of the given tool through the points (x, y, x, y, ...). */
    private void stroke(int tool, float... xy) {
        // All events of the stroke share one down time, as the events of a single gesture do.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first point is DOWN, the last is UP and the rest are MOVE. For
            // 100,y,140,y+20,180,y that gives DOWN at i=0, MOVE at i=2 and UP at i=4. A single
            // point would give only a DOWN with no UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            editorView().dispatchTouchEvent(event(down, action, tool, xy[i], xy[i + 1]));
        }
        settle();
    }

    /** The number block of the content whose text is label. */
    private ContentBlock number(ContentBlock block, String label) throws Exception {
        // Depth-first search returning the first block of type number whose text export equals
        // label, or null if there is none.
        if ("number".equals(block.getType()) && label.equals(editor.export_(block, MimeType.TEXT))) {
            return block;
        }
        for (ContentBlock child : block.getChildren()) {
            ContentBlock found = number(child, label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Counts pixels with any alpha after drawing the view on a transparent bitmap, so it only
     * measures something against a count taken on the same view.
     */
    private static int inkPixels(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                count += Color.alpha(bitmap.getPixel(x, y)) > 0 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void writeShowsInkAndUndoRedoClearFollowTheContent() throws Exception {
        View undo = activity.findViewById(R.id.editor_undo), redo = activity.findViewById(R.id.editor_redo),
                clear = activity.findViewById(R.id.editor_clear);
        // On empty content none of undo, redo or clear can act.
        assertFalse(undo.isEnabled() || redo.isEnabled() || clear.isEnabled());
        View view = editorView();
        // The pixel count of the empty view is the baseline that ink must exceed and that undo
        // must restore exactly.
        int blank = inkPixels(view);
        // At 60% of the height the stroke lies below the toolbars, where touches are not rejected
        // by the top limit.
        float y = view.getHeight() * 0.6f;

        // A finger writes here because the use-pen setting is off by default.
        stroke(MotionEvent.TOOL_TYPE_FINGER, 100, y, 140, y + 20, 180, y);

        assertFalse(editor.isEmpty(editor.getRootBlock()));
        assertTrue(inkPixels(view) > blank);
        assertTrue(undo.isEnabled() && clear.isEnabled());
        assertFalse(redo.isEnabled());

        click(R.id.editor_undo);
        assertTrue(editor.isEmpty(editor.getRootBlock()));
        // Undo leaves no trace in the rendering: the count returns exactly to the blank baseline.
        assertEquals(blank, inkPixels(view));
        assertTrue(redo.isEnabled());
        assertFalse(undo.isEnabled() || clear.isEnabled());

        click(R.id.editor_redo);
        assertFalse(editor.isEmpty(editor.getRootBlock()));
        assertTrue(undo.isEnabled() && clear.isEnabled());

        // Clear is itself undoable: afterwards undo stays enabled while clear turns off on the now
        // empty content.
        click(R.id.editor_clear);
        assertTrue(editor.isEmpty(editor.getRootBlock()));
        assertTrue(undo.isEnabled());
        assertFalse(clear.isEnabled());
    }

    @Test
    public void calculateButtonSolvesOnlyWithoutAutomaticCalculation() throws Exception {
        View calculate = activity.findViewById(R.id.editor_calculate_trigger);
        // The calculate button is hidden while automatic calculation is on, which is the default.
        assertEquals(View.GONE, calculate.getVisibility());

        setPreference(context.getString(R.string.pref_automatic_calculation_key), false);
        assertEquals(View.VISIBLE, calculate.getVisibility());
        // With automatic calculation off, the imported sum shows no result until the button is
        // pressed.
        importMath(TestJiix.of("+", "12", "30"));
        assertEquals("12+30", shown());
        click(R.id.editor_calculate_trigger);
        assertEquals("12+30=42", shown());

        setPreference(context.getString(R.string.pref_automatic_calculation_key), true);
        assertEquals(View.GONE, calculate.getVisibility());
        // Once automatic calculation is back on, newly imported math gets its result without a
        // click.
        importMath(TestJiix.of("+", "12", "30"));
        assertEquals("12+30=42", shown());
    }

    @Test
    public void angleUnitToggleSwitchesLabelSettingAndResult() throws Exception {
        // With the decimals setting at "2", sin 90 in radians shows as 0.894, as asserted below.
        setPreference(context.getString(R.string.pref_decimals_shown_key), "2");
        TextView toggle = view(R.id.editor_angleunit_toggle);
        assertEquals(context.getString(R.string.editor_angle_degrees), toggle.getText().toString());
        importMath(TestJiix.math(TestJiix.function("sin", "90")));
        assertTrue(shown(), shown().endsWith("=1"));

        click(R.id.editor_angleunit_toggle);

        assertEquals(context.getString(R.string.editor_angle_radians), toggle.getText().toString());
        // The default of true makes this check fail if the key was never written, so it proves the
        // toggle stored false for radians.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_angle_unit_key), true));
        assertTrue(shown(), shown().endsWith("=0.894"));

        click(R.id.editor_angleunit_toggle);
        assertEquals(context.getString(R.string.editor_angle_degrees), toggle.getText().toString());
        assertTrue(shown(), shown().endsWith("=1"));
    }

    @Test
    public void fractionToggleCyclesTheAvailableNotations() throws Exception {
        TextView toggle = view(R.id.editing_fraction_mode_toggler);
        // 4/3 can be shown in all three notations, so the toggle is enabled and starts on decimal.
        importMath(TestJiix.of("fraction", "4", "3"));
        assertTrue(toggle.isEnabled());
        assertEquals(context.getString(R.string.pref_mode_decimal_label), toggle.getText().toString());

        // Each click moves to the next notation and the label names the one now shown: rational
        // 4/3, mixed 1 1/3, then decimal 1.333333.
        click(R.id.editing_fraction_mode_toggler);
        assertEquals(context.getString(R.string.pref_mode_rational_label), toggle.getText().toString());
        assertEquals("4/3=4/3", shown());
        click(R.id.editing_fraction_mode_toggler);
        assertEquals(context.getString(R.string.pref_mode_mixed_label), toggle.getText().toString());
        assertEquals("4/3=1 1/3", shown());
        click(R.id.editing_fraction_mode_toggler);
        assertEquals(context.getString(R.string.pref_mode_decimal_label), toggle.getText().toString());
        assertEquals("4/3=1.333333", shown());

        // 1/3 offers no mixed notation: the popup shows it disabled.
        click(R.id.editor_clear);
        importMath(TestJiix.of("fraction", "1", "3"));
        // A long click opens a popup listing every notation, with the current one selected and
        // unavailable ones disabled.
        toggle.performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View decimal = popup.getContentView().findViewById(R.id.fraction_decimal);
        View rational = popup.getContentView().findViewById(R.id.fraction_rational);
        View mixed = popup.getContentView().findViewById(R.id.fraction_mixed);
        assertTrue(decimal.isEnabled() && decimal.isSelected() && rational.isEnabled());
        assertFalse(rational.isSelected() || mixed.isEnabled());
        // Picking an entry closes the popup and applies that notation at once.
        rational.performClick();
        settle();
        assertFalse(popup.isShowing());
        assertEquals("1/3=1/3", shown());
        assertEquals(context.getString(R.string.pref_mode_rational_label), toggle.getText().toString());

        click(R.id.editor_clear);
        importMath(TestJiix.of("+", "12", "30"));
        // 12+30 has no fraction to show another way, so the toggle is disabled.
        assertFalse(toggle.isEnabled());
    }

    @Test
    public void tapOnAResultNumberCopiesItAsText() throws Exception {
        // Placed below the toolbars, where a user writes (no ink is taken above the top limit).
        importMath(TestJiix.at(TestJiix.of("+", "12", "30"), 5, 30, 30, 6));
        ContentBlock result = number(editor.getRootBlock(), "42");
        // The view transform maps the centre of the result box from model units to the view pixels
        // a finger touches.
        Point center = editor.getRenderer().getViewTransform().apply(
                result.getBox().x + result.getBox().width / 2, result.getBox().y + result.getBox().height / 2);
        long down = SystemClock.uptimeMillis();
        // DOWN and UP at the same point with no move make a tap rather than a stroke.
        editorView().dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, center.x, center.y));
        editorView().dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_FINGER, center.x, center.y));
        settle();
        // The content is unchanged, so the tap wrote no ink.
        assertEquals("12+30=42", shown());

        // The action mode the tap opened is read through the private mActionMode field.
        Field field = MainActivity.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode menu = (ActionMode) field.get(activity);
        // Copy as text puts the tapped number on the clipboard and ends the action mode, which
        // clears the field.
        assertTrue(menu.getMenu().performIdentifierAction(R.id.copy_as_text, 0));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(field.get(activity));
    }

    /** Resources whose bool/use_export_all_types is true. */
    @Implements(Resources.class)
    public static class ExportAllTypesResources extends ShadowResources {
        @RealObject
        private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // The reflector calls the framework's own getBoolean directly, which keeps this shadow
            // from calling itself again.
            return id == R.bool.use_export_all_types || reflector(ResourcesReflector.class, real).getBoolean(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }

    private MenuItem shareItem() {
        return activity.<Toolbar>findViewById(R.id.main_toolbar).getMenu().findItem(R.id.menu_share);
    }

    private boolean shareEnabled() {
        // Invalidating and settling reruns menu preparation, so the enabled state reflects the
        // current content.
        activity.invalidateOptionsMenu();
        settle();
        return shareItem().isEnabled();
    }

    /** Shares through the format chooser; returns the intent offered to the chooser. */
    private Intent share(MimeType type) {
        // Opens the format dialog, checks every item whose text equals the type's name, presses OK
        // and returns the intent wrapped in the chooser. If no item matches, OK is still pressed
        // with nothing newly selected.
        activity.onOptionsItemSelected(shareItem());
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (type.getName().equals(items.getItem(i))) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private Bitmap sharedImage(Intent intent) throws Exception {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Images are shared as content URIs of the app's export provider, read back through the
        // content resolver.
        assertEquals("com.evtatec.calculator.huawei.export", uri.getAuthority());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static boolean hasInk(Bitmap image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // A red channel below 128 marks a dark pixel, which is ink on the white
                // background.
                if (Color.red(image.getPixel(x, y)) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ExportAllTypesResources.class)
    public void shareOffersTheSupportedFormatsAsTextOrImage() throws Exception {
        // Share is disabled while there is no content.
        assertFalse(shareEnabled());
        importMath(TestJiix.of("+", "12", "30"));
        assertTrue(shareEnabled());

        Intent latex = share(MimeType.LATEX);
        List<String> offered = new ArrayList<>();
        // The dialog from the LaTeX share is still the latest, so its items are the offered
        // formats.
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            offered.add(items.getItem(i).toString());
        }
        List<String> supported = new ArrayList<>();
        for (MimeType type : editor.getSupportedExportMimeTypes(null)) {
            if (type != MimeType.JIIX) {
                supported.add(type.getName());
            }
        }
        // The offered list equals the editor's supported export types for the whole content, minus
        // JIIX, in the same order.
        assertEquals(supported, offered);
        assertEquals(MimeType.LATEX.getTypeName(), latex.getType());
        assertEquals("12+30=42", latex.getStringExtra(Intent.EXTRA_TEXT));

        for (MimeType type : new MimeType[] {MimeType.PNG, MimeType.JPEG}) {
            Intent image = share(type);
            assertEquals(type.getTypeName(), image.getType());
            Bitmap bitmap = sharedImage(image);
            // OR-ing with 0x0f0f0f ignores the low 4 bits of each channel, so a JPEG corner of
            // 0xFFF8F8F8 still counts as Color.WHITE, 0xFFFFFFFF.
            assertEquals(Color.WHITE, bitmap.getPixel(0, 0) | 0x0f0f0f);
            assertTrue(hasInk(bitmap));
        }
        // Sharing leaves the menu item enabled for another share.
        assertTrue(shareEnabled());
    }

    @Test
    public void aFailedImageExportShowsTheShareError() throws Exception {
        importMath(TestJiix.of("+", "12", "30"));
        // The folder of the rendered images becomes a plain file: the image cannot be written.
        File images = new File(context.getFilesDir(), context.getString(R.string.history_directory_name));
        // Files.walk needs the folder to exist here; the reverse order deletes the deepest paths
        // first, so each folder is empty when it is removed.
        try (Stream<Path> files = Files.walk(images.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        // A plain file now holds the folder's name, so writing the image there must fail.
        assertTrue(images.createNewFile());

        activity.onOptionsItemSelected(shareItem());
        settle();

        // The failure surfaces as the share error toast, no chooser is started and share stays
        // available.
        assertEquals(context.getString(R.string.share_error_body), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shareEnabled());
    }

    /** A hovering pen at (x, y): palm rejection follows it. */
    private void hoverPen(float x, float y) {
        // The pen only hovers, so it writes nothing and only updates the position that palm
        // rejection compares fingers against.
        MotionEvent hover = event(SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_MOVE, MotionEvent.TOOL_TYPE_STYLUS, x, y);
        editorView().dispatchGenericMotionEvent(hover);
    }

    @Test
    public void decimalsApproximationAndMiddleDotSettingsChangeTheResult() throws Exception {
        importMath(TestJiix.of("fraction", "2", "3"));
        // By default 2/3 shows as 0.666667; the decimals setting "1" makes it 0.67, and the
        // approximation setting turns it to 0.66 at "1" and back to 0.67 at "0".
        assertEquals("2/3=0.666667", shown());
        setPreference(context.getString(R.string.pref_decimals_shown_key), "1");
        assertEquals("2/3=0.67", shown());
        setPreference(context.getString(R.string.pref_approximation_key), "1");
        assertEquals("2/3=0.66", shown());
        setPreference(context.getString(R.string.pref_approximation_key), "0");
        assertEquals("2/3=0.67", shown());

        // The middle dot setting starts a new part; math brought in then shows its sign.
        for (boolean middleDot : new boolean[] {false, true}) {
            setPreference(context.getString(R.string.pref_middle_dot_key), middleDot);
            // Each change of the middle dot setting leaves the content empty, so the product
            // imported next is the only content.
            assertTrue(editor.isEmpty(editor.getRootBlock()));
            importMath(TestJiix.of("×", "3", "4"));
            assertEquals(middleDot ? "3·4=12" : "3×4=12", shown());
            assertTrue(editor.export_(null, MimeType.LATEX).contains(middleDot ? "\\cdot" : "\\times"));
        }
    }

    @Test
    public void penAndPalmRejectionSettingsReachTheInput() throws Exception {
        float y = editorView().getHeight() * 0.6f;
        // With use pen on, a finger stroke writes nothing while the same stroke with a stylus
        // writes.
        setPreference(context.getString(R.string.pref_use_pen_key), true);
        stroke(MotionEvent.TOOL_TYPE_FINGER, 100, y, 150, y);
        assertTrue(editor.isEmpty(editor.getRootBlock()));
        stroke(MotionEvent.TOOL_TYPE_STYLUS, 100, y, 150, y);
        assertFalse(editor.isEmpty(editor.getRootBlock()));
        setPreference(context.getString(R.string.pref_use_pen_key), false);
        click(R.id.editor_clear);

        // Right-handed (default): a finger right of the pen is the palm, left of it writes; left-handed: the reverse.
        hoverPen(200, y);
        stroke(MotionEvent.TOOL_TYPE_FINGER, 250, y, 300, y);
        assertTrue(editor.isEmpty(editor.getRootBlock()));
        stroke(MotionEvent.TOOL_TYPE_FINGER, 100, y, 150, y);
        assertFalse(editor.isEmpty(editor.getRootBlock()));
        click(R.id.editor_clear);
        setPreference(context.getString(R.string.pref_palm_rejection_key), "1");
        hoverPen(200, y);
        stroke(MotionEvent.TOOL_TYPE_FINGER, 100, y, 150, y);
        assertTrue(editor.isEmpty(editor.getRootBlock()));
        stroke(MotionEvent.TOOL_TYPE_FINGER, 250, y, 300, y);
        assertFalse(editor.isEmpty(editor.getRootBlock()));
    }

    @Test
    public void rotationKeepsAngleUnitFractionToggleAndMemory() throws Exception {
        importMath(TestJiix.of("fraction", "4", "3"));
        click(R.id.editor_angleunit_toggle);
        click(R.id.editing_fraction_mode_toggler);
        // State changed before rotation: radians, rational notation for 4/3, and one memory item
        // dropped on the memory area by the drag-and-drop callback.
        MemoryItem item = new MemoryItem("42", "42", TestJiix.number("42"), 1000L);
        activity.getMemory().setDraggedData(item);
        activity.onDragAndDropEnded(DragAndDropArea.MEMORY, 0);
        settle();

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The controller may hand back a new activity after the change, so activity is read again
        // and the view lookups below use it.
        controller.configurationChange(landscape);
        activity = controller.get();
        settle();

        assertEquals(context.getString(R.string.editor_angle_radians), view(R.id.editor_angleunit_toggle).getText().toString());
        assertEquals(context.getString(R.string.pref_mode_rational_label), view(R.id.editing_fraction_mode_toggler).getText().toString());
        assertTrue(view(R.id.editing_fraction_mode_toggler).isEnabled());
        // The memory keeps the same item and the adapter shows it, along with the angle unit, the
        // notation and the content.
        assertEquals(Collections.singletonList(item), activity.getMemory().getAllItems());
        assertEquals(1, activity.getMemoryAdapter().getItemCount());
        assertEquals("4/3=4/3", activity.getEditor().export_(null, MimeType.TEXT));
        // The toggle still works on the recreated screen and switches back to degrees.
        click(R.id.editor_angleunit_toggle);
        assertEquals(context.getString(R.string.editor_angle_degrees), view(R.id.editor_angleunit_toggle).getText().toString());
    }
}
