/*
 * Checks that ImageStorage renders the editor's root block into a PNG for the history. With an
 * empty editor it returns false and writes no file. After 12+30 is imported, the text export
 * includes the solved 42, and the PNG holds only opaque pixels in the ink and result colours, with
 * every result pixel to the right of all ink. Native graphics mode makes the drawing real, so the
 * file can be decoded and its pixels inspected.
 */
package com.evtatec.calculator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.evtatec.calculator.EngineTestApplication;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.MainActivityStartTest;
import com.evtatec.calculator.R;
import com.evtatec.calculator.TestJiix;
import com.evtatec.iink.Editor;
import com.evtatec.iink.MimeType;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The PNG that ImageStorage writes of the editor's content, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineTestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageStorageTest {

    @Test
    public void writesAPngOfTheMathAndItsResult() throws Exception {
        MainActivity activity = MainActivityStartTest.startWithEditor();
        Editor editor = MainActivityStartTest.editorFragment(activity).getEditor();
        ImageStorage storage = ((ImageStorage.Provider) activity.getApplication()).getImageStorage();
        // The path is taken before anything is written, so the same file can be checked for
        // absence and later decoded.
        File file = storage.getBitmapFile("sum", ImageStorage.ImageType.HISTORY);
        assertFalse(storage.createImageOnFileSystem(editor, editor.getRootBlock(), "sum", ImageStorage.ImageType.HISTORY));
        assertFalse(file.exists());

        // The editor solves the imported sum, so its text export gains the generated result after
        // "=".
        editor.import_(MimeType.JIIX, TestJiix.of("+", "12", "30"), editor.getRootBlock());
        assertEquals("12+30=42", editor.export_(null, MimeType.TEXT));
        assertTrue(storage.createImageOnFileSystem(editor, editor.getRootBlock(), "sum", ImageStorage.ImageType.HISTORY));

        Bitmap png = BitmapFactory.decodeFile(file.getPath());
        // Colours are masked to RGB so that alpha plays no part. Pixels with alpha below 255 are
        // skipped, and every opaque pixel must be exactly one of the two colours.
        int ink = ContextCompat.getColor(activity, R.color.inkColor) & 0xffffff;
        int result = ContextCompat.getColor(activity, R.color.transientColor) & 0xffffff;
        // The starting values of -1 and MAX_VALUE make a missing colour fail the checks below.
        // Because x only grows, inkRight ends as the rightmost ink column and resultLeft as the
        // leftmost result column.
        int inkRight = -1;
        int resultLeft = Integer.MAX_VALUE;
        for (int x = 0; x < png.getWidth(); x++) {
            for (int y = 0; y < png.getHeight(); y++) {
                int pixel = png.getPixel(x, y);
                if (Color.alpha(pixel) < 255) {
                    continue;
                }
                assertTrue(Integer.toHexString(pixel), (pixel & 0xffffff) == ink || (pixel & 0xffffff) == result);
                if ((pixel & 0xffffff) == ink) {
                    inkRight = x;
                } else {
                    resultLeft = Math.min(resultLeft, x);
                }
            }
        }
        // 12+30= in the ink colour, the generated 42 in the result colour right of it.
        assertTrue(inkRight > 0);
        assertTrue(resultLeft > inkRight);
        assertTrue(resultLeft < png.getWidth());
    }
}
