/*
 * Stand-in for the native handwriting engine's math model: one node of a typed math expression
 * (see StubMath for the node types and the API), with its box and glyphs in millimetres.
 */
package com.evtatec.iink;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

final class StubMathNode {

  static final float DEFAULT_FONT_SIZE = 8f;

  private static final AtomicLong NEXT_ID = new AtomicLong();

  /** One drawn symbol of a node: a character ("—" is the fraction bar) and its box in mm. */
  static final class Glyph {
    final String label;
    final float x, y, width, height;

    Glyph(String label, float x, float y, float width, float height) {
      this.label = label;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }
  }

  final String id;
  final String type;
  String label;
  Double value;
  String exactValue;
  boolean generated;
  JsonArray strokes;
  StubMathNode parent;
  final List<StubMathNode> operands = new ArrayList<>();
  final List<Glyph> glyphs = new ArrayList<>();
  float x, y, width, height, fontSize;
  private float axis;

  StubMathNode(String type, String label, StubMathNode... operands) {
    this("math-" + NEXT_ID.incrementAndGet(), type, label);
    for (StubMathNode operand : operands) {
      add(operand);
    }
  }

  private StubMathNode(String id, String type, String label) {
    this.id = id;
    this.type = type;
    this.label = label;
  }

  StubMathNode add(StubMathNode operand) {
    operand.parent = this;
    operands.add(operand);
    return this;
  }

  StubMathNode copy(boolean freshIds) {
    StubMathNode c = freshIds ? new StubMathNode(type, label) : new StubMathNode(id, type, label);
    c.value = value;
    c.exactValue = exactValue;
    c.generated = generated;
    c.strokes = strokes == null ? null : strokes.deepCopy();
    c.x = x;
    c.y = y;
    c.width = width;
    c.height = height;
    c.fontSize = fontSize;
    c.glyphs.addAll(glyphs);
    for (StubMathNode operand : operands) {
      c.add(operand.copy(freshIds));
    }
    return c;
  }

  StubMathNode findById(String nodeId) {
    if (id.equals(nodeId)) {
      return this;
    }
    for (StubMathNode operand : operands) {
      StubMathNode found = operand.findById(nodeId);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** The innermost node whose box contains the point (mm), or null. */
  StubMathNode findAt(float px, float py) {
    if (px < x || py < y || px > x + width || py > y + height) {
      return null;
    }
    for (StubMathNode operand : operands) {
      StubMathNode found = operand.findAt(px, py);
      if (found != null) {
        return found;
      }
    }
    return this;
  }

  /** Lays the tree out left to right with its top-left corner at (left, top) in mm. */
  void layout(float left, float top, float size, boolean middleDot) {
    measure(size > 0 ? size : DEFAULT_FONT_SIZE, middleDot);
    place(left, top + axis, middleDot);
  }

  private StubMathNode op(int i) {
    return operands.get(i);
  }

  /** Row of a node: Strings are its own symbols, nodes its operands; null for stacked layouts. */
  private List<Object> row(boolean middleDot) {
    List<Object> r = new ArrayList<>();
    int n = operands.size();
    switch (type) {
      case "fraction":
      case "^":
        return n == 2 ? null : r;
      case "number":
      case "symbol":
        r.add(label == null ? "" : label);
        break;
      case "group":
        r.add("(");
        r.addAll(operands);
        r.add(")");
        break;
      case "function":
        r.add(label == null ? "" : label);
        boolean grouped = n == 1 && "group".equals(op(0).type);
        if (!grouped) r.add("(");
        r.addAll(operands);
        if (!grouped) r.add(")");
        break;
      case "√":
        r.add("√");
        r.addAll(operands);
        break;
      case "mixed":
        r.addAll(operands);
        break;
      default:
        String sign = "×".equals(type) ? (middleDot ? "·" : "×") : "/".equals(type) ? "÷" : type;
        if (n == 1 && !"=".equals(type)) r.add(sign);
        for (int i = 0; i < n; i++) {
          if (i > 0) r.add(sign);
          r.add(op(i));
        }
        if (n == 1 && "=".equals(type)) r.add(sign);
    }
    return r;
  }

  private static boolean tall(String symbol) {
    return "(".equals(symbol) || ")".equals(symbol) || "√".equals(symbol);
  }

  private void measure(float f, boolean middleDot) {
    fontSize = f;
    float cw = 0.6f * f, gap = 0.1f * f;
    List<Object> r = row(middleDot);
    if (r == null && "fraction".equals(type)) {
      op(0).measure(f, middleDot);
      op(1).measure(f, middleDot);
      width = Math.max(op(0).width, op(1).width) + 2 * gap;
      axis = op(0).height + gap;
      height = op(0).height + op(1).height + 2 * gap;
      return;
    }
    if (r == null) {
      op(0).measure(f, middleDot);
      op(1).measure(0.7f * f, middleDot);
      width = op(0).width + op(1).width;
      axis = op(0).axis + op(1).axis;
      height = axis + Math.max(op(0).height - op(0).axis, op(1).height - op(1).axis - op(0).axis);
      return;
    }
    float ascent = f / 2, descent = f / 2, w = 0;
    for (Object item : r) {
      if (item instanceof StubMathNode) {
        StubMathNode child = (StubMathNode) item;
        child.measure(f, middleDot);
        ascent = Math.max(ascent, child.axis);
        descent = Math.max(descent, child.height - child.axis);
        w += child.width;
      } else {
        w += ((String) item).length() * cw;
      }
    }
    width = w + gap * Math.max(0, r.size() - 1);
    axis = ascent;
    height = ascent + descent;
  }

  private void place(float left, float axisY, boolean middleDot) {
    x = left;
    y = axisY - axis;
    glyphs.clear();
    float f = fontSize, cw = 0.6f * f, gap = 0.1f * f;
    List<Object> r = row(middleDot);
    if (r == null && "fraction".equals(type)) {
      op(0).place(x + (width - op(0).width) / 2, y + op(0).axis, middleDot);
      op(1).place(x + (width - op(1).width) / 2, y + op(0).height + 2 * gap + op(1).axis, middleDot);
      glyphs.add(new Glyph("—", x, axisY - 0.03f * f, width, 0.06f * f));
      return;
    }
    if (r == null) {
      op(0).place(x, axisY, middleDot);
      op(1).place(x + op(0).width, axisY - op(0).axis, middleDot);
      return;
    }
    float cx = x;
    for (Object item : r) {
      if (item instanceof StubMathNode) {
        StubMathNode child = (StubMathNode) item;
        child.place(cx, axisY, middleDot);
        cx += child.width;
      } else {
        String symbol = (String) item;
        for (int i = 0; i < symbol.length(); i++) {
          String c = symbol.substring(i, i + 1);
          boolean t = tall(symbol);
          glyphs.add(new Glyph(c, cx, t ? y : axisY - f / 2, cw, t ? height : f));
          cx += cw;
        }
      }
      cx += gap;
    }
  }
}
