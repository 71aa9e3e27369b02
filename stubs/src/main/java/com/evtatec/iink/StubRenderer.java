/*
 * Stand-in for the native ink engine (its library is not available): the state of one renderer
 * (dpi, view scale and offset: px = mm * dpi / 25.4 * scale - offset) and the drawing of an
 * editor's content through ICanvas, styled by the editor's theme CSS and pen style.
 */
package com.evtatec.iink;

import com.evtatec.iink.graphics.Color;
import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.IPath;
import com.evtatec.iink.graphics.LineCap;
import com.evtatec.iink.graphics.LineJoin;
import com.evtatec.iink.graphics.Transform;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StubRenderer {

    private static final Pattern RULE = Pattern.compile("([^{}]+)\\{([^}]*)\\}");
    private static final Pattern RGBA = Pattern.compile("rgba?\\(\\s*([\\d.]+)\\s*,\\s*([\\d.]+)\\s*,\\s*([\\d.]+)\\s*(?:,\\s*([\\d.]+)\\s*)?\\)");

    final StubEngine engine;
    final float dpiX;
    final float dpiY;
    /** May be null. */
    final IRenderTarget target;
    /** The Java renderer, for its viewTransformChanged callback. */
    final Renderer renderer;
    float scale = 1f;
    float offsetX;
    float offsetY;
    /** View size in pixels (Editor.setViewSize), 0 when not known. */
    int viewWidth;
    int viewHeight;

    StubRenderer(StubEngine engine, float dpiX, float dpiY, IRenderTarget target, Renderer renderer) {
        this.engine = engine;
        this.dpiX = dpiX;
        this.dpiY = dpiY;
        this.target = target;
        this.renderer = renderer;
    }

    Transform transform() {
        return new Transform(dpiX / 25.4 * scale, 0, -offsetX, 0, dpiY / 25.4 * scale, -offsetY);
    }

    /** View pixels to millimetres. */
    float[] viewToModel(float x, float y) {
        return new float[] {(x + offsetX) / (dpiX / 25.4f * scale), (y + offsetY) / (dpiY / 25.4f * scale)};
    }

    /** Millimetres to view pixels. */
    float[] modelToView(float x, float y) {
        return new float[] {x * dpiX / 25.4f * scale - offsetX, y * dpiY / 25.4f * scale - offsetY};
    }

    void setView(float newScale, float x, float y) {
        if (!(newScale > 0) || Float.isInfinite(newScale)) {
            throw new IllegalArgumentException("invalid view scale " + newScale);
        }
        scale = newScale;
        offsetX = x;
        offsetY = y;
        renderer.viewTransformChanged();
        invalidate();
    }

    /** Asks the render target to redraw all layers; the editor calls it after each change. */
    void invalidate() {
        if (target != null) {
            target.invalidate(renderer, NativeLibrary.getLayerSet(0xf));
        }
    }

    /** The editor drawn by this renderer, or null. */
    StubEditor editor() {
        for (Object o : NativeFunctions.HANDLES.values()) {
            if (o instanceof StubEditor && ((StubEditor) o).renderer == this) {
                return (StubEditor) o;
            }
        }
        return null;
    }

    /** The content bounds in mm (x, y, width, height) of node, or of all content when null; null when empty. */
    static float[] bounds(StubEditor editor, StubMathNode node) {
        return node != null ? bounds(Collections.singletonList(node), Collections.<float[]>emptyList())
                : bounds(editor.expressions, editor.strokes);
    }

    /** The bounds in mm (x, y, width, height) of expressions and strokes; null when both are empty. */
    static float[] bounds(List<StubMathNode> expressions, List<float[]> strokes) {
        float[] b = null;
        for (StubMathNode n : expressions) {
            b = union(b, n.x, n.y, n.x + n.width, n.y + n.height);
        }
        for (float[] s : strokes) {
            for (int i = 0; i + 1 < s.length; i += 2) {
                b = union(b, s[i], s[i + 1], s[i], s[i + 1]);
            }
        }
        return b == null ? null : new float[] {b[0], b[1], b[2] - b[0], b[3] - b[1]};
    }

    private static float[] union(float[] b, float x0, float y0, float x1, float y1) {
        return b == null ? new float[] {x0, y0, x1, y1}
                : new float[] {Math.min(b[0], x0), Math.min(b[1], y0), Math.max(b[2], x1), Math.max(b[3], y1)};
    }

    /** Draws finished strokes (when node is null) and the math of node (or all) in mm through transform. */
    static void drawModel(StubEditor editor, StubMathNode node, ICanvas canvas, Transform transform) {
        canvas.setTransform(transform);
        if (node == null) {
            for (float[] stroke : editor.strokes) {
                drawStroke(editor, stroke, canvas);
            }
        }
        Map<String, Map<String, String>> css = css(editor.theme);
        for (StubMathNode root : node != null ? Collections.singletonList(node) : editor.expressions) {
            drawMath(root, canvas, css);
        }
    }

    static void drawStroke(StubEditor editor, float[] stroke, ICanvas canvas) {
        if (stroke == null || stroke.length < 2) {
            return;
        }
        canvas.setFillColor(Color.NONE);
        canvas.setStrokeColor(color(rule(css(editor.theme), ".math").get("color"), Color.BLACK));
        canvas.setStrokeWidth(0.6f);
        canvas.setStrokeLineCap(LineCap.ROUND);
        canvas.setStrokeLineJoin(LineJoin.ROUND);
        IPath path = canvas.createPath();
        path.moveTo(stroke[0], stroke[1]);
        for (int i = 2; i + 1 < stroke.length; i += 2) {
            path.lineTo(stroke[i], stroke[i + 1]);
        }
        if (stroke.length == 2) {
            path.lineTo(stroke[0], stroke[1]);
        }
        canvas.drawPath(path);
    }

    private static void drawMath(StubMathNode n, ICanvas canvas, Map<String, Map<String, String>> css) {
        Map<String, String> style = new HashMap<>(rule(css, ".math"));
        if (n.generated) {
            style.putAll(rule(css, "glyph.math-solved"));
        }
        Color color = color(style.get("color"), Color.BLACK);
        String family = style.getOrDefault("font-family", "sans-serif").replace("\"", "").replace("'", "");
        canvas.setFillColor(color);
        canvas.setStrokeColor(Color.NONE);
        for (StubMathNode.Glyph g : n.glyphs) {
            if ("—".equals(g.label)) {
                canvas.drawRectangle(g.x, g.y, g.width, g.height);
            } else {
                canvas.setFontProperties(family, 1.2f, g.height, "normal", "normal", 400);
                canvas.drawText(g.label, g.x, g.y + 0.8f * g.height);
            }
        }
        for (StubMathNode operand : n.operands) {
            drawMath(operand, canvas, css);
        }
    }

    /** CSS rules: selector → (property → value). */
    private static Map<String, Map<String, String>> css(String theme) {
        Map<String, Map<String, String>> rules = new HashMap<>();
        Matcher m = RULE.matcher(theme == null ? "" : theme.replaceAll("(?s)/\\*.*?\\*/", ""));
        while (m.find()) {
            for (String selector : m.group(1).split(",")) {
                rules.computeIfAbsent(selector.trim(), s -> new HashMap<>()).putAll(declarations(m.group(2)));
            }
        }
        return rules;
    }

    private static Map<String, String> rule(Map<String, Map<String, String>> css, String selector) {
        return css.getOrDefault(selector, Collections.<String, String>emptyMap());
    }

    private static Map<String, String> declarations(String block) {
        Map<String, String> d = new HashMap<>();
        for (String declaration : block.split(";")) {
            int colon = declaration.indexOf(':');
            if (colon > 0) {
                d.put(declaration.substring(0, colon).trim().toLowerCase(), declaration.substring(colon + 1).trim());
            }
        }
        return d;
    }

    /** rgba(r, g, b, a), rgb(r, g, b), #rgb, #rrggbb or #rrggbbaa; def otherwise. */
    static Color color(String value, Color def) {
        if (value == null) {
            return def;
        }
        Matcher m = RGBA.matcher(value);
        if (m.matches()) {
            return new Color(Math.round(Float.parseFloat(m.group(1))), Math.round(Float.parseFloat(m.group(2))),
                    Math.round(Float.parseFloat(m.group(3))), m.group(4) == null ? 1f : Float.parseFloat(m.group(4)));
        }
        if (value.matches("#[0-9a-fA-F]{3}")) {
            value = value.replaceAll("([0-9a-fA-F])", "$1$1");
        }
        if (value.matches("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?")) {
            long v = Long.parseLong(value.substring(1), 16);
            return new Color((int) (value.length() == 7 ? v << 8 | 0xff : v));
        }
        return def;
    }
}
