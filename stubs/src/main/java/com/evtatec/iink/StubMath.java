/*
 * Stand-in for the native handwriting engine (its library is not available): the math model.
 */
package com.evtatec.iink;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native handwriting engine's math model: typed math expressions as trees of
 * StubMathNode, parsed from text or JIIX, solved, and exported as TEXT, LATEX, MATHML and JIIX.
 * Node types: number (label, value, exactValue), + - × / ^ (unary + and - have one operand),
 * fraction (numerator, denominator), √, group, function (label sin cos tan ln log), = (expression,
 * result), and in results only: mixed (integer number, fraction) and symbol (label "?").
 * <pre>
 * List&lt;StubMathNode&gt; fromJiix(JsonObject jiix)   expressions of a Math block (or one node); fresh ids; placed from glyphs/bounding-box
 * JsonObject toJiix(List&lt;StubMathNode&gt; nodes, boolean root, float scale, boolean glyphs, boolean strokes, JsonArray inkStrokes)
 * StubMathNode solve(StubMathNode root, Settings settings)   the "=" root with a generated result, laid out where root was
 * String toText / toLatex / toMathML(List&lt;StubMathNode&gt; nodes, boolean middleDot)
 * List&lt;String&gt; availableNotations(List&lt;StubMathNode&gt; roots)
 * </pre>
 * StubMathNode: id, type, label, value, exactValue, generated, operands, parent, x y width height
 * fontSize (mm), glyphs; layout(left, top, size, middleDot), findById, findAt, copy.
 */
final class StubMath {

  private StubMath() {
  }

  /** Solver settings, from the engine configuration values. */
  static final class Settings {
    final boolean angleUnitDeg;
    final int decimals;
    final boolean roundingHalfUp;
    final String notation;
    final boolean middleDot;

    Settings(boolean angleUnitDeg, int decimals, boolean roundingHalfUp, String notation, boolean middleDot) {
      this.angleUnitDeg = angleUnitDeg;
      this.decimals = decimals;
      this.roundingHalfUp = roundingHalfUp;
      this.notation = notation;
      this.middleDot = middleDot;
    }

    /** From "deg"/"rad", "truncate"/"half up", "decimal"/"rational"/"mixed", configuration name. */
    static Settings of(String angleUnit, int decimals, String rounding, String notation, String configurationName) {
      return new Settings(!"rad".equals(angleUnit), Math.max(0, decimals), "half up".equals(rounding),
          notation == null ? "decimal" : notation, !"Calculator-no-middle-dot".equals(configurationName));
    }
  }

  // region exact rationals

  private static final class Q {
    static final Q ZERO = new Q(BigInteger.ZERO, BigInteger.ONE);
    final BigInteger n, d;

    Q(BigInteger n, BigInteger d) {
      if (d.signum() < 0) {
        n = n.negate();
        d = d.negate();
      }
      BigInteger g = n.gcd(d);
      this.n = g.signum() == 0 ? n : n.divide(g);
      this.d = g.signum() == 0 ? d : d.divide(g);
    }

    /** "12", "-0.5" or "7/3"; null when not such a number. */
    static Q parse(String s) {
      try {
        int slash = s.indexOf('/');
        if (slash > 0) {
          return parse(s.substring(0, slash)).div(parse(s.substring(slash + 1)));
        }
        BigDecimal b = new BigDecimal(s);
        return b.scale() > 0 ? new Q(b.unscaledValue(), BigInteger.TEN.pow(b.scale()))
            : new Q(b.toBigIntegerExact(), BigInteger.ONE);
      } catch (RuntimeException e) {
        return null;
      }
    }

    Q add(Q o) {
      return new Q(n.multiply(o.d).add(o.n.multiply(d)), d.multiply(o.d));
    }

    Q sub(Q o) {
      return new Q(n.multiply(o.d).subtract(o.n.multiply(d)), d.multiply(o.d));
    }

    Q mul(Q o) {
      return new Q(n.multiply(o.n), d.multiply(o.d));
    }

    Q div(Q o) {
      return o.n.signum() == 0 ? null : new Q(n.multiply(o.d), d.multiply(o.n));
    }

