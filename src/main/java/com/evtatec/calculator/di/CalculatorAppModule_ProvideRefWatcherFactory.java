/*
 * Wraps CalculatorAppModule.provideRefWatcher as a Factory. Every get calls the module again, and
 * so calls LeakCanary.install again, unless the component wraps this factory in a caching
 * provider.
 */
package com.evtatec.calculator.di;

import com.squareup.leakcanary.RefWatcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CalculatorAppModule_ProvideRefWatcherFactory implements Factory<RefWatcher> {
  private final CalculatorAppModule module;

  public CalculatorAppModule_ProvideRefWatcherFactory(CalculatorAppModule module) {
    this.module = module;
  }

  @Override
  public RefWatcher get() {
    // A null watcher fails fast with NullPointerException.
    return Preconditions.checkNotNull(
        module.provideRefWatcher(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RefWatcher> create(CalculatorAppModule module) {
    return new CalculatorAppModule_ProvideRefWatcherFactory(module);
  }

  /** Proxies {@link CalculatorAppModule#provideRefWatcher()}. */
  public static RefWatcher proxyProvideRefWatcher(CalculatorAppModule instance) {
    return instance.provideRefWatcher();
  }
}
