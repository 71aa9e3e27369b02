// Stand-in for the maker's Fabric SDK, whose services need project credentials and a backend not
// reachable here. It only keeps the kits it was last set up with.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
  private static volatile Fabric singleton;

  private final Object[] kits;

  private Fabric(Object[] kits) {
    this.kits = kits;
  }

  public static Fabric with(Context context, Object... kits) {
    singleton = new Fabric(kits.clone());
    return singleton;
  }

  /** The kit of this class given to the last {@link #with} call, or null. */
  public static <T> T getKit(Class<T> kitClass) {
    Fabric fabric = singleton;
    if (fabric != null) {
      for (Object kit : fabric.kits) {
        if (kitClass.isInstance(kit)) return kitClass.cast(kit);
      }
    }
    return null;
  }
}