    boolean isInteger() {
      return d.equals(BigInteger.ONE);
    }

    BigDecimal decimal(int scale, RoundingMode mode) {
      return new BigDecimal(n).divide(new BigDecimal(d), scale, mode);
    }

    @Override
    public String toString() {
      return isInteger() ? n.toString() : n + "/" + d;
    }
  }

  // endregion

  // region JIIX

  /** Reads the expressions of a Math block (or one node) with fresh ids, placed from their glyphs or boxes. */
  static List<StubMathNode> fromJiix(JsonObject jiix) {
    List<StubMathNode> roots = new ArrayList<>();
    JsonArray expressions = jiix.has("expressions") ? jiix.getAsJsonArray("expressions") : null;
    if (expressions == null && !"Math".equals(str(jiix, "type"))) {
      expressions = new JsonArray();
      expressions.add(jiix);
    }
    for (JsonElement e : expressions == null ? new JsonArray() : expressions) {
      JsonObject o = e.getAsJsonObject();
      StubMathNode root = node(o);
      float[] box = glyphBox(o, null);
      if (box == null) box = box(o.has("bounding-box") ? o : expressions.size() == 1 ? jiix : null);
      if (box != null && box[3] > 0) {
        root.layout(0, 0, 1, true);
        root.layout(box[0], box[1], box[3] / root.height, true);
      } else {
        root.layout(0, 0, StubMathNode.DEFAULT_FONT_SIZE, true);
      }
      roots.add(root);
    }
    return roots;
  }

  private static String str(JsonObject o, String key) {
    return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
  }

  private static StubMathNode node(JsonObject o) {
    String type = str(o, "type");
    type = type == null ? "group" : type.equals("*") || type.equals("·") ? "×" : type.equals("÷") ? "/" : type;
    StubMathNode n = new StubMathNode(type, str(o, "label"));
    n.value = o.has("value") && !o.get("value").isJsonNull() ? o.get("value").getAsDouble() : null;
    n.exactValue = str(o, "exact-value");
    n.generated = o.has("generated") && o.get("generated").getAsBoolean();
    n.strokes = o.has("strokes") && o.get("strokes").isJsonArray() ? o.getAsJsonArray("strokes").deepCopy() : null;
    if ("number".equals(type) && n.label == null && n.value != null) {
      n.label = BigDecimal.valueOf(n.value).stripTrailingZeros().toPlainString();
    }
    if (o.has("operands")) {
      for (JsonElement e : o.getAsJsonArray("operands")) {
        n.add(node(e.getAsJsonObject()));
      }
    }
    return n;
  }

  /** {x, y, width, height} of an object's "bounding-box", or null. */
  private static float[] box(JsonObject o) {
    if (o == null || !o.has("bounding-box")) return null;
    JsonObject b = o.getAsJsonObject("bounding-box");
    return new float[] {b.get("x").getAsFloat(), b.get("y").getAsFloat(), b.get("width").getAsFloat(), b.get("height").getAsFloat()};
  }

  private static float[] union(float[] a, float[] b) {
    if (a == null) return b;
    float x = Math.min(a[0], b[0]), y = Math.min(a[1], b[1]);
    return new float[] {x, y, Math.max(a[0] + a[2], b[0] + b[2]) - x, Math.max(a[1] + a[3], b[1] + b[3]) - y};
  }

  private static float[] glyphBox(JsonObject o, float[] acc) {
    if (o.has("glyphs")) {
      for (JsonElement g : o.getAsJsonArray("glyphs")) {
        float[] b = box(g.getAsJsonObject());
        if (b != null) acc = union(acc, b);
      }
    }
    if (o.has("operands")) {
      for (JsonElement e : o.getAsJsonArray("operands")) {
        acc = glyphBox(e.getAsJsonObject(), acc);
      }
    }
    return acc;
  }

  private static JsonObject boxJson(float x, float y, float width, float height) {
    JsonObject b = new JsonObject();
    b.addProperty("x", x);
    b.addProperty("y", y);
    b.addProperty("width", width);
    b.addProperty("height", height);
    return b;
  }

