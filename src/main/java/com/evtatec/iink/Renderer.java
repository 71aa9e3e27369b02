package com.evtatec.iink;

import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.IStrokerFactory;
import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Transform;
import com.evtatec.util.IAutoCloseable;

/**
 * Draws content in a canvas using a render target.
 */
public class Renderer implements IAutoCloseable
{
  /**
   * Zero marks the renderer as closed; every checked method throws IllegalStateException after
   * close().
   */
  long nativeRef;
  private IRenderTarget renderTarget;
  
  private ListenerList<IRendererListener> listeners;

  /**
   * The native renderer gets this instance as well as the render target.
   */
  Renderer(Engine engine, float dpiX, float dpiY, IRenderTarget renderTarget)
  {
    nativeRef = NativeFunctions.createRenderer(engine.nativeRef, dpiX, dpiY, renderTarget, this);
    this.renderTarget = renderTarget;

    listeners = new ListenerList<>();
  }
  
  /**
   * Wraps an existing native reference; passing 0 yields an already-closed renderer.
   */
  Renderer(long nativeRef, IRenderTarget renderTarget)
  {
    this.nativeRef = nativeRef;
    this.renderTarget = renderTarget;
    
    listeners = new ListenerList<>();
  }
  
  @Override
  public final void close()
  {
    // Zeroing after destroy makes repeated close() calls no-ops.
    if (nativeRef != 0)
    {
      NativeFunctions.destroyRenderer(nativeRef);
      nativeRef = 0;
    }
  }
  
  /**
   * Checking if a renderer has been closed.
   * <p>
   * After {@link #close()} has been called, the checked methods throw an {@link IllegalStateException}. This
   * method allows to check if a renderer is closed first.
   */
  public final boolean isClosed()
  {
    return nativeRef == 0;
  }
  
  private final void checkNotClosed()
  {
    if (nativeRef == 0)
      throw new IllegalStateException(getClass().getName() + " closed");
  }
  
  /**
   * Add a renderer listener.
   * <p>
   * Registers for renderer events such as view transform changes.
   */
  public final void addListener(IRendererListener listener)
  {
    // Listeners can be added or removed only while open; both throw IllegalStateException after
    // close().
    checkNotClosed();
    listeners.add(listener);
  }

  /**
   * Remove a renderer listener.
   * <p>
   * Unregisters from renderer events notifications.
   */
  public final void removeListener(IRendererListener listener)
  {
    checkNotClosed();
    listeners.remove(listener);
  }

  /**
   * Get the horizontal dpi of the renderer.
   */
  public float getDpiX()
  {
    checkNotClosed();
    return NativeFunctions.getDpiX(nativeRef);
  }

  /**
   * Get the vertical dpi of the renderer.
   */
  public float getDpiY()
  {
    checkNotClosed();
    return NativeFunctions.getDpiY(nativeRef);
  }

  /**
   * Size of a physical pixel in render coordinates.
   */
  public float getPixelSize()
  {
    checkNotClosed();
    return NativeFunctions.getPixelSize(nativeRef);
  }

  /**
   * Get current view scale
   */
  public final float getViewScale()
  {
    checkNotClosed();
    return NativeFunctions.getViewScale(nativeRef);
  }

  /**
   * Set current view scale
   * 
   * @param value the new scale factor
   * @throws IllegalArgumentException if the value is invalid
   */
  public final void setViewScale(float value) throws IllegalArgumentException
  {
    checkNotClosed();
    NativeFunctions.setViewScale(nativeRef, value);
  }

  /**
   * Set the zoom level
   * 
   * @param value the zoom factor
   * @throws IllegalArgumentException if the value is invalid
   */
  public final void zoom(float value) throws IllegalArgumentException
  {
    checkNotClosed();
    NativeFunctions.zoom(nativeRef, value);
  }

  /**
   * Set the zoom level at point
   * 
   * @param location zoom point, must not be {@code null}
   * @param value the zoom factor
   * @throws IllegalArgumentException if the value is invalid
   */
  public final void zoomAt(Point location, float value) throws IllegalArgumentException
  {
    checkNotClosed();
    // location is dereferenced here, so null throws NullPointerException before any native call.
    NativeFunctions.zoomAt(nativeRef, location.x, location.y, value);
  }

