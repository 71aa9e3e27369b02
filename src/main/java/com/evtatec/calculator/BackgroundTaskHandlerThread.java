/*
 * Runs Runnables one after another on its own looper thread, each carried in a Message whose
 * negative what code marks it as a generic or a user task. executeAsync and executeDelayed post
 * tasks through the handler that start() creates, so start() must run first. onMessage then runs
 * each task on that thread, logs any exception and reports it to Crashlytics, and lowers a pending
 * count that executeAsync raised. isIdle reads that count, and close() drops every queued task of
 * both codes and sets the count back to zero.
 */
package com.evtatec.calculator;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.evtatec.calculator.util.StoppableHandlerThread;

public class BackgroundTaskHandlerThread extends StoppableHandlerThread
{

  /**
   * Implemented by CalculatorApplication, which creates the thread on demand;
   * hasBackgroundTaskHandlerThread lets a caller check for a ready thread without creating one.
   */
  public interface Provider
  {

    BackgroundTaskHandlerThread getBackgroundTaskHandlerThread();

    boolean hasBackgroundTaskHandlerThread();

  }

  private static final String TAG = "BackgroundTaskHandlerThread";

  private static final int USER_ASYNC_MSG = -2;
  private static final int GENERIC_ASYNC_MSG = -1;

  /**
   * Counts tasks queued by executeAsync that have not finished yet, and is read and changed under
   * this object's lock; delayed tasks never raise it.
   */
  private int mPendingCount;

  public BackgroundTaskHandlerThread()
  {
    super(TAG);
  }

  @Override
  public synchronized void start()
  {
    super.start();
    mHandler = new Handler(getLooper())
    {
      @Override
      public void handleMessage(Message msg)
      {
        onMessage(msg);
      }
    };
  }

  public synchronized boolean isIdle()
  {
    return !isReady() || mPendingCount == 0;
  }

  private void onMessage(Message msg)
  {
    switch (msg.what)
    {
      case GENERIC_ASYNC_MSG:
      case USER_ASYNC_MSG:
        try
        {
          Runnable runnable = (Runnable) msg.obj;
          runnable.run();
        } catch (Exception e)
        {
          Log.e(TAG, "Unexpected error in background task", e);
          Crashlytics.logException(e);
        } finally
        {
          synchronized (this)
          {
            // The floor at zero is needed because delayed tasks share GENERIC_ASYNC_MSG without
            // raising the count. With count 1, a delayed task that ends leaves 0, and the counted
            // task that ends next gives max(0, -1) = 0.
            mPendingCount = Math.max(0, --mPendingCount);
          }
        }
        break;

      default:
    }
  }

  public void executeAsync(Runnable runnable)
  {
    executeAsync(runnable, false);
  }

  public void executeAsync(Runnable runnable, boolean userMessage)
  {
    if (!isReady())
      return;

    synchronized (this)
    {
      // only one pending user message at a time
      if (userMessage && mHandler.hasMessages(USER_ASYNC_MSG))
        return;

      final int what = userMessage ? USER_ASYNC_MSG : GENERIC_ASYNC_MSG;
      if (mHandler.sendMessage(mHandler.obtainMessage(what, runnable)))
        ++mPendingCount;
    }
  }

  public void executeDelayed(Runnable runnable, int delayMs)
  {
    if (!isReady())
      return;

    mHandler.sendMessageDelayed(mHandler.obtainMessage(GENERIC_ASYNC_MSG, runnable), delayMs);
  }

  public void cancelDelayedRunnable(Runnable runnable)
  {
    if (!isReady())
      return;

    mHandler.removeMessages(GENERIC_ASYNC_MSG, runnable);
  }

  public void close()
  {
    mHandler.removeMessages(GENERIC_ASYNC_MSG);
    mHandler.removeMessages(USER_ASYNC_MSG);
    mPendingCount = 0;
  }

}
