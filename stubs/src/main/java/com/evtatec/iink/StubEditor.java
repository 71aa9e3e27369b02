/*
 * Stand-in for the native ink engine (its library is not available): the state of one editor.
 * Its content (unrecognized ink strokes, typed math expressions) with undo/redo over whole-content
 * snapshots, the process-wide clipboard, solving (StubMath), the content tree and text exports.
 * Each change is written back to the part and reported through Editor.contentChanged, outside
 * the editor's lock.
 */
package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

final class StubEditor {

    static final String ROOT_ID = "root";
    private static final int HANDWRITING = 1 << ConversionState.HANDWRITING.ordinal();
    private static final int DIGITAL_EDIT = 1 << ConversionState.DIGITAL_EDIT.ordinal();
    private static final AtomicLong NEXT_STEP = new AtomicLong();
    /** Shared by the editors of the process. */
    private static volatile Content clipboard;

    final StubEngine engine;
    final StubRenderer renderer;
    /** The Java editor, for its contentChanged/partChanged callbacks. */
    final Editor editor;
    /** Reads through to the engine's configuration. */
    final StubParams configuration;
    /** Finished ink strokes, unrecognized: each x0, y0, x1, y1, ... in millimetres. */
    final List<float[]> strokes = new CopyOnWriteArrayList<>();
    /** The stroke being written (capture), in millimetres; null when none. */
    volatile float[] captureStroke;
    /** Typed math: the roots of the expressions (StubMath), laid out in millimetres. */
    final List<StubMathNode> expressions = new CopyOnWriteArrayList<>();
    /** Theme CSS (setTheme), pen style CSS declarations and pen style classes. */
    volatile String theme = "";
    volatile String penStyle = "";
    volatile String penStyleClasses = "";
    private StubPackage.Part part;
    private int capturePointer;
    private final List<Content> steps = new ArrayList<>();
    private int step;

    /** Copies of strokes and expressions: an undo step (with its id) or the clipboard. */
    private static final class Content {
        final String id = "step-" + NEXT_STEP.incrementAndGet();
        final List<float[]> strokes;
        final List<StubMathNode> expressions = new ArrayList<>();

        Content(List<float[]> strokes, List<StubMathNode> expressions) {
            this.strokes = new ArrayList<>(strokes);
            for (StubMathNode n : expressions) {
                this.expressions.add(n.copy(false));
            }
        }
    }

    StubEditor(StubEngine engine, StubRenderer renderer, Editor editor) {
        this.engine = engine;
        this.renderer = renderer;
        this.editor = editor;
        this.configuration = new StubParams(engine.configuration);
        steps.add(new Content(strokes, expressions));
    }

    // Solving

    StubMath.Settings settings() {
        return StubMath.Settings.of(configuration.getString("math.solver.angle-unit", "deg"),
                (int) configuration.getNumber("math.solver.fractional-part-digits", 6),
                configuration.getString("math.solver.rounding-mode", "half up"),
                configuration.getString("math.solver.number-format", "decimal"),
                configuration.getString("math.configuration.name", "Calculator"));
    }

    private void solveAll() {
        StubMath.Settings settings = settings();
        for (int i = 0; i < expressions.size(); i++) {
            // A lone number (one dropped from memory, say) is no calculation: it stays as it is.
            if (!"number".equals(expressions.get(i).type)) {
                expressions.set(i, StubMath.solve(expressions.get(i).copy(false), settings));
            }
        }
    }

    // Changes

    /** Applies edit, solves when auto-calculation is on, records an undo step and notifies. */
    private void change(Runnable edit) {
        synchronized (this) {
            edit.run();
            if (configuration.getBoolean("math.convert.auto", true)) {
                solveAll();
            }
            record();
        }
        changed();
    }

    private void record() {
        while (steps.size() > step + 1) {
            steps.remove(steps.size() - 1);
        }
        steps.add(new Content(strokes, expressions));
        step++;
        writePart();
    }

    private void changed() {
        renderer.invalidate();
        editor.contentChanged(new String[] {ROOT_ID});
    }

    private void writePart() {
        if (part != null) {
            part.strokes = new ArrayList<>(strokes);
            part.jiix = StubMath.toJiix(expressions, false, 1, false, true, null).toString();
        }
    }

    private void restore(Content content) {
        strokes.clear();
        strokes.addAll(content.strokes);
        expressions.clear();
        for (StubMathNode n : content.expressions) {
            expressions.add(n.copy(false));
        }
    }

    /** Lays out imported or pasted expressions (moved by dx, dy mm) for the configuration's multiplication sign. */
    private List<StubMathNode> placed(List<StubMathNode> nodes, float dx, float dy) {
        boolean middleDot = settings().middleDot;
        for (StubMathNode n : nodes) {
            n.layout(n.x + dx, n.y + dy, n.fontSize, middleDot);
        }
        return nodes;
    }

