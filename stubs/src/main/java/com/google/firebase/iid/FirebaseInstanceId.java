// Stand-in for the maker's Firebase Instance ID SDK, whose services need project credentials and a
// backend not reachable here. The id is a local random UUID.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
  private static FirebaseInstanceId instance;

  private String id = UUID.randomUUID().toString();

  private FirebaseInstanceId() {
  }

  public static synchronized FirebaseInstanceId getInstance() {
    if (instance == null) instance = new FirebaseInstanceId();
    return instance;
  }

  /** Drops the current id; a new random one replaces it. */
  public synchronized void deleteInstanceId() throws IOException {
    id = UUID.randomUUID().toString();
  }
}
