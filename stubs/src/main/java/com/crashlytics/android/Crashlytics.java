// Stand-in for the maker's Crashlytics SDK, whose services need project credentials and a backend
// not reachable here. Exceptions are written to the local log instead of being reported.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public class Crashlytics {
  private final CrashlyticsCore core;

  private Crashlytics(CrashlyticsCore core) {
    this.core = core;
  }

  /** The instance registered through Fabric.with, or null before that. */
  public static Crashlytics getInstance() {
    return Fabric.getKit(Crashlytics.class);
  }

  /** Dropped until an instance is registered. */
  public static void logException(Throwable throwable) {
    Crashlytics instance = getInstance();
    if (instance != null) instance.core.logException(throwable);
  }

  public void crash() {
    throw new RuntimeException("Crash requested");
  }

  public static class Builder {
    private CrashlyticsCore core;

    public Builder core(CrashlyticsCore core) {
      this.core = core;
      return this;
    }

    public Crashlytics build() {
      return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
    }
  }
}