    void setPart(StubPackage.Part newPart) {
        synchronized (this) {
            part = newPart;
            captureStroke = null;
            strokes.clear();
            expressions.clear();
            if (newPart != null) {
                strokes.addAll(newPart.strokes);
                if (newPart.jiix != null) {
                    expressions.addAll(placed(StubMath.fromJiix(JsonParser.parseString(newPart.jiix).getAsJsonObject()), 0, 0));
                }
            }
            steps.clear();
            steps.add(new Content(strokes, expressions));
            step = 0;
        }
        renderer.invalidate();
    }

    void clear() {
        change(() -> {
            strokes.clear();
            expressions.clear();
        });
    }

    synchronized boolean canUndo() {
        return step > 0;
    }

    synchronized boolean canRedo() {
        return step < steps.size() - 1;
    }

    void undo() {
        undoRedo(-1);
    }

    void redo() {
        undoRedo(1);
    }

    private void undoRedo(int delta) {
        synchronized (this) {
            if (step + delta < 0 || step + delta >= steps.size()) {
                throw new IllegalStateException(delta < 0 ? "nothing to undo" : "nothing to redo");
            }
            step += delta;
            restore(steps.get(step));
            writePart();
        }
        changed();
    }

    synchronized int undoStackIndex() {
        return step;
    }

    synchronized int possibleRedoCount() {
        return steps.size() - 1 - step;
    }

    synchronized String undoRedoIdAt(int index) {
        if (index < 0 || index >= steps.size()) {
            throw new IndexOutOfBoundsException("no undo step " + index);
        }
        return steps.get(index).id;
    }

    // Ink: view pixels to millimetres through the renderer's view transform

    void pointerDown(float x, float y, int pointerId) {
        synchronized (this) {
            capturePointer = pointerId;
            captureStroke = renderer.viewToModel(x, y);
        }
        renderer.invalidate();
    }

    void pointerMove(float x, float y, int pointerId) {
        synchronized (this) {
            float[] stroke = captureStroke;
            if (stroke == null || pointerId != capturePointer) {
                return;
            }
            float[] p = renderer.viewToModel(x, y);
            float[] longer = Arrays.copyOf(stroke, stroke.length + 2);
            longer[stroke.length] = p[0];
            longer[stroke.length + 1] = p[1];
            captureStroke = longer;
        }
        renderer.invalidate();
    }

    void pointerUp(float x, float y, int pointerId) {
        pointerMove(x, y, pointerId);
        float[] stroke;
        synchronized (this) {
            stroke = captureStroke;
            if (stroke == null || pointerId != capturePointer) {
                return;
            }
            captureStroke = null;
        }
        change(() -> strokes.add(stroke));
    }

    void pointerCancel(int pointerId) {
        synchronized (this) {
            if (pointerId != capturePointer) {
                return;
            }
            captureStroke = null;
        }
        renderer.invalidate();
    }

    void pointerEvents(PointerEvent[] events) {
        for (PointerEvent e : events) {
            switch (e.eventType) {
                case DOWN:
                    pointerDown(e.x, e.y, e.pointerId);
                    break;
                case MOVE:
                    pointerMove(e.x, e.y, e.pointerId);
                    break;
                case UP:
                    pointerUp(e.x, e.y, e.pointerId);
                    break;
                default:
                    pointerCancel(e.pointerId);
            }
        }
    }

    // Math content

    /** JIIX into the root block (null or its id). */
    void doImport(MimeType mime, String data, String blockId) {
        if (blockId != null && !ROOT_ID.equals(blockId)) {
            throw new IllegalArgumentException("stand-in: imports go into the root block, not " + blockId);
        }
        List<StubMathNode> imported;
        if (mime == MimeType.JIIX) {
            try {
                imported = StubMath.fromJiix(JsonParser.parseString(data).getAsJsonObject());
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("invalid JIIX: " + e.getMessage(), e);
            }
        } else {
            throw new IllegalArgumentException("stand-in: cannot import " + mime);
        }
        change(() -> expressions.addAll(placed(imported, 0, 0)));
    }

    /** Solves every expression on DIGITAL_EDIT; a step only when a result changed. */
    void convert(int stateFlag) {
        if ((stateFlag & DIGITAL_EDIT) == 0) {
            return;
        }
        synchronized (this) {
            if (!resolved()) {
                return;
            }
            record();
        }
        changed();
    }

    /** After a solver setting changed: re-solves while auto-calculation is on, without an undo step. */
    void solverSettingChanged() {
        synchronized (this) {
            if (!configuration.getBoolean("math.convert.auto", true) || !resolved()) {
                return;
            }
            writePart();
        }
        changed();
    }

    /** Solves every expression; false, with the content kept, when no result changed. */
    private boolean resolved() {
        List<StubMathNode> before = new ArrayList<>(expressions);
        String text = StubMath.toText(before, true);
        solveAll();
        if (text.equals(StubMath.toText(expressions, true))) {
            expressions.clear();
            expressions.addAll(before);
            return false;
        }
        return true;
    }

