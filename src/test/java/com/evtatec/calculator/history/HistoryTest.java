/*
 * Runs the calculation history end to end in MainActivity: saving results with thumbnails, the
 * size limit and a restart, opening an entry back into the editor, swiping to share or delete, and
 * multiple selection. Several scenarios run twice, once with the sw600dp-land qualifier, where the
 * history opens in the side panel, and once on the default screen, where the home button starts
 * NavigationActivity. openHistory stores the activity that shows the list in host, and rows, row,
 * swipe, snackbarText and tapToOpen all work on that host, so openHistory must run before them.
 * Each action is followed by settle or pass so that its posted work has run before the asserts.
 */
package com.evtatec.calculator.history;

import static com.evtatec.calculator.MainActivityStartTest.settle;
import static com.evtatec.calculator.MainActivityStartTest.startWithEditor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.CalculatorApplication;
import com.evtatec.calculator.EngineTestApplication;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.R;
import com.evtatec.calculator.TestJiix;
import com.evtatec.calculator.editor.EditorFactoryKt;
import com.evtatec.calculator.export.ExportContentProvider;
import com.evtatec.calculator.navigation.NavigationActivity;
import com.evtatec.calculator.settings.Settings;
import com.evtatec.calculator.util.ImageStorage;
import com.evtatec.iink.ConversionState;
import com.evtatec.iink.Editor;
import com.evtatec.iink.Engine;
import com.evtatec.iink.MimeType;
import com.evtatec.iink.TestEngines;
import com.evtatec.util.Optional2;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The history, run in MainActivity behind the licence check, in both layouts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineTestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {

    /**
     * With these qualifiers, openHistory finds no started activity and the history list lives in
     * MainActivity itself.
     */
    private static final String SIDE_BY_SIDE = "sw600dp-land";

    private MainActivity activity;
    private Activity host;
    private RecyclerView list;
    /**
     * The intent MainActivity started to show the history, or null side by side. tapToOpen needs
     * it to hand NavigationActivity's result back.
     */
    private Intent navigationRequest;

    private CalculatorApplication app() {
        return (CalculatorApplication) activity.getApplication();
    }

    /**
     * Moves the main looper's clock forward by millis, running delayed work due in that span, such
     * as animations and snackbar timeouts, and then settles.
     */
    private void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private History history() {
        return app().getHistoryBundle().getHistory();
    }

    private String content() throws Exception {
        // Exports the editor as plain text, for example "12+30=42", or "1/0=?" when there is no
        // result.
        return activity.getEditor().export_(null, MimeType.TEXT);
    }

    private void clear() {
        activity.findViewById(R.id.editor_clear).performClick();
        settle();
    }

    /** A new calculation, a second after the last one. */
    private void calculate(String type, String a, String b) throws Exception {
        // Waiting a second first gives the new calculation a later timestamp than the previous
        // one. The newest-first order checks rely on that.
        pass(1000);
        clear();
        activity.getEditor().import_(MimeType.JIIX, TestJiix.of(type, a, b), activity.getEditor().getRootBlock());
        settle();
    }

    /**
     * Draws one handwritten stroke from (100, 400) to (300, 400) so that the root block holds ink
     * as well as typed math.
     */
    private void drawStroke() {
        View view = activity.findViewById(R.id.editor_view);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 450, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 400, 0));
        settle();
    }

    /** Opens the history: in the side panel, or in NavigationActivity from the home button. */
    private void openHistory() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle();
        navigationRequest = shadowOf(activity).getNextStartedActivity();
        // Side by side, the home button starts nothing and the list is in MainActivity. Otherwise
        // the started intent is used to build and set up the NavigationActivity that shows it.
        host = navigationRequest == null ? activity
                : Robolectric.buildActivity(NavigationActivity.class, navigationRequest).setup().get();
        settle();
        list = host.findViewById(R.id.history_list);
    }

    /** The rows of the history list: header texts, and entry latex with "+image" when shown. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Reads only the children laid out now, so rows gives the visible rows, not the whole
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView header = child.findViewById(R.id.history_date_slice);
            // Header rows carry history_date_slice. Entry rows are recognised by their hidden id
            // text, which is matched to the entry to print its latex.
            if (header != null) {
                rows.add(header.getText().toString());
            } else {
                String id = ((TextView) child.findViewById(R.id.history_item_id)).getText().toString();
                Entry entry = null;
                for (Entry e : history().getEntries()) {
                    if (e.getId().equals(id)) entry = e;
                }
                boolean image = ((ImageView) child.findViewById(R.id.history_thumbnail)).getDrawable() != null;
                // An id with no matching entry is printed as the id itself. "+image" is appended
                // when the thumbnail view holds a drawable.
                rows.add((entry == null ? id : entry.getLatex()) + (image ? "+image" : ""));
            }
        }
        return rows;
    }

    private View row(int position) {
        // Returns null for positions not laid out. Position 0 is the "Today" header, so position 1
        // is the newest entry.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void swipe(int position, boolean right) {
        View item = row(position);
        // The drag starts 10 px inside one edge of the list and moves ten steps of 8% of its
        // width, 80% in all. For a list 1000 px wide, a right swipe goes from x 10 to 810 and a
        // left swipe from 990 to 190.
        float y = item.getTop() + item.getHeight() / 2f;
        float x = right ? 10 : list.getWidth() - 10;
        float step = (right ? 1 : -1) * list.getWidth() * 0.08f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * step, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + 10 * step, y, 0));
        // The second of waiting after the swipe lets its animation and any posted work finish.
        pass(1000);
    }

    private static TextView findText(View view, String text) {
        // Only shown views match, so texts in hidden views are passed over. contentEquals compares
        // the text as a CharSequence.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private TextView snackbarText(int res) {
        return findText(host.findViewById(R.id.history_snackbar_coordinator), host.getString(res));
    }

    private Bitmap decode(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // The stream is closed on return. decodeStream gives null when the data is not an
            // image, and openInputStream throws FileNotFoundException when the provider has no
            // file.
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    @Config(qualifiers = SIDE_BY_SIDE)
    public void generatedResultsAreSavedUnderTodayAndARepeatMovesToTheTop() throws Exception {
        activity = startWithEditor();
        calculate("+", "12", "30");
        openHistory();
        // One header and the new entry with its thumbnail. The latex column shows the full
        // equation with its result.
        assertEquals(List.of("Today", "12+30=42+image"), rows());
        // The id view exists only so that rows can be matched to entries; users never see it.
        assertFalse(row(1).findViewById(R.id.history_item_id).isShown());
        Entry saved = history().getEntries().get(0);
        assertTrue(app().getImageStorage().getBitmapFile(saved.getId(), ImageStorage.ImageType.HISTORY).isFile());

        // A calculation without a result ("?") is not saved. Nor is a result from a block that
        // also holds handwriting. The size check below shows that neither added an entry.
        calculate("fraction", "1", "0");
        assertEquals("1/0=?", content());
        clear();
        drawStroke();
        activity.getEditor().import_(MimeType.JIIX, TestJiix.of("+", "5", "5"), activity.getEditor().getRootBlock());
        settle();
        assertTrue(activity.getEditor().getRootBlock().getConversionState().contains(ConversionState.HANDWRITING));
        assertTrue(content(), content().contains("5+5=10"));
        assertEquals(1, history().getEntries().size());

        calculate("+", "1", "2");
        assertEquals(List.of("Today", "1+2=3+image", "12+30=42+image"), rows());
        calculate("+", "12", "30");
        // Repeating 12+30 moves its entry back to the top instead of adding a second row.
        assertEquals(List.of("Today", "12+30=42+image", "1+2=3+image"), rows());
    }

    @Test
    public void entriesSurviveARestartAndTheOldestBeyondTheLimitIsDropped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(context.getFilesDir(), "history");
        folder.mkdirs();
        int limit = context.getResources().getInteger(R.integer.history_size_limit);
        List<Entry> old = new ArrayList<>();
        for (int i = 0; i < limit; i++) {
            // Fills the history to its limit with ids "old0.iink" and up, timestamps 1000 ms
            // apart, and latex such as "3+0=3"; old0 has the lowest timestamp.
            old.add(new Entry("old" + i + ".iink", 1000L * (i + 1), false, i + "+0=" + i));
        }
        try (FileWriter writer = new FileWriter(new File(folder, "history.json"))) {
            new Gson().toJson(old, writer);
        }
        File oldImage = new File(folder, "old0.iink.png");
        File oldPackage = new File(folder, "old0.iink-files");
        // createNewFile and mkdir return true only when they create something, so this also proves
        // that neither file was there before.
        assertTrue(oldImage.createNewFile() && oldPackage.mkdir());

        activity = startWithEditor();
        calculate("+", "12", "30");
        List<Entry> entries = history().getEntries();
        // Saving one more entry into a full history keeps the size at the limit. old0 goes, old1
        // becomes the least entry under Entry's own ordering, and old0's image and package are
        // deleted with it.
        assertEquals(limit, entries.size());
        assertEquals("old1.iink", Collections.min(entries).getId());
        assertFalse(oldImage.exists() || oldPackage.exists());

        // A second engine, settings, image storage and history read the same folder. This stands
        // in for a restart: they must load the same entries and a part that still exports the
        // saved equation.
        Engine engine = TestEngines.create();
        new Settings(context, Optional2.of(engine)).setHistoryFolder(folder);
        ImageStorage images = new ImageStorage(context, Collections.emptyMap());
        HistoryStorage storage = new HistoryStorage(engine, images, folder, System::currentTimeMillis);
        History restarted = new History(storage, limit);
        assertEquals(entries, restarted.getEntries());
        Entry saved = restarted.getEntryFromLatex("12+30=42");
        Editor editor = EditorFactoryKt.createEditor(context, engine, Collections.emptyMap());
        editor.setPart(storage.openPart(saved.getId()));
        assertEquals("12+30=42", editor.export_(null, MimeType.TEXT));
        assertTrue(images.getBitmapFile(saved.getId(), ImageStorage.ImageType.HISTORY).isFile());
    }

    private void tapToOpen(int position) {
        row(position).performClick();
        settle();
        // Side by side, the click opens the entry in place. From NavigationActivity the host
        // finishes with OPEN_PART_RESULT_CODE, and the test hands its result to MainActivity as
        // the framework would.
        if (host != activity) {
            assertEquals(NavigationActivity.OPEN_PART_RESULT_CODE, shadowOf(host).getResultCode());
            assertTrue(host.isFinishing());
            shadowOf(activity).receiveResult(navigationRequest, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
            settle();
        }
    }

    private void openPutsTheEntryInTheEditorAskingForTheMiddleDot() throws Exception {
        activity = startWithEditor();
        calculate("×", "12", "3");
        calculate("+", "12", "30");
        clear();
        openHistory();
        // Position 1 is the newest entry, 12+30, which opens as exported.
        tapToOpen(1);
        assertEquals("12+30=42", content());

        clear();
        Settings settings = new Settings(activity, Optional2.empty());
        // Turning the middle dot off makes opening the 12×3 entry, now at position 2, ask about
        // the middle dot first.
        settings.setMiddleDot(false);
        settle();
        // NavigationActivity finished when the last entry was opened, so the history is opened
        // again to get a live host.
        if (host != activity) openHistory();
        tapToOpen(2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), activity.getString(R.string.middle_dot_popup_title)));
        assertEquals(Looper.getMainLooper(), dialog.getWindow().getDecorView().getHandler().getLooper());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // Declining leaves the editor empty and the setting off.
        assertEquals("", content());
        assertFalse(settings.getMiddleDot());

        if (host != activity) openHistory();
        tapToOpen(1);
        // assertNotSame proves the second open showed a new dialog; the assignment inside the call
        // stores it for the click below.
        assertNotSame(dialog, dialog = (AlertDialog) ShadowDialog.getLatestDialog());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(settings.getMiddleDot());
        // Accepting turns the middle dot on and opens the product written with it.
        assertEquals("12·3=36", content());
    }

    @Test
    @Config(qualifiers = SIDE_BY_SIDE)
    public void openSideBySide() throws Exception {
        openPutsTheEntryInTheEditorAskingForTheMiddleDot();
    }

    @Test
    public void openFromNavigationActivity() throws Exception {
        openPutsTheEntryInTheEditorAskingForTheMiddleDot();
    }

    @Test
    public void swipeRightSharesThePngOfTheEntry() throws Exception {
        activity = startWithEditor();
        calculate("+", "12", "30");
        openHistory();
        swipe(1, true);

        // The share goes out as a chooser wrapping an ACTION_SEND of one PNG stream, whose URI's
        // first path segment is the entry id.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        Entry entry = history().getEntries().get(0);
        assertEquals(entry.getId(), uri.getPathSegments().get(0));
        Bitmap shared = decode(uri);
        Bitmap image = BitmapFactory.decodeFile(app().getImageStorage().getBitmapFile(entry.getId(), ImageStorage.ImageType.HISTORY).getPath());
        assertEquals(image.getWidth(), shared.getWidth());
        assertEquals(image.getHeight(), shared.getHeight());
        int ink = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int pixel = image.getPixel(x, y);
                // Fully opaque thumbnail pixels must match the shared image exactly, and fully
                // transparent ones must come out white. Partly transparent pixels are compared
                // with themselves, so they always pass.
                int expected = Color.alpha(pixel) == 255 ? pixel : Color.alpha(pixel) == 0 ? Color.WHITE : shared.getPixel(x, y);
                assertEquals(expected, shared.getPixel(x, y));
                if (Color.alpha(pixel) == 255) ink++;
            }
        }
        // Counting opaque pixels makes sure the comparison covered some actual ink.
        assertTrue(ink > 0);
        // Sharing leaves the entry in the history.
        assertEquals(List.of("Today", "12+30=42+image"), rows());
        // The query asks for two columns but gets back only DISPLAY_NAME; the "_data" column is
        // not returned.
        try (Cursor cursor = host.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME, "_data"}, null, null, null)) {
            assertArrayEquals(new String[] {OpenableColumns.DISPLAY_NAME}, cursor.getColumnNames());
        }
    }

    @Test
    @Config(qualifiers = SIDE_BY_SIDE)
    public void swipeLeftDeletesWithUndoThenPurges() throws Exception {
        activity = startWithEditor();
        calculate("+", "12", "30");
        openHistory();
        Entry entry = history().getEntries().get(0);
        File image = app().getImageStorage().getBitmapFile(entry.getId(), ImageStorage.ImageType.HISTORY);
        // The entry's package directory sits beside its thumbnail, named from the id with "-files"
        // appended.
        File pack = new File(image.getParentFile(), entry.getId() + "-files");
        assertTrue(image.isFile() && pack.isDirectory());

        swipe(1, false);
        // The entry leaves the history at once, and the snackbar offers undo.
        assertEquals(List.of(), history().getEntries());
        assertNotNull(snackbarText(R.string.history_item_deleted));
        snackbarText(R.string.history_undo).performClick();
        pass(1000);
        assertEquals(List.of("Today", "12+30=42+image"), rows());

        swipe(1, false);
        assertNotNull(snackbarText(R.string.history_item_deleted));
        // Waiting until 1.5 s before the undo snackbar's duration ends, the snackbar is still
        // shown and both files still exist, so purging waits for the snackbar.
        pass(app().getUndoSnackbarDuration() - 1500);
        assertNotNull(snackbarText(R.string.history_item_deleted));
        assertTrue(image.isFile() && pack.isDirectory());
        // Two more seconds put the clock half a second past the duration. The snackbar is gone and
        // the files, the part and the exported PNG are all gone.
        pass(2000);
        assertNull(snackbarText(R.string.history_item_deleted));
        assertFalse(image.exists() || pack.exists());
        assertEquals(List.of(), history().getEntries());
        assertThrows(IllegalArgumentException.class, () -> app().getHistoryBundle().getHistoryStorage().openPart(entry.getId()));
        assertThrows(FileNotFoundException.class, () -> decode(ExportContentProvider.getUri(entry.getId(), MimeType.PNG, entry.getTimestamp())));
    }

    private Toolbar selectionToolbar() {
        return host.findViewById(R.id.selection_mode_toolbar);
    }

    private void select(int menuItem) {
        // Runs the menu item's action as if it were chosen from the toolbar.
        selectionToolbar().getMenu().performIdentifierAction(menuItem, 0);
        settle();
    }

    private void selectionMode() throws Exception {
        activity = startWithEditor();
        calculate("+", "1", "2");
        calculate("+", "12", "30");
        openHistory();
        // A long click enters selection mode with that row selected. The selection toolbar
        // replaces the navigation toolbar and the bottom menu.
        row(1).performLongClick();
        pass(1000);
        assertEquals("1 selected", selectionToolbar().getTitle());
        assertEquals(host.getString(R.string.history_share_selection),
                ((TextView) host.findViewById(R.id.history_share_selection)).getText().toString());
        assertEquals(View.GONE, host.findViewById(R.id.navigation_toolbar).getVisibility());
        assertFalse(host.findViewById(R.id.nav_bottom_menu).isShown());

        select(R.id.history_select_all);
        assertEquals("2 selected", selectionToolbar().getTitle());
        select(R.id.history_unselect_all);
        assertEquals("0 selected", selectionToolbar().getTitle());
        // With nothing selected, sharing is disabled.
        assertFalse(selectionToolbar().getMenu().findItem(R.id.history_share_selection).isEnabled());

        select(R.id.history_select_all);
        select(R.id.history_share_selection);
        Intent send = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> ids = new ArrayList<>();
        for (Uri uri : uris) {
            assertNotNull(decode(uri));
            ids.add(uri.getPathSegments().get(0));
        }
        // The shared ids are compared as sets, since only which entries are shared is checked, not
        // their order.
        assertEquals(Set.of(ids.toArray()), Set.of(history().getEntries().stream().map(Entry::getId).toArray()));

        // Deleting the selection empties the history, and one undo brings both entries back.
        select(R.id.history_delete_selection);
        assertEquals(List.of(), history().getEntries());
        snackbarText(R.string.history_undo).performClick();
        pass(1000);
        assertEquals(2, history().getEntries().size());

        // Back leaves selection mode without finishing the host. The selection toolbar is removed
        // and the usual bars return.
        host.onBackPressed();
        pass(1000);
        assertNull(selectionToolbar());
        assertEquals(View.VISIBLE, host.findViewById(R.id.navigation_toolbar).getVisibility());
        assertTrue(host.findViewById(R.id.nav_bottom_menu).isShown());
        assertFalse(host.isFinishing());
        // After undo, both entries are back in their original order, newest first.
        assertEquals(List.of("Today", "12+30=42+image", "1+2=3+image"), rows());
    }

    @Test
    @Config(qualifiers = SIDE_BY_SIDE)
    public void selectionModeSideBySide() throws Exception {
        selectionMode();
    }

    @Test
    public void selectionModeInNavigationActivity() throws Exception {
        selectionMode();
    }
}
