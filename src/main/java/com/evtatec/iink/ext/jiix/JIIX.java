package com.evtatec.iink.ext.jiix;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.evtatec.iink.graphics.Point;

import java.util.Collection;

public class JIIX {

  private static final String NUMBER = "number";
  public String type;
  public String id;
  public String label;
  public boolean generated;
  public Float scale;
  public Collection<JIIX> expressions;
  public Collection<JIIX> operands;
  public Collection<Object> strokes;
  public Collection<Glyph> glyphs;
  @SerializedName("is-formatted-number-part")
  public Boolean isFormattedNumber;
  @SerializedName("available-notations")
  public Collection<String> availableNotations;
  @SerializedName("bounding-box")
  public BoundingBox boundingBox;
  public Double value;
  @SerializedName("exact-value")
  public String exactValue;

  /**
   * A component is considered as converted if it and its subexpressions have no strokes anymore.
   */
  public boolean isConverted() {
    // A null strokes collection counts as converted. Only the expressions are checked below.
    if (strokes != null) {
      // some strokes remain so not completely converted
      return false;
    }

    if (expressions != null) {
      for (JIIX expression : expressions) {
        if (!expression.isConverted()) {
          // one expression is not converted so not completely converted
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Check if the expression or any of its subexpressions or operands is generated
   */
  public boolean hasGenerated() {
    // Returns at the first generated node found, checking this node, then its expressions, then
    // its operands.
    boolean hasGenerated = generated;
    if (hasGenerated) {
      return true;
    }

    if (expressions != null) {
      for (JIIX expression : expressions) {
        hasGenerated = expression.hasGenerated();
        if (hasGenerated) {
          return true;
        }
      }
    }

    if (operands != null) {
      for (JIIX operand : operands) {
        hasGenerated = operand.hasGenerated();
        if (hasGenerated) {
          return true;
        }
      }
    }

    return false;
  }

  public boolean hasNumber() {
    // True if this node or any node under its expressions or operands has type "number".
    if (NUMBER.equals(type)) {
      return true;
    }

    if (expressions != null) {
      for (JIIX expression : expressions) {
        if (expression.hasNumber()) {
          return true;
        }
      }
    }

    if (operands != null) {
      for (JIIX operand : operands) {
        if (operand.hasNumber()) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Move this JIIX to a point
   * @param offsetPoint the point from where to translate
   * @param point the new location of this JIIX's center
   */
  public void translate(Point offsetPoint, Point point) {
    // Needs a non-null boundingBox on this node and on every glyph below it, or
    // NullPointerException.
    Point translation = computeDistance(offsetPoint, boundingBox, point);
    translate(this, translation);
  }

  /**
   * For each glyph translate x and y field.
   */
  private void translate(JIIX jiix, Point translation) {
    // Only glyph boxes move; the boxes of this node and its subexpressions stay as they are.
    if (jiix.glyphs != null) {
      for (Glyph glyph : jiix.glyphs) {
        glyph.boundingBox.x += translation.x;
        glyph.boundingBox.y += translation.y;
      }
    }

    if (jiix.expressions != null) {
      for (JIIX expression : jiix.expressions) {
        translate(expression, translation);
      }
    }

    if (jiix.operands != null) {
      for (JIIX operand : jiix.operands) {
        translate(operand, translation);
      }
    }
  }

  /**
   * Compute the distance from an offset point and move it to a point.
   *
   * @param offsetPoint the point from where you want to translate.
   * @param boundingBox the bounding box used to compute the bounding box's center.
   * @param point the localised point of the new location of this JIIX
   * @return the translation vector
   */
  private Point computeDistance(Point offsetPoint, BoundingBox boundingBox, Point point) {
    // The vector moves the box centre, shifted by offsetPoint, onto point. Offset (10,0), box
    // x=20,y=30,w=40,h=20 gives centre (50,40); point (100,100) gives vector (50,60).
    float originX = offsetPoint.x + boundingBox.x + (boundingBox.width / 2);
    float originY = offsetPoint.y + boundingBox.y + (boundingBox.height / 2);
    float offsetX = point.x - originX;
    float offsetY = point.y - originY;
    return new Point(offsetX, offsetY);
  }

  public void resize(float scale) {
    // Scales about the origin, so position changes too: scale 2 turns (5,5,10,10) into
    // (10,10,20,20). This box is scaled once; subexpression boxes are not scaled.
    resizeBoundingBox(boundingBox, scale);
    resize(this, scale);
  }

  private void resize(JIIX jiix, float scale) {

    if (jiix.glyphs != null) {
      for (Glyph glyph : jiix.glyphs) {
        resizeBoundingBox(glyph.boundingBox, scale);
      }
    }

    if (jiix.expressions != null) {
      for (JIIX expression : jiix.expressions) {
        resize(expression, scale);
      }
    }

    if (jiix.operands != null) {
      for (JIIX operand : jiix.operands) {
        resize(operand, scale);
      }
    }
  }

  private void resizeBoundingBox(BoundingBox boundingBox, float scale) {
    if (boundingBox != null) {
      boundingBox.x *= scale;
      boundingBox.y *= scale;
      boundingBox.width *= scale;
      boundingBox.height *= scale;
    }
  }

  public static JIIX fromString(String s) {
    // Null or empty input returns null rather than throwing.
    if (TextUtils.isEmpty(s)) {
      return null;
    }

    Gson gson = new GsonBuilder().create();
    return gson.fromJson(s, JIIX.class);
  }

  @Override
  public String toString() {
    Gson gson = new GsonBuilder().create();
    return gson.toJson(this);
  }
}