  /**
   * A Math block: {"type":"Math","scale":…,"bounding-box":…,["available-notations":…,]["strokes":…,]
   * "expressions":[node…]}. The root form adds available-notations; inkStrokes (may be null) are
   * written at the block when strokes are asked and there are some.
   */
  static JsonObject toJiix(List<StubMathNode> nodes, boolean root, float scale, boolean glyphs, boolean strokes, JsonArray inkStrokes) {
    JsonObject o = new JsonObject();
    o.addProperty("type", "Math");
    o.addProperty("scale", scale);
    float[] box = null;
    for (StubMathNode n : nodes) {
      box = union(box, new float[] {n.x, n.y, n.width, n.height});
    }
    o.add("bounding-box", box == null ? boxJson(0, 0, 0, 0) : boxJson(box[0], box[1], box[2], box[3]));
    if (root) {
      JsonArray notations = new JsonArray();
      availableNotations(nodes).forEach(notations::add);
      o.add("available-notations", notations);
    }
    if (strokes && inkStrokes != null && inkStrokes.size() > 0) {
      o.add("strokes", inkStrokes.deepCopy());
    }
    JsonArray expressions = new JsonArray();
    for (StubMathNode n : nodes) {
      expressions.add(nodeJson(n, glyphs, strokes));
    }
    o.add("expressions", expressions);
    return o;
  }

  private static JsonObject nodeJson(StubMathNode n, boolean glyphs, boolean strokes) {
    JsonObject o = new JsonObject();
    o.addProperty("type", n.type);
    o.addProperty("id", n.id);
    if (n.label != null) o.addProperty("label", n.label);
    if (n.value != null) o.addProperty("value", n.value);
    if (n.exactValue != null) o.addProperty("exact-value", n.exactValue);
    if (n.generated) o.addProperty("generated", true);
    o.add("bounding-box", boxJson(n.x, n.y, n.width, n.height));
    if (glyphs && !n.glyphs.isEmpty()) {
      JsonArray a = new JsonArray();
      for (StubMathNode.Glyph g : n.glyphs) {
        JsonObject j = new JsonObject();
        j.addProperty("type", "glyph");
        j.addProperty("label", g.label);
        j.add("bounding-box", boxJson(g.x, g.y, g.width, g.height));
        a.add(j);
      }
      o.add("glyphs", a);
    }
    if (strokes && n.strokes != null && n.strokes.size() > 0) {
      o.add("strokes", n.strokes.deepCopy());
    }
    if (!n.operands.isEmpty()) {
      JsonArray a = new JsonArray();
      for (StubMathNode operand : n.operands) {
        a.add(nodeJson(operand, glyphs, strokes));
      }
      o.add("operands", a);
    }
    return o;
  }

  /** "decimal", plus "rational" (and "mixed" when |value| > 1) if a generated result is a non-integer rational. */
  static List<String> availableNotations(List<StubMathNode> roots) {
    boolean rational = false, mixed = false;
    for (StubMathNode r : roots) {
      if ("=".equals(r.type) && r.operands.size() == 2 && r.operands.get(1).generated) {
        Object v = eval(r.operands.get(1), null);
        if (v instanceof Q && !((Q) v).isInteger()) {
          rational = true;
          mixed |= ((Q) v).n.abs().compareTo(((Q) v).d) > 0;
        }
      }
    }
    List<String> list = new ArrayList<>(Collections.singletonList("decimal"));
    if (rational) list.add("rational");
    if (mixed) list.add("mixed");
    return list;
  }

  // endregion

  // region solve

  /** Gives root a generated result (replacing an earlier one); returns the "=" root to keep. */
  static StubMathNode solve(StubMathNode root, Settings settings) {
    StubMathNode eq = root;
    if ("=".equals(root.type) && !root.operands.isEmpty()) {
      if (root.operands.size() > 1 && !root.operands.get(1).generated) {
        return root;
      }
      while (root.operands.size() > 1) {
        root.operands.remove(1).parent = null;
      }
    } else {
      eq = new StubMathNode("=", null, root);
    }
    StubMathNode result = result(eval(eq.operands.get(0), settings), settings);
    markGenerated(result);
    eq.add(result);
    eq.layout(root.x, root.y, root.fontSize, settings.middleDot);
    return eq;
  }

