package com.evtatec.iink.uireferenceimplementation;

import android.content.Context;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.evtatec.iink.Editor;
import com.evtatec.iink.PointerType;
import com.evtatec.iink.Renderer;
import com.evtatec.iink.graphics.Point;

/**
 * Turns the touches of an EditorView into the pointer events of its editor, and reports taps and
 * long presses to the listener.
 */
public class InputController
{
  /**
   * Only a stylus writes, finger taps and long presses are gestures. In any other mode every
   * pointer writes, and its taps and long presses are offered to the listener first.
   */
  private static final int INPUT_MODE_PEN_ONLY = 2;

  private final EditorView mEditorView;
  private final GestureDetector mGestureDetector;
  @Nullable
  private Editor mEditor;
  @Nullable
  private IInputControllerListener mListener;
  @Nullable
  private View.OnTouchListener mHandleMotionEventListener;
  private int mInputMode;
  private boolean mScrollEnabled = true;
  private boolean mPalmRejection;
  private boolean mLeftHanded;
  /**
   * The pointers being written to the editor, by pointer id.
   */
  private final SparseArray<PointerType> mWriting = new SparseArray<>();
  /**
   * Whether the first pointer of the current touch sequence may make a gesture.
   */
  private boolean mDetectGestures;
  private boolean mTapConsumed;
  /**
   * x of the pen touching or hovering the view, NaN when there is none.
   */
  private float mPenX = Float.NaN;

  public InputController(Context context, EditorView editorView)
  {
    mEditorView = editorView;
    mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
    {
      @Override
      public boolean onSingleTapUp(MotionEvent e)
      {
        mTapConsumed = (mListener != null) && mListener.onSingleTap(e.getX(), e.getY());
        return mTapConsumed;
      }

      @Override
      public void onLongPress(MotionEvent e)
      {
        if (mListener != null && mListener.onLongPress(e.getX(), e.getY())) {
          cancelPointers();
        }
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
      {
        // Only pointers that do not write scroll.
        if (!mScrollEnabled || mWriting.size() != 0 || mEditor == null || !mEditor.isScrollAllowed()) {
          return false;
        }
        Renderer renderer = mEditor.getRenderer();
        Point offset = renderer.getViewOffset();
        offset.x += distanceX;
        offset.y += distanceY;
        mEditor.clampViewOffset(offset);
        renderer.setViewOffset(offset.x, offset.y);
        mEditorView.invalidate();
        return true;
      }
    });
  }

  public void setEditor(@Nullable Editor editor)
  {
    mEditor = editor;
    mWriting.clear();
  }

  public void setListener(@Nullable IInputControllerListener listener)
  {
    mListener = listener;
  }

  /**
   * Sees every touch first; when it returns true the controller leaves the touch alone.
   */
  public void setHandleMotionEventListener(@Nullable View.OnTouchListener listener)
  {
    mHandleMotionEventListener = listener;
  }

  /**
   * 2: only a stylus writes (the "use pen" setting); 0: every pointer writes.
   */
  public void setInputMode(int inputMode)
  {
    mInputMode = inputMode;
  }

  public void setScrollEnabled(boolean scrollEnabled)
  {
    mScrollEnabled = scrollEnabled;
  }

  /**
   * While enabled, a finger that comes down right of an active pen (left of it when left-handed)
   * is ignored.
   */
  public void setPalmRejection(boolean enabled, boolean leftHanded)
  {
    mPalmRejection = enabled;
    mLeftHanded = leftHanded;
  }

  boolean onTouchEvent(MotionEvent event)
  {
    if (mHandleMotionEventListener != null && mHandleMotionEventListener.onTouch(mEditorView, event)) {
      return true;
    }
    trackPen(event);
    int action = event.getActionMasked();
    int index = event.getActionIndex();
    if (action == MotionEvent.ACTION_DOWN) {
      mDetectGestures = isAccepted(event, 0) && (mInputMode != INPUT_MODE_PEN_ONLY || !isPen(event, 0));
    }
    // The detector goes first, so that a consumed tap cancels its stroke instead of ending it.
    mTapConsumed = false;
    if (mDetectGestures) {
      mGestureDetector.onTouchEvent(event);
    }

    switch (action) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        if (mEditor != null && isAccepted(event, index) && (mInputMode != INPUT_MODE_PEN_ONLY || isPen(event, index))) {
          int id = event.getPointerId(index);
          PointerType type = isPen(event, index) ? PointerType.PEN : PointerType.TOUCH;
          mWriting.put(id, type);
          mEditor.pointerDown(event.getX(index), event.getY(index), toTimestamp(event.getEventTime()), event.getPressure(index), type, id);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        for (int i = 0; i < event.getPointerCount(); i++) {
          int id = event.getPointerId(i);
          PointerType type = mWriting.get(id);
          if (type == null) {
            continue;
          }
          for (int h = 0; h < event.getHistorySize(); h++) {
            mEditor.pointerMove(event.getHistoricalX(i, h), event.getHistoricalY(i, h),
                toTimestamp(event.getHistoricalEventTime(h)), event.getHistoricalPressure(i, h), type, id);
          }
          mEditor.pointerMove(event.getX(i), event.getY(i), toTimestamp(event.getEventTime()), event.getPressure(i), type, id);
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP: {
        int id = event.getPointerId(index);
        PointerType type = mWriting.get(id);
        if (type != null) {
          mWriting.remove(id);
          if (mTapConsumed) {
            mEditor.pointerCancel(id);
          } else {
            mEditor.pointerUp(event.getX(index), event.getY(index), toTimestamp(event.getEventTime()), event.getPressure(index), type, id);
          }
        }
        break;
      }
      case MotionEvent.ACTION_CANCEL:
        cancelPointers();
        break;
    }
    return true;
  }

  /**
   * Follows the pen for palm rejection, from touch and hover events.
   */
  void trackPen(MotionEvent event)
  {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_CANCEL
        || ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_HOVER_EXIT)
            && isPen(event, event.getActionIndex()))) {
      mPenX = Float.NaN;
      return;
    }
    for (int i = 0; i < event.getPointerCount(); i++) {
      if (isPen(event, i)) {
        mPenX = event.getX(i);
      }
    }
  }

  void cancelPointers()
  {
    if (mEditor != null) {
      for (int i = 0; i < mWriting.size(); i++) {
        mEditor.pointerCancel(mWriting.keyAt(i));
      }
    }
    mWriting.clear();
  }

  private boolean isAccepted(MotionEvent event, int index)
  {
    if (event.getY(index) < mEditorView.mTopLimit) {
      return false;
    }
    boolean palm = mPalmRejection && !isPen(event, index) && !Float.isNaN(mPenX)
        && (mLeftHanded ? event.getX(index) < mPenX : event.getX(index) > mPenX);
    return !palm;
  }

  private static boolean isPen(MotionEvent event, int index)
  {
    return event.getToolType(index) == MotionEvent.TOOL_TYPE_STYLUS;
  }

  // Event times count from boot; the editor gets wall-clock milliseconds.
  private static long toTimestamp(long eventTime)
  {
    return System.currentTimeMillis() - SystemClock.uptimeMillis() + eventTime;
  }
}
