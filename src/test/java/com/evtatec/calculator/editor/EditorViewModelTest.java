package com.evtatec.calculator.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.evtatec.calculator.R;
import com.evtatec.calculator.StylesheetKt;
import com.evtatec.calculator.TestJiix;
import com.evtatec.calculator.settings.Settings;
import com.evtatec.iink.Editor;
import com.evtatec.iink.Engine;
import com.evtatec.iink.MimeType;
import com.evtatec.iink.TestEngines;
import com.evtatec.iink.ext.jiix.JIIX;
import com.evtatec.iink.uireferenceimplementation.FontMetricsProvider;
import com.evtatec.iink.uireferenceimplementation.FontUtils;
import com.evtatec.util.Optional2;
import com.squareup.leakcanary.RefWatcher;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The calculator's editor jobs through EditorViewModel, on an engine made behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditorViewModelTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Engine engine;
    private Settings settings;
    private EditorViewModel viewModel;
    private Editor editor;

    @Before
    public void setUp() throws Exception {
        engine = TestEngines.create();
        settings = new Settings(context, Optional2.of(engine));
        File folder = new File(context.getFilesDir(), "editor");
        folder.mkdirs();
        viewModel = new EditorViewModel(engine.createPackage(new File(folder, "Editor.iink")), RefWatcher.DISABLED);
        viewModel.loadEditor(Optional2.of(engine), true, 160f, 160f,
                new FontMetricsProvider(context.getResources().getDisplayMetrics(), FontUtils.loadFontsFromAssets(context.getAssets())),
                (renderer, layers) -> { }, StylesheetKt.stylesheet(context, true));
        editor = viewModel.getEditor();
        viewModel.setAutoCalculate(context.getString(R.string.pref_automatic_calculation_key), false, false);
    }

    private String result(String type, String a, String b) throws Exception {
        editor.clear();
        editor.import_(MimeType.JIIX, TestJiix.of(type, a, b), editor.getRootBlock());
        viewModel.convert();
        return editor.export_(null, MimeType.TEXT);
    }

    @Test
    public void convertAddsTheGeneratedResult() throws Exception {
        editor.import_(MimeType.JIIX, TestJiix.of("+", "12", "30"), editor.getRootBlock());
        assertFalse(viewModel.toJIIX(null).hasGenerated());

        viewModel.convert();

        JIIX jiix = viewModel.toJIIX(null);
        assertTrue(jiix.hasGenerated());
        assertTrue(jiix.toString().contains("\"label\":\"42\""));
        assertEquals("12+30=42", viewModel.toText(null));
    }

    @Test
    public void notationDecimalsAndRoundingComeFromSettings() throws Exception {
        settings.setFractionMode("rational");
        assertEquals("1/3=1/3", result("fraction", "1", "3"));

        settings.setFractionMode("decimal");
        settings.setDecimalCount(2);
        settings.setApproximation(true);
        assertEquals("1/3=0.33", result("fraction", "1", "3"));
        assertEquals("2/3=0.66", result("fraction", "2", "3"));
        settings.setApproximation(false);
        assertEquals("2/3=0.67", result("fraction", "2", "3"));
    }

    @Test
    public void angleUnitChangesTrigonometry() throws Exception {
        settings.setDecimalCount(3);
        settings.setAngleUnit(true);
        editor.import_(MimeType.JIIX, TestJiix.math(TestJiix.function("sin", "90")), editor.getRootBlock());
        viewModel.convert();
        assertTrue(viewModel.toText(null).endsWith("=1"));

        settings.setAngleUnit(false);
        viewModel.convert();
        assertTrue(viewModel.toText(null).endsWith("=0.894"));
    }

    @Test
    public void divisionByZeroGivesQuestionMark() throws Exception {
        assertEquals("1/0=?", result("fraction", "1", "0"));
    }

    @Test
    public void undoRedoAndClearDriveTheButtonStates() throws Exception {
        viewModel.updateEditorState();
        assertTrue(viewModel.isEmpty());
        assertFalse(viewModel.canUndo());

        editor.import_(MimeType.JIIX, TestJiix.of("+", "1", "2"), editor.getRootBlock());
        viewModel.updateEditorState();
        assertFalse(viewModel.isEmpty());
        assertTrue(viewModel.canUndo());
        assertFalse(viewModel.canRedo());

        viewModel.undo();
        viewModel.updateEditorState();
        assertTrue(viewModel.isEmpty());
        assertTrue(viewModel.canRedo());

        viewModel.redo();
        viewModel.clear();
        viewModel.updateEditorState();
        assertTrue(viewModel.isEmpty());
        assertTrue(viewModel.canUndo());
    }
}
