package com.evtatec.iink.uireferenceimplementation;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class FontUtils
{
  private static final String TAG = "FontUtils";
  private static final String FONTS_DIR = "fonts";

  private FontUtils()
  {
  }

  /**
   * Each font under assets/fonts/ by family name, its file name without extension.
   */
  public static Map<String, Typeface> loadFontsFromAssets(AssetManager assets)
  {
    Map<String, Typeface> typefaces = new HashMap<>();
    try {
      for (String fileName : assets.list(FONTS_DIR)) {
        int dot = fileName.lastIndexOf('.');
        String family = (dot > 0) ? fileName.substring(0, dot) : fileName;
        typefaces.put(family, Typeface.createFromAsset(assets, FONTS_DIR + "/" + fileName));
      }
    } catch (IOException e) {
      Log.e(TAG, "Failed to list the fonts", e);
    }
    return typefaces;
  }

  /**
   * The typeface of a CSS font: the family from typefaces, else the system one, made italic for
   * an italic or oblique style and bold from weight 700.
   */
  static Typeface getTypeface(Map<String, Typeface> typefaces, String family, String style, int weight)
  {
    Typeface typeface = (typefaces != null) ? typefaces.get(family) : null;
    int typefaceStyle = ((weight >= 700) ? Typeface.BOLD : Typeface.NORMAL)
        | (("italic".equals(style) || "oblique".equals(style)) ? Typeface.ITALIC : Typeface.NORMAL);
    return (typeface != null) ? Typeface.create(typeface, typefaceStyle) : Typeface.create(family, typefaceStyle);
  }
}
