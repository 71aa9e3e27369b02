/*
 * Stand-in for the native ink engine, whose library is not available: the static calls that
 * Engine, Editor, Renderer, ParameterSet, RecognitionAssetsBuilder and the other wrappers make.
 * Handwriting is not recognized.
 *
 * Handles: every native object is a plain Java object of this folder (StubEngine, StubParams,
 * StubRenderer, StubEditor, ...) kept in HANDLES under a handle from register(); destroy calls
 * drop the handle. Handles handed out start at 2^32.
 *
 * Licence: createEngine refuses every certificate. Tests start behind that check: an engine
 * handle the stand-in has not seen gets fresh engine state on first use. So a test-only helper
 * allocates an Engine without its constructor, sets its nativeRef to a number in 1..2^32-1 and
 * its configuration to new Configuration(NativeFunctions.getConfiguration(thatNumber)).
 */
package com.evtatec.iink;

import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.IStrokerFactory;
import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Style;
import com.evtatec.iink.graphics.Transform;
import com.evtatec.iink.text.IFontMetricsProvider;
import com.evtatec.util.IPredicate;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class NativeFunctions {

    static {
        // The stand-in takes the native libraries' place; NativeLibrary must not load them.
        System.setProperty("IINK_PREVENT_NATIVE_LIBS_LOADING", "true");
    }

    /** Handle → stand-in object. */
    static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1L << 32);

    private NativeFunctions() {
    }

    static long register(Object object) {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, object);
        return handle;
    }

    /** The object of handle; IllegalStateException when there is none of that type. */
    static <T> T lookup(long handle, Class<T> type) {
        Object object = HANDLES.get(handle);
        if (!type.isInstance(object)) {
            throw new IllegalStateException("stand-in: no " + type.getSimpleName() + " with handle " + handle);
        }
        return type.cast(object);
    }

    static void release(long handle) {
        HANDLES.remove(handle);
    }

    /** The engine of handle, made on first use of a handle not seen before. */
    static StubEngine engine(long handle) {
        // A handle never registered gets a fresh StubEngine, which the native engine has no
        // equivalent for.
        if (handle == 0) {
            throw new IllegalStateException("stand-in: engine handle 0");
        }
        HANDLES.computeIfAbsent(handle, h -> new StubEngine());
        return lookup(handle, StubEngine.class);
    }

    private static UnsupportedOperationException lacks(String what) {
        return new UnsupportedOperationException("stand-in: no " + what);
    }

    // Engine

    static long createEngine(byte[] certificate) {
        // Every certificate is rejected here, whereas the real engine is created from a valid
        // certificate.
        throw new IllegalArgumentException("invalid certificate: no licence is available for this engine");
    }

    static long getConfiguration(long engine) {
        return register(engine(engine).configuration);
    }

    static void destroyEngine(long engine) {
        release(engine);
    }

    static long openPackage(long engine, String path, int openOption) throws IOException {
        return register(StubPackage.open(engine(engine), path, openOption));
    }

    static void deletePackage(long engine, String path) throws IOException {
        StubPackage.delete(engine(engine), path);
    }

    static String[] getSupportedPartTypes(long engine) {
        engine(engine);
        // Only "Math" is listed, whereas the real engine supports further part types.
        return new String[] {"Math"};
    }

    static long createParameterSet(long engine) {
        engine(engine);
        return register(new StubParams(null));
    }

    static long createRecognitionAssetsBuilder(long engine) {
        // Recognition assets cannot be built here, although the real engine provides a builder.
        throw lacks("recognition assets compilation");
    }

    // ContentPackage, ContentPart

    static long packageCreatePart(long contentPackage, String partType) {
        return register(lookup(contentPackage, StubPackage.class).createPart(partType));
    }

    static void packageRemovePart(long contentPackage, long part) {
        lookup(contentPackage, StubPackage.class).removePart(lookup(part, StubPackage.Part.class));
    }

    static int packageGetPartCount(long contentPackage) {
        return lookup(contentPackage, StubPackage.class).partCount();
    }

    static long packageGetPart(long contentPackage, int index) {
        return register(lookup(contentPackage, StubPackage.class).part(index));
    }

    static void packageSaveToTemp(long contentPackage) throws IOException {
        lookup(contentPackage, StubPackage.class).saveToTemp();
    }

    static void destroyPackage(long contentPackage) {
        release(contentPackage);
    }

    static String partGetId(long part) {
        return lookup(part, StubPackage.Part.class).id;
    }

    static void destroyPart(long part) {
        release(part);
    }

    // Renderer

    static long createRenderer(long engine, float dpiX, float dpiY, IRenderTarget target, Renderer renderer) {
        return register(new StubRenderer(engine(engine), dpiX, dpiY, target, renderer));
    }

    static void destroyRenderer(long renderer) {
        release(renderer);
    }

    static float getDpiX(long renderer) {
        return lookup(renderer, StubRenderer.class).dpiX;
    }

    static float getDpiY(long renderer) {
        return lookup(renderer, StubRenderer.class).dpiY;
    }

    static float getPixelSize(long renderer) {
        StubRenderer r = lookup(renderer, StubRenderer.class);
        return 25.4f / (r.dpiX * r.scale);
    }

    static float getViewScale(long renderer) {
        return lookup(renderer, StubRenderer.class).scale;
    }

    static void setViewScale(long renderer, float value) {
        StubRenderer r = lookup(renderer, StubRenderer.class);
        r.setView(value, r.offsetX, r.offsetY);
    }

    static void zoom(long renderer, float value) {
        StubRenderer r = lookup(renderer, StubRenderer.class);
        r.setView(r.scale * value, r.offsetX, r.offsetY);
    }

    static void zoomAt(long renderer, float x, float y, float value) {
        StubRenderer r = lookup(renderer, StubRenderer.class);
        float[] mm = r.viewToModel(x, y);
        float s = r.scale * value;
        r.setView(s, mm[0] * r.dpiX / 25.4f * s - x, mm[1] * r.dpiY / 25.4f * s - y);
    }

    static Point getViewOffset(long renderer) {
        StubRenderer r = lookup(renderer, StubRenderer.class);
        return new Point(r.offsetX, r.offsetY);
    }

    static void setViewOffset(long renderer, float x, float y) {
        StubRenderer r = lookup(renderer, StubRenderer.class);
        r.setView(r.scale, x, y);
    }

    static Transform getViewTransform(long renderer) {
        return lookup(renderer, StubRenderer.class).transform();
    }

    static void registerStroker(long renderer, String type, IStrokerFactory factory) {
        // Custom strokers always throw here, whereas the real renderer accepts registered ones.
        throw new UnsupportedOperationException("stand-in: no custom strokers");
    }

    static void unregisterStroker(long renderer, String type) {
        throw new UnsupportedOperationException("stand-in: no custom strokers");
    }

    static long drawModelAsync(long renderer, int x, int y, int width, int height, ICanvas canvas) {
        StubRenderer r = lookup(renderer, StubRenderer.class);
        StubEditor e = r.editor();
        if (e != null) {
            StubRenderer.drawModel(e, null, canvas, r.transform());
        }
        // The model is drawn synchronously, and a fresh number serves as the task id.
        return NEXT_HANDLE.getAndIncrement();
    }

    static void commitModelDraw(long renderer, long taskId) {
        lookup(renderer, StubRenderer.class); // drawModelAsync has drawn already
    }

    static void drawBackground(long renderer, int x, int y, int width, int height, ICanvas canvas) {
        lookup(renderer, StubRenderer.class); // the theme has no background
    }

    static void drawTemporaryItems(long renderer, int x, int y, int width, int height, ICanvas canvas) {
        lookup(renderer, StubRenderer.class); // no temporary items
    }

    static void drawCaptureStrokes(long renderer, int x, int y, int width, int height, ICanvas canvas) {
        StubRenderer r = lookup(renderer, StubRenderer.class);
        StubEditor e = r.editor();
        if (e != null && e.captureStroke != null) {
            canvas.setTransform(r.transform());
            StubRenderer.drawStroke(e, e.captureStroke, canvas);
        }
    }

    // Editor

    static long createEditor(long engine, long renderer, Editor editor) {
        return register(new StubEditor(engine(engine), lookup(renderer, StubRenderer.class), editor));
    }

    static long getEditorConfiguration(long editor) {
        return register(lookup(editor, StubEditor.class).configuration);
    }

    static void destroyEditor(long editor) {
        release(editor);
    }

    static void setFontMetricsProvider(long editor, IFontMetricsProvider provider) {
        // The stand-in lays glyph text out by itself: the provider is not asked.
        lookup(editor, StubEditor.class);
    }

    static ContentNode createContentNodes(long editor, ContentTree tree) {
        return lookup(editor, StubEditor.class).contentNodes();
    }

    static void setPart(long editor, long part) {
        lookup(editor, StubEditor.class).setPart(part == 0 ? null : lookup(part, StubPackage.Part.class));
    }

    static void clear(long editor) {
        lookup(editor, StubEditor.class).clear();
    }

    static boolean canUndo(long editor) {
        return lookup(editor, StubEditor.class).canUndo();
    }

    static void undo(long editor) {
        lookup(editor, StubEditor.class).undo();
    }

    static boolean canRedo(long editor) {
        return lookup(editor, StubEditor.class).canRedo();
    }

    static void redo(long editor) {
        lookup(editor, StubEditor.class).redo();
    }

    static int getUndoStackIndex(long editor) {
        return lookup(editor, StubEditor.class).undoStackIndex();
    }

    static int getPossibleUndoCount(long editor) {
        return lookup(editor, StubEditor.class).undoStackIndex();
    }

    static int getPossibleRedoCount(long editor) {
        return lookup(editor, StubEditor.class).possibleRedoCount();
    }

    static String getUndoRedoIdAt(long editor, int index) {
        return lookup(editor, StubEditor.class).undoRedoIdAt(index);
    }

    static String pointerDown(long editor, float x, float y, long t, float f, int pointerType, int pointerId) {
        lookup(editor, StubEditor.class).pointerDown(x, y, pointerId);
        return null;
    }

    static void pointerMove(long editor, float x, float y, long t, float f, int pointerType, int pointerId) {
        lookup(editor, StubEditor.class).pointerMove(x, y, pointerId);
    }

    static void pointerUp(long editor, float x, float y, long t, float f, int pointerType, int pointerId) {
        lookup(editor, StubEditor.class).pointerUp(x, y, pointerId);
    }

    static void pointerCancel(long editor, int pointerId) {
        lookup(editor, StubEditor.class).pointerCancel(pointerId);
    }

    static void pointerEvents(long editor, PointerEvent[] events, boolean processEvents) {
        lookup(editor, StubEditor.class).pointerEvents(events);
    }

    static void setViewSize(long editor, int width, int height) {
        StubEditor e = lookup(editor, StubEditor.class);
        e.renderer.viewWidth = width;
        e.renderer.viewHeight = height;
        e.renderer.invalidate();
    }

    static void clampViewOffset(long editor, Point offset) {
        StubEditor e = lookup(editor, StubEditor.class);
        float[] b = StubRenderer.bounds(e, null);
        float[] lo = b == null ? new float[2] : e.renderer.modelToView(b[0], b[1]);
        float[] hi = b == null ? new float[2] : e.renderer.modelToView(b[0] + b[2], b[1] + b[3]);
        float minX = Math.min(0, lo[0] + e.renderer.offsetX), maxX = Math.max(0, hi[0] + e.renderer.offsetX - e.renderer.viewWidth);
        float minY = Math.min(0, lo[1] + e.renderer.offsetY), maxY = Math.max(0, hi[1] + e.renderer.offsetY - e.renderer.viewHeight);
        offset.x = Math.max(minX, Math.min(maxX, offset.x));
        offset.y = Math.max(minY, Math.min(maxY, offset.y));
    }

    static void setTheme(long editor, String theme) {
        StubEditor e = lookup(editor, StubEditor.class);
        e.theme = theme == null ? "" : theme;
        e.renderer.invalidate();
    }

    static String getTheme(long editor) {
        return lookup(editor, StubEditor.class).theme;
    }

    static void setPenStyleClasses(long editor, String styleClasses) {
        StubEditor e = lookup(editor, StubEditor.class);
        e.penStyleClasses = styleClasses == null ? "" : styleClasses;
    }

    static String getPenStyleClasses(long editor) {
        return lookup(editor, StubEditor.class).penStyleClasses;
    }

    static void setPenStyle(long editor, String style) {
        StubEditor e = lookup(editor, StubEditor.class);
        e.penStyle = style == null ? "" : style;
    }

    static String getPenStyle(long editor) {
        return lookup(editor, StubEditor.class).penStyle;
    }

    static Map<String, Style> listStyleClasses(long editor, IPredicate<String> classNameFilter) {
        // Throws here, whereas the real editor lists its style classes.
        throw lacks("style class listing");
    }

    static boolean isEmpty(long editor, String blockId) {
        return lookup(editor, StubEditor.class).isEmpty(blockId);
    }

    static String[] getSupportedAddBlockTypes(long editor) {
        lookup(editor, StubEditor.class);
        return new String[0];
    }

    static int[] getSupportedAddBlockDataMimeTypes(long editor, String type) {
        lookup(editor, StubEditor.class);
        return new int[0];
    }

    static String addBlock(long editor, float x, float y, String type, int dataMime, String data) {
        throw lacks("added blocks");
    }

    static String addImage(long editor, float x, float y, String path, int mime) throws IOException {
        throw lacks("image blocks");
    }

    static void removeBlock(long editor, String blockId) {
        lookup(editor, StubEditor.class).removeBlock(blockId);
    }

    static String hitBlock(long editor, float x, float y) {
        return lookup(editor, StubEditor.class).hitBlock(x, y);
    }

    static int[] getSupportedTargetConversionStates(long editor, String blockId) {
        lookup(editor, StubEditor.class);
        return new int[] {1 << ConversionState.DIGITAL_EDIT.ordinal()};
    }

    static void convert(long editor, String blockId, int stateFlag) {
        lookup(editor, StubEditor.class).convert(stateFlag);
    }

    static int[] getSupportedExportMimeTypes(long editor, String blockId) {
        lookup(editor, StubEditor.class);
        return new int[] {MimeType.TEXT.ordinal(), MimeType.LATEX.ordinal(), MimeType.MATHML.ordinal(),
                MimeType.JIIX.ordinal(), MimeType.JPEG.ordinal(), MimeType.PNG.ordinal()};
    }

    static String doExport1(long editor, String blockId, int mime, long params) throws IOException {
        return lookup(editor, StubEditor.class).export(blockId, MimeType.values()[mime], params == 0 ? null : lookup(params, StubParams.class));
    }

    static void doExport2(long editor, String blockId, String fileName, int mime, IImageDrawer drawer, long params) throws IOException {
        if (mime < 0) {
            // The real engine can deduce the export type from the file extension, but this stub
            // throws when no type is given.
            throw lacks("export type from a file name");
        }
        exportImage(lookup(editor, StubEditor.class), blockId, fileName, MimeType.values()[mime], drawer);
    }

    static void doExport3(long editor, String blockId, WritableByteChannel channel, int mime, IImageDrawer drawer, long params) throws IOException {
        // Export to a channel always throws here.
        throw lacks("export to a stream");
    }

    /** Draws the block (or all content) on an image sized to it at the renderer's dpi, 1 mm margin. */
    private static void exportImage(StubEditor e, String blockId, String path, MimeType type, IImageDrawer drawer) throws IOException {
        if (type != MimeType.PNG && type != MimeType.JPEG) {
            // Only PNG and JPEG can be exported to a file in this stub, whereas the real editor
            // also writes its text formats to files.
            throw new UnsupportedOperationException("stand-in: no " + type + " export");
        }
        if (drawer == null) {
            throw new IllegalArgumentException("image drawer required");
        }
        StubMathNode node = blockId == null || StubEditor.ROOT_ID.equals(blockId) ? null : e.node(blockId);
        float[] b = StubRenderer.bounds(e, node);
        if (b == null) {
            b = new float[4];
        }
        double kx = e.renderer.dpiX / 25.4, ky = e.renderer.dpiY / 25.4;
        drawer.prepareImage((int) Math.round((b[2] + 2) * kx), (int) Math.round((b[3] + 2) * ky));
        StubRenderer.drawModel(e, node, drawer.getCanvas(), new Transform(kx, 0, (1 - b[0]) * kx, 0, ky, (1 - b[1]) * ky));
        drawer.saveImage(path, type);
    }

    static int[] getSupportedImportMimeTypes(long editor, String blockId) {
        lookup(editor, StubEditor.class);
        return new int[] {MimeType.JIIX.ordinal()};
    }

    static void doImport(long editor, int mime, String data, String blockId) {
        lookup(editor, StubEditor.class).doImport(MimeType.values()[mime], data, blockId);
    }

    static void copy(long editor, String blockId) {
        lookup(editor, StubEditor.class).copy(blockId);
    }

    static void paste(long editor, float x, float y) {
        lookup(editor, StubEditor.class).paste(x, y);
    }

    static boolean isIdle(long editor) {
        lookup(editor, StubEditor.class);
        // Always idle, because this stub recognizes nothing and keeps no background work; the real
        // editor reports pending work.
        return true;
    }

    static void waitForIdle(long editor) {
        // Returns at once, whereas the real call waits for pending work to finish.
        lookup(editor, StubEditor.class);
    }

    static boolean isScrollAllowed(long editor) {
        lookup(editor, StubEditor.class);
        return true;
    }

    // DragAndDropSession (one per editor)

    static long createDragAndDropSession(long editor) {
        StubEditor e = lookup(editor, StubEditor.class);
        StubDragAndDrop old = StubDragAndDrop.of(e);
        if (old != null) {
            old.end(false);
            release(old.handle);
        }
        StubDragAndDrop d = new StubDragAndDrop(e);
        d.handle = register(d);
        return d.handle;
    }

    /** The editor's current session handle, 0 when none. */
    static long getDragAndDropSession(long editor) {
        StubDragAndDrop d = StubDragAndDrop.of(lookup(editor, StubEditor.class));
        return d == null ? 0 : d.handle;
    }

    static void dndSetDragItemSize(long session, float x, float y, float width, float height) {
        StubDragAndDrop d = lookup(session, StubDragAndDrop.class);
        d.item = new float[] {x, y, width, height};
    }

    static void dndStart(long session, float x, float y) {
        lookup(session, StubDragAndDrop.class).start(x, y);
    }

    static void dndUpdate(long session, float x, float y) {
        lookup(session, StubDragAndDrop.class).update(x, y);
    }

    static boolean dndCanDrop(long session, float x, float y) {
        return lookup(session, StubDragAndDrop.class).canDrop(x, y);
    }

    static void dndDrop(long session, float x, float y) {
        lookup(session, StubDragAndDrop.class).end(true);
    }

    static void dndCancel(long session) {
        lookup(session, StubDragAndDrop.class).end(false);
    }

    static void destroyDragAndDropSession(long session) {
        release(session);
    }

    // ParameterSet, Configuration

    static void destroyParameterSet(long parameterSet) {
        release(parameterSet);
    }

    private static StubParams params(long parameterSet) {
        return lookup(parameterSet, StubParams.class);
    }

    static long getSection(long parameterSet, String key) {
        return register(params(parameterSet).section(key));
    }

    static String getString(long parameterSet, String key) {
        return params(parameterSet).require(key, String.class);
    }

    static String getString2(long parameterSet, String key, String def) {
        return params(parameterSet).getString(key, def);
    }

    static void setString(long parameterSet, String key, String value) {
        params(parameterSet).set(key, value);
        solverSettingChanged(key);
    }

    static Boolean getBoolean(long parameterSet, String key) {
        return params(parameterSet).require(key, Boolean.class);
    }

    static Boolean getBoolean2(long parameterSet, String key, boolean def) {
        return params(parameterSet).getBoolean(key, def);
    }

    static void setBoolean(long parameterSet, String key, Boolean value) {
        params(parameterSet).set(key, value);
    }

    static Number getNumber(long parameterSet, String key) {
        return params(parameterSet).require(key, Double.class);
    }

    static Number getNumber2(long parameterSet, String key, double def) {
        return params(parameterSet).getNumber(key, def);
    }

    static void setNumber(long parameterSet, String key, double value) {
        params(parameterSet).set(key, value);
        solverSettingChanged(key);
    }

    /** A solver key changed: editors re-solve where their results change (StubEditor.solverSettingChanged). */
    private static void solverSettingChanged(String key) {
        if (key.startsWith("math.solver.")) {
            for (Object object : HANDLES.values()) {
                if (object instanceof StubEditor) {
                    ((StubEditor) object).solverSettingChanged();
                }
            }
        }
    }

    static String[] getStringArray(long parameterSet, String key) {
        return params(parameterSet).require(key, String[].class).clone();
    }

    static String[] getStringArray2(long parameterSet, String key, String[] def) {
        String[] values = params(parameterSet).get(key, String[].class, def);
        return values == null ? null : values.clone();
    }

    static void setStringArray(long parameterSet, String key, String[] values) {
        params(parameterSet).set(key, values == null ? null : values.clone());
    }

    static void injectJson(long parameterSet, String json) {
        params(parameterSet).injectJson(json);
    }

    // RecognitionAssetsBuilder: recognition assets are not compiled by the stand-in.

    static void destroyRecognitionAssetsBuilder(long builder) {
        // Every builder call throws, since recognition assets are not compiled here.
        throw lacks("recognition assets compilation");
    }

    static String[] getSupportedRecognitionAssetsTypes(long builder) {
        throw lacks("recognition assets compilation");
    }

    static void compile(long builder, String inputs, String resource) {
        throw lacks("recognition assets compilation");
    }

    static String getCompilationErrors(long builder) {
        throw lacks("recognition assets compilation");
    }

    static void store(long builder, String path) throws IOException {
        throw lacks("recognition assets compilation");
    }
}