  private static void markGenerated(StubMathNode n) {
    n.generated = true;
    n.operands.forEach(StubMath::markGenerated);
  }

  private static StubMathNode number(String label, double value, Q exact) {
    StubMathNode n = new StubMathNode("number", label);
    n.value = value;
    n.exactValue = exact == null ? null : exact.toString();
    return n;
  }

  private static StubMathNode result(Object v, Settings s) {
    if (v == null) {
      return new StubMathNode("symbol", "?");
    }
    RoundingMode mode = s.roundingHalfUp ? RoundingMode.HALF_UP : RoundingMode.DOWN;
    if (v instanceof Double) {
      BigDecimal b = BigDecimal.valueOf((Double) v).round(new MathContext(12));
      return number(plain(b.setScale(s.decimals, mode)), (Double) v, null);
    }
    Q q = (Q) v;
    double d = q.decimal(20, RoundingMode.HALF_EVEN).doubleValue();
    if (q.isInteger()) {
      return number(q.n.toString(), d, q);
    }
    boolean mixed = "mixed".equals(s.notation) && q.n.abs().compareTo(q.d) > 0;
    if (!mixed && !"rational".equals(s.notation)) {
      return number(plain(q.decimal(s.decimals, mode)), d, q);
    }
    BigInteger whole = q.n.divide(q.d);
    BigInteger num = mixed ? q.n.subtract(whole.multiply(q.d)).abs() : q.n;
    StubMathNode fraction = new StubMathNode("fraction", null,
        number(num.toString(), num.doubleValue(), new Q(num, BigInteger.ONE)),
        number(q.d.toString(), q.d.doubleValue(), new Q(q.d, BigInteger.ONE)));
    if (!mixed) {
      fraction.value = d;
      fraction.exactValue = q.toString();
      return fraction;
    }
    StubMathNode m = new StubMathNode("mixed", null, number(whole.toString(), whole.doubleValue(), new Q(whole, BigInteger.ONE)), fraction);
    m.value = d;
    m.exactValue = q.toString();
    return m;
  }

  private static String plain(BigDecimal b) {
    return b.signum() == 0 ? "0" : b.stripTrailingZeros().toPlainString();
  }

  private static Double dbl(Object v) {
    return v instanceof Q ? (Double) ((Q) v).decimal(20, RoundingMode.HALF_EVEN).doubleValue() : (Double) v;
  }

  private static Object finite(double d) {
    return Double.isNaN(d) || Double.isInfinite(d) ? null : (Object) d;
  }

  private static Object arith(char op, Object a, Object b) {
    if (a == null || b == null) return null;
    if (a instanceof Q && b instanceof Q) {
      Q x = (Q) a, y = (Q) b;
      return op == '+' ? x.add(y) : op == '-' ? x.sub(y) : op == '×' ? x.mul(y) : x.div(y);
    }
    double x = dbl(a), y = dbl(b);
    if (op == '/' && y == 0) return null;
    return finite(op == '+' ? x + y : op == '-' ? x - y : op == '×' ? x * y : x / y);
  }

  private static Object pow(Object a, Object b) {
    if (a == null || b == null) return null;
    if (a instanceof Q && b instanceof Q && ((Q) b).isInteger() && ((Q) b).n.abs().bitLength() < 13
        && (long) Math.max(((Q) a).n.bitLength(), ((Q) a).d.bitLength()) * ((Q) b).n.abs().longValue() < 100000) {
      Q x = (Q) a;
      int e = ((Q) b).n.intValue();
      if (x.n.signum() == 0 && e < 0) return null;
      Q p = new Q(x.n.pow(Math.abs(e)), x.d.pow(Math.abs(e)));
      return e < 0 ? new Q(p.d, p.n) : p;
    }
    return finite(Math.pow(dbl(a), dbl(b)));
  }