    synchronized void copy(String blockId) {
        clipboard = blockId == null || ROOT_ID.equals(blockId) ? new Content(strokes, expressions)
                : new Content(Collections.<float[]>emptyList(), Collections.singletonList(node(blockId)));
    }

    /** Puts the clipboard content with its top-left corner at the view point (x, y). */
    void paste(float x, float y) {
        Content content = clipboard;
        if (content == null) {
            return;
        }
        float[] box = StubRenderer.bounds(content.expressions, content.strokes);
        if (box == null) {
            return;
        }
        float[] p = renderer.viewToModel(x, y);
        float dx = p[0] - box[0], dy = p[1] - box[1];
        List<StubMathNode> nodes = new ArrayList<>();
        for (StubMathNode n : content.expressions) {
            nodes.add(n.copy(true));
        }
        change(() -> {
            for (float[] s : content.strokes) {
                float[] moved = s.clone();
                for (int i = 0; i + 1 < moved.length; i += 2) {
                    moved[i] += dx;
                    moved[i + 1] += dy;
                }
                strokes.add(moved);
            }
            expressions.addAll(placed(nodes, dx, dy));
        });
    }

    /** Removes the expression holding the block, or all content for the root. */
    void removeBlock(String blockId) {
        boolean all = ROOT_ID.equals(blockId);
        if (!all) {
            node(blockId);
        }
        change(() -> {
            if (all) {
                strokes.clear();
                expressions.clear();
            }
            expressions.removeIf(e -> e.findById(blockId) != null);
        });
    }

    synchronized boolean isEmpty(String blockId) {
        if (blockId == null || ROOT_ID.equals(blockId)) {
            return strokes.isEmpty() && expressions.isEmpty();
        }
        node(blockId);
        return false;
    }

    /** The node of a block id; IllegalArgumentException when there is none. */
    StubMathNode node(String blockId) {
        for (StubMathNode e : expressions) {
            StubMathNode n = e.findById(blockId);
            if (n != null) {
                return n;
            }
        }
        throw new IllegalArgumentException("no block " + blockId);
    }

    // Content tree

    synchronized ContentNode contentNodes() {
        float[] b = StubRenderer.bounds(this, null);
        ContentNode root = new ContentNode(null, ROOT_ID, "Math", b == null ? new Rectangle(0, 0, 0, 0)
                : new Rectangle(b[0], b[1], b[2], b[3]), strokes.isEmpty() ? DIGITAL_EDIT : HANDWRITING);
        for (StubMathNode e : expressions) {
            addNode(root, e);
        }
        return root;
    }

    private static void addNode(ContentNode parent, StubMathNode n) {
        ContentNode node = new ContentNode(parent, n.id, n.type, new Rectangle(n.x, n.y, n.width, n.height), DIGITAL_EDIT);
        for (StubMathNode operand : n.operands) {
            addNode(node, operand);
        }
    }

    /** The innermost block at the view point, null when none. */
    synchronized String hitBlock(float x, float y) {
        float[] p = renderer.viewToModel(x, y);
        for (int i = expressions.size() - 1; i >= 0; i--) {
            StubMathNode n = expressions.get(i).findAt(p[0], p[1]);
            if (n != null) {
                return n.id;
            }
        }
        return null;
    }

    // Exports

    /** TEXT, LATEX, MATHML or JIIX of a block, or of all content when blockId is null or the root's. */
    synchronized String export(String blockId, MimeType mime, StubParams params) {
        boolean all = blockId == null || ROOT_ID.equals(blockId);
        List<StubMathNode> nodes = all ? expressions : Collections.singletonList(node(blockId));
        boolean middleDot = settings().middleDot;
        switch (mime) {
            case TEXT:
                return StubMath.toText(nodes, middleDot);
            case LATEX:
                return StubMath.toLatex(nodes, middleDot);
            case MATHML:
                return StubMath.toMathML(nodes, middleDot);
            case JIIX:
                JsonArray ink = new JsonArray();
                for (float[] s : all ? strokes : Collections.<float[]>emptyList()) {
                    JsonObject stroke = new JsonObject();
                    JsonArray xs = new JsonArray(), ys = new JsonArray();
                    for (int i = 0; i + 1 < s.length; i += 2) {
                        xs.add(s[i]);
                        ys.add(s[i + 1]);
                    }
                    stroke.add("X", xs);
                    stroke.add("Y", ys);
                    ink.add(stroke);
                }
                return StubMath.toJiix(nodes, all, 1, flag(params, "export.jiix.glyphs"), flag(params, "export.jiix.strokes"), ink).toString();
            default:
                throw new UnsupportedOperationException("stand-in: no " + mime + " export");
        }
    }

    private boolean flag(StubParams params, String key) {
        boolean def = configuration.getBoolean(key, true);
        return params == null ? def : params.getBoolean(key, def);
    }
}
