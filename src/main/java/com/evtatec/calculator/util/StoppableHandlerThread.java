package com.evtatec.calculator.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * {@link HandlerThread} that can be "stopped".
 */
public class StoppableHandlerThread extends HandlerThread
{
  protected Handler mHandler;

  /**
   * Creates a new handler thread.
   *
   * @param name The name of the thread.
   */
  public StoppableHandlerThread(String name)
  {
    super(name);
  }

  /**
   * Tell if it is ok to post messages to the handler.
   *
   * @return True if it ok to post messages. False otherwise.
   */
  public synchronized boolean isReady()
  {
    // All three checks are needed: the handler is null before start() and after quit, and the
    // thread may have died.
    return mHandler != null && isAlive() && getLooper() != null;
  }

  @Override
  public synchronized boolean quitSafely()
  {
    // The handler is cleared first, under the same lock as isReady(), so no new message is posted
    // once quitting begins.
    mHandler = null;
    return super.quitSafely();
  }

  @Override
  public synchronized boolean quit()
  {
    mHandler = null;
    return super.quit();
  }
}
