/*
 * Renders an image export into an in-memory ARGB bitmap and writes that bitmap to a file. The
 * caller sets the typeface map and background colour first. prepareImage then makes a new bitmap
 * filled with that colour and wraps it in an AndroidCanvas, getCanvas hands out that canvas for
 * drawing, and saveImage compresses the same bitmap. prepareImage must run before getCanvas or
 * saveImage, and the setters only take effect at the next prepareImage.
 */
package com.evtatec.iink.uireferenceimplementation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;

import com.evtatec.iink.IImageDrawer;
import com.evtatec.iink.MimeType;
import com.evtatec.iink.graphics.ICanvas;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Draws exported images in a bitmap on the background colour and writes it as PNG or JPEG.
 */
public class ImageDrawer implements IImageDrawer
{
  private Map<String, Typeface> mTypefaces;
  private int mBackgroundColor = Color.WHITE;
  private Bitmap mBitmap;
  private AndroidCanvas mCanvas;

  public void setTypefaceMap(Map<String, Typeface> typefaces)
  {
    mTypefaces = typefaces;
  }

  public void setBackgroundColor(int color)
  {
    mBackgroundColor = color;
  }

  @Override
  public void prepareImage(int width, int height)
  {
    mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    mBitmap.eraseColor(mBackgroundColor);
    mCanvas = new AndroidCanvas(new Canvas(mBitmap), mTypefaces);
  }

  @Override
  public ICanvas getCanvas()
  {
    return mCanvas;
  }

  @Override
  public void saveImage(String path, MimeType mimeType) throws IOException
  {
    // Any type other than JPEG, PNG included, is written as PNG; the quality of 100 matters only
    // for JPEG, because PNG is lossless.
    Bitmap.CompressFormat format = (mimeType == MimeType.JPEG) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
    try (OutputStream out = new FileOutputStream(path)) {
      if (!mBitmap.compress(format, 100, out)) {
        throw new IOException("Failed to write " + path);
      }
    }
  }
}
