/*
 * Joins an Editor to an Android view. The layout size goes to the editor, and the renderer's
 * redraw requests become view invalidations. onDraw asks the renderer for its four layers in
 * order, and touch and hover go to the InputController when one is set. Editor, controller and
 * typefaces may each be replaced or cleared. close clears all three and cancels strokes in
 * progress.
 */
package com.evtatec.iink.uireferenceimplementation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.evtatec.iink.Editor;
import com.evtatec.iink.IRenderTarget;
import com.evtatec.iink.IRenderTarget2;
import com.evtatec.iink.Renderer;

import java.util.EnumSet;
import java.util.Map;

/**
 * Shows an editor: draws the layers of its renderer and hands touches to the input controller.
 */
public class EditorView extends View implements IRenderTarget2
{
  @Nullable
  private Editor mEditor;
  @Nullable
  private InputController mInputController;
  @Nullable
  private Map<String, Typeface> mTypefaces;
  /**
   * In view pixels; no ink is taken above it.
   */
  int mTopLimit;

  public EditorView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void setTypefaces(Map<String, Typeface> typefaces)
  {
    mTypefaces = typefaces;
  }

  public void setEditor(@Nullable Editor editor)
  {
    mEditor = editor;
    // Before layout the size is 0; onSizeChanged sends it once it is known.
    if (editor != null && getWidth() > 0 && getHeight() > 0) {
      editor.setViewSize(getWidth(), getHeight());
    }
    invalidate();
  }

  /**
   * null detaches input; strokes being written are cancelled.
   */
  public void setInputController(@Nullable InputController inputController)
  {
    // Setting the same controller again keeps its strokes going.
    if (mInputController != null && mInputController != inputController) {
      mInputController.cancelPointers();
    }
    mInputController = inputController;
  }

  public void setTopLimit(int topLimit)
  {
    mTopLimit = topLimit;
  }

  public void close()
  {
    setInputController(null);
    mEditor = null;
    mTypefaces = null;
  }

  // The renderer may ask from any thread.
  @Override
  public void invalidate(Renderer renderer, EnumSet<IRenderTarget.LayerType> layers)
  {
    // The layer set is ignored, and every redraw paints all four layers. postInvalidate may be
    // called off the UI thread.
    postInvalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    // A closed editor, or a size of zero, is skipped.
    if (mEditor != null && !mEditor.isClosed() && w > 0 && h > 0) {
      mEditor.setViewSize(w, h);
    }
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    // Nothing is drawn without an open editor and an open renderer.
    Renderer renderer = (mEditor != null && !mEditor.isClosed()) ? mEditor.getRenderer() : null;
    if (renderer == null || renderer.isClosed()) {
      return;
    }
    int width = getWidth();
    int height = getHeight();
    // Each layer starts from a fresh canvas state.
    AndroidCanvas layer = new AndroidCanvas(canvas, mTypefaces);
    // The layers are drawn background, model, temporary items, then capture strokes, each on top
    // of the last.
    renderer.drawBackground(0, 0, width, height, layer);
    layer.restore();
    layer = new AndroidCanvas(canvas, mTypefaces);
    renderer.drawModel(0, 0, width, height, layer);
    layer.restore();
    layer = new AndroidCanvas(canvas, mTypefaces);
    renderer.drawTemporaryItems(0, 0, width, height, layer);
    layer.restore();
    layer = new AndroidCanvas(canvas, mTypefaces);
    renderer.drawCaptureStrokes(0, 0, width, height, layer);
    layer.restore();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // With no controller, View's default touch handling runs.
    return (mInputController != null) ? mInputController.onTouchEvent(event) : super.onTouchEvent(event);
  }

  @Override
  public boolean onHoverEvent(MotionEvent event)
  {
    if (mInputController != null) {
      mInputController.trackPen(event);
    }
    // The controller only watches hover events, and the view still returns View's own result.
    return super.onHoverEvent(event);
  }
}