  private static Object function(String name, Double x, Settings s) {
    if (x == null || name == null) return null;
    double r = s == null || s.angleUnitDeg ? Math.toRadians(x) : x;
    switch (name) {
      case "sin":
        return finite(Math.sin(r));
      case "cos":
        return finite(Math.cos(r));
      case "tan":
        boolean pole = s == null || s.angleUnitDeg ? Math.abs(Math.abs(x % 180) - 90) < 1e-9 : Math.cos(r) == 0;
        return pole ? null : finite(Math.tan(r));
      case "ln":
        return x > 0 ? finite(Math.log(x)) : null;
      case "log":
        return x > 0 ? finite(Math.log10(x)) : null;
      default:
        return null;
    }
  }

  /** Q for exact values, Double for approximate ones, null when it cannot be computed. */
  private static Object eval(StubMathNode n, Settings s) {
    List<StubMathNode> o = n.operands;
    switch (n.type) {
      case "number":
        Q exact = n.exactValue != null ? Q.parse(n.exactValue) : n.generated || n.label == null ? null : Q.parse(n.label);
        return exact != null ? exact : n.value;
      case "group":
      case "=":
        return o.isEmpty() ? null : eval(o.get(0), s);
      case "+":
      case "-":
      case "×":
      case "/":
      case "fraction":
        if (o.isEmpty()) return null;
        char op = "fraction".equals(n.type) ? '/' : n.type.charAt(0);
        Object v = eval(o.get(0), s);
        if (o.size() == 1) return op == '-' ? arith('-', Q.ZERO, v) : op == '+' ? v : null;
        for (int i = 1; i < o.size(); i++) {
          v = arith(op, v, eval(o.get(i), s));
        }
        return v;
      case "^":
        if (o.isEmpty()) return null;
        Object p = eval(o.get(o.size() - 1), s);
        for (int i = o.size() - 2; i >= 0; i--) {
          p = pow(eval(o.get(i), s), p);
        }
        return p;
      case "mixed":
        if (o.size() != 2) return null;
        Object whole = eval(o.get(0), s);
        boolean negative = whole instanceof Q ? ((Q) whole).n.signum() < 0 : whole != null && (Double) whole < 0;
        return arith(negative ? '-' : '+', whole, eval(o.get(1), s));
      case "√":
        Double r = o.size() == 1 ? dbl(eval(o.get(0), s)) : null;
        return r == null || r < 0 ? null : finite(Math.sqrt(r));
      case "function":
        return o.size() == 1 ? function(n.label, dbl(eval(o.get(0), s)), s) : null;
      default:
        return null;
    }
  }

  // endregion

  // region TEXT, LATEX, MATHML

  private static final int TEXT = 0, LATEX = 1, MATHML = 2;

  static String toText(List<StubMathNode> nodes, boolean middleDot) {
    return write(nodes, TEXT, middleDot, "\n");
  }

  static String toLatex(List<StubMathNode> nodes, boolean middleDot) {
    return write(nodes, LATEX, middleDot, "\\\\\n");
  }

  static String toMathML(List<StubMathNode> nodes, boolean middleDot) {
    return write(nodes, MATHML, middleDot, "\n");
  }

  private static String write(List<StubMathNode> nodes, int mode, boolean dot, String separator) {
    StringBuilder b = new StringBuilder();
    for (StubMathNode n : nodes) {
      if (b.length() > 0) b.append(separator);
      if (mode == MATHML) b.append("<math xmlns=\"http://www.w3.org/1998/Math/MathML\"><mrow>");
      write(b, n, mode, dot);
      if (mode == MATHML) b.append("</mrow></math>");
    }
    return b.toString();
  }

  private static int prec(StubMathNode n, int mode) {
    int size = n.operands.size();
    switch (n.type) {
      case "=":
        return 0;
      case "+":
      case "-":
        return size == 1 ? 3 : 1;
      case "mixed":
        return mode == TEXT ? 1 : 9;
      case "fraction":
        return mode == TEXT ? 2 : 9;
      case "×":
      case "/":
        return 2;
      case "^":
        return 4;
      default:
        return 9;
    }
  }

  private static void symbol(StringBuilder b, String s, int mode) {
    b.append(mode == MATHML ? "<mo>" + s + "</mo>" : s);
  }

