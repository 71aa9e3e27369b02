// Stand-in for the maker's Firebase Analytics SDK, whose services need project credentials and a
// backend not reachable here. Nothing is collected; only the collection switch is kept.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
  private static FirebaseAnalytics instance;

  private boolean collectionEnabled = true;

  private FirebaseAnalytics() {
  }

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) instance = new FirebaseAnalytics();
    return instance;
  }

  public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
    collectionEnabled = enabled;
  }

  /** Not in the maker's SDK: lets tests see the switch. */
  public synchronized boolean isAnalyticsCollectionEnabled() {
    return collectionEnabled;
  }

  /** No data is collected here, so there is nothing to clear. */
  public void resetAnalyticsData() {
  }
}