  /**
   * Get current view offset
   */
  public final Point getViewOffset()
  {
    checkNotClosed();
    return NativeFunctions.getViewOffset(nativeRef);
  }
  
  /**
   * Change the current view offset.
   * 
   * @param x x component of the new view offset
   * @param y y component of the new view offset
   */
  public final void setViewOffset(float x, float y)
  {
    checkNotClosed();
    NativeFunctions.setViewOffset(nativeRef, x, y);
  }

  public Transform getViewTransform()
  {
    checkNotClosed();
    return NativeFunctions.getViewTransform(nativeRef);
  }
  
  /**
   * Get the render target currently in use.
   */
  public IRenderTarget getRenderTarget()
  {
    // Not checked, so it still returns the target after close().
    return renderTarget;
  }
  
  public final void registerStroker(String type, IStrokerFactory factory)
  {
    checkNotClosed();
    NativeFunctions.registerStroker(nativeRef, type, factory);
  }

  public final void unregisterStroker(String type)
  {
    checkNotClosed();
    NativeFunctions.unregisterStroker(nativeRef, type);
  }
  
  /**
   * Draw the model in a canvas asynchronously.
   * 
   * @param x rendering x position
   * @param y rendering y position
   * @param width rendering width
   * @param height rendering height
   * @param canvas where to draw
   * @return a task identifier
   */
  public final long drawModelAsync(int x, int y, int width, int height, ICanvas canvas)
  {
    checkNotClosed();
    // The returned identifier is the one commitModelDraw expects for this draw.
    return NativeFunctions.drawModelAsync(nativeRef, x, y, width, height, canvas);
  }

  /**
   * Commit the draw of the model.
   */
  public final void commitModelDraw(long taskIdentifier)
  {
    checkNotClosed();
    NativeFunctions.commitModelDraw(nativeRef, taskIdentifier);
  }
  
  /**
   * Draw background in a canvas.
   * 
   * @param x rendering x position
   * @param y rendering y position
   * @param width rendering width
   * @param height rendering height
   * @param canvas where to draw
   */
  public final void drawBackground(int x, int y, int width, int height, ICanvas canvas)
  {
    checkNotClosed();
    NativeFunctions.drawBackground(nativeRef, x, y, width, height, canvas);
  }
  
  /**
   * Draw the model in a canvas synchronously.
   * 
   * @param x rendering x position
   * @param y rendering y position
   * @param width rendering width
   * @param height rendering height
   * @param canvas where to draw
   */
  public final void drawModel(int x, int y, int width, int height, ICanvas canvas)
  {
    // Both calls check for closure, so this throws IllegalStateException after close() like the
    // other draw methods.
    commitModelDraw(drawModelAsync(x, y, width, height, canvas));
  }
  
  /**
   * Draw temporary items in a canvas.
   * 
   * @param x rendering x position
   * @param y rendering y position
   * @param width rendering width
   * @param height rendering height
   * @param canvas where to draw
   */
  public final void drawTemporaryItems(int x, int y, int width, int height, ICanvas canvas)
  {
    checkNotClosed();
    NativeFunctions.drawTemporaryItems(nativeRef, x, y, width, height, canvas);
  }
  
  /**
   * Draw captured strokes in a canvas.
   * 
   * @param x rendering x position
   * @param y rendering y position
   * @param width rendering width
   * @param height rendering height
   * @param canvas where to draw
   */
  public final void drawCaptureStrokes(int x, int y, int width, int height, ICanvas canvas)
  {
    checkNotClosed();
    NativeFunctions.drawCaptureStrokes(nativeRef, x, y, width, height, canvas);
  }

  /**
   * Notifies the listeners that the view transform changed.
   */
  final void viewTransformChanged()
  {
    listeners.forEach(new ListenerList.Consumer<IRendererListener>() {
      
      @Override
      public void accept(IRendererListener listener)
      {
        // Listeners receive this renderer as the event source.
        listener.viewTransformChanged(Renderer.this);
      }
    });
  }
}