  private static void operand(StringBuilder b, StubMathNode n, int minPrec, int mode, boolean dot) {
    boolean wrap = prec(n, mode) < minPrec;
    if (wrap) symbol(b, mode == LATEX ? "\\left(" : "(", mode);
    write(b, n, mode, dot);
    if (wrap) symbol(b, mode == LATEX ? "\\right)" : ")", mode);
  }

  private static void row(StringBuilder b, StubMathNode n, int mode, boolean dot) {
    b.append(mode == MATHML ? "<mrow>" : mode == LATEX ? "{" : "");
    write(b, n, mode, dot);
    b.append(mode == MATHML ? "</mrow>" : mode == LATEX ? "}" : "");
  }

  private static void write(StringBuilder b, StubMathNode n, int mode, boolean dot) {
    List<StubMathNode> o = n.operands;
    String label = n.label == null ? "" : n.label;
    switch (n.type) {
      case "number":
        b.append(mode == MATHML ? "<mn>" + label + "</mn>" : label);
        return;
      case "symbol":
        b.append(mode == MATHML ? "<mi>" + label + "</mi>" : label);
        return;
      case "group":
        symbol(b, mode == LATEX ? "\\left(" : "(", mode);
        for (StubMathNode c : o) write(b, c, mode, dot);
        symbol(b, mode == LATEX ? "\\right)" : ")", mode);
        return;
      case "function":
        b.append(mode == MATHML ? "<mi>" + label + "</mi>" : mode == LATEX ? "\\" + label : label);
        if (o.size() == 1 && "group".equals(o.get(0).type)) {
          write(b, o.get(0), mode, dot);
        } else {
          operand(b, o.isEmpty() ? new StubMathNode("symbol", "") : o.get(0), 10, mode, dot);
        }
        return;
      case "√":
        if (o.size() != 1) break;
        if (mode == TEXT) {
          b.append("√");
          operand(b, o.get(0), 9, mode, dot);
        } else {
          b.append(mode == LATEX ? "\\sqrt" : "<msqrt>");
          row(b, o.get(0), mode, dot);
          b.append(mode == LATEX ? "" : "</msqrt>");
        }
        return;
      case "fraction":
        if (o.size() != 2) break;
        if (mode == TEXT) {
          operand(b, o.get(0), 2, mode, dot);
          b.append("/");
          operand(b, o.get(1), 3, mode, dot);
        } else {
          b.append(mode == LATEX ? "\\frac" : "<mfrac>");
          row(b, o.get(0), mode, dot);
          row(b, o.get(1), mode, dot);
          b.append(mode == LATEX ? "" : "</mfrac>");
        }
        return;
      case "^":
        if (o.size() != 2) break;
        if (mode == MATHML) b.append("<msup><mrow>");
        operand(b, o.get(0), 5, mode, dot);
        if (mode == MATHML) {
          b.append("</mrow>");
          row(b, o.get(1), mode, dot);
          b.append("</msup>");
        } else if (mode == LATEX) {
          b.append("^");
          row(b, o.get(1), mode, dot);
        } else {
          b.append("^");
          operand(b, o.get(1), 4, mode, dot);
        }
        return;
      case "mixed":
        for (int i = 0; i < o.size(); i++) {
          if (i > 0 && mode == TEXT) b.append(" ");
          write(b, o.get(i), mode, dot);
        }
        return;
      default:
        break;
    }
    String sign = "×".equals(n.type) ? (mode == LATEX ? (dot ? "\\cdot" : "\\times") : dot ? "·" : "×")
        : "/".equals(n.type) ? (mode == LATEX ? "\\div" : "÷") : n.type;
    int p = prec(n, mode);
    if (o.size() == 1 && !"=".equals(n.type)) {
      symbol(b, sign, mode);
      operand(b, o.get(0), 3, mode, dot);
      return;
    }
    for (int i = 0; i < o.size(); i++) {
      if (i > 0) symbol(b, sign, mode);
      operand(b, o.get(i), i > 0 && ("-".equals(n.type) || "/".equals(n.type)) ? p + 1 : p, mode, dot);
    }
    if (o.size() == 1) symbol(b, sign, mode);
  }

  // endregion
}
