package com.evtatec.iink;

import com.evtatec.util.IAutoCloseable;

import java.io.File;
import java.io.IOException;

/**
 * Wraps a native recognition assets builder; nativeRef 0 means closed, and close() is the only
 * place that sets it.
 */
public class RecognitionAssetsBuilder implements IAutoCloseable
{
  long nativeRef;
  
  RecognitionAssetsBuilder(long nativeRef)
  {
    this.nativeRef = nativeRef;
  }
  
  @Override
  public final void close()
  {
    // Zeroing the reference after destroy makes repeated close() calls no-ops, so the native
    // object is destroyed only once.
    if (nativeRef != 0)
    {
      NativeFunctions.destroyRecognitionAssetsBuilder(nativeRef);
      nativeRef = 0;
    }
  }
  
  /**
   * Checks if this builder has been closed.
   * <p>
   * If this builder has been closed, then {@linkplain #close()} has no effect and
   * {@linkplain #checkNotClosed()} will throw an {@linkplain IllegalStateException}.
   * 
   * @return {@code true} if this builder has been closed
   */
  public final boolean isClosed()
  {
    return nativeRef == 0;
  }
  
  /**
   * Checks if this builder has not been closed.
   * 
   * @throws IllegalStateException if this builder has been closed
   */
  protected final void checkNotClosed()
  {
    if (nativeRef == 0)
      throw new IllegalStateException(getClass().getName() + " closed");
  }

  public final String[] getSupportedRecognitionAssetsTypes()
  {
    checkNotClosed();
    return NativeFunctions.getSupportedRecognitionAssetsTypes(nativeRef);
  }
  
  /**
   * Compiles recognition assets from the given input specification.
   *
   * @param inputs Resource specification
   * @param resource Output resource
   * @throws IllegalStateException if the builder has been {@linkplain #close() closed}
   */
  public void compile(String inputs, String resource) throws IllegalArgumentException, RuntimeException
  {
    checkNotClosed();
    NativeFunctions.compile(nativeRef, inputs, resource);
  }
  
  /**
   * Get compilation errors.
   * 
   * @return compilation errors
   *
   * @throws IllegalStateException if the builder has been {@linkplain #close() closed}
   */
  public final String getCompilationErrors()
  {
    checkNotClosed();
    return NativeFunctions.getCompilationErrors(nativeRef);
  }
  
  /**
   * Store compiled resource.
   * 
   * @param file Output file
   *
   * @throws IllegalStateException if the builder has been {@linkplain #close() closed}
   * @throws IOException if an error occurred during write
   */
  public void store(File file) throws IOException
  {
    checkNotClosed();
    // The native side gets an absolute path, so a relative File resolves against the JVM working
    // directory. A null file throws NullPointerException.
    NativeFunctions.store(nativeRef, file.getAbsolutePath());
  }
}
