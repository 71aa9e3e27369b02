// Stand-in for the maker's Crashlytics core SDK, whose services need project credentials and a
// backend not reachable here. An enabled core writes exceptions to the local log.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
  private static final String TAG = "CrashlyticsCore";

  private final boolean disabled;

  private CrashlyticsCore(boolean disabled) {
    this.disabled = disabled;
  }

  public void logException(Throwable throwable) {
    if (!disabled) Log.e(TAG, "Logged exception", throwable);
  }

  public static class Builder {
    private boolean disabled;

    public Builder disabled(boolean disabled) {
      this.disabled = disabled;
      return this;
    }

    public CrashlyticsCore build() {
      return new CrashlyticsCore(disabled);
    }
  }
}
