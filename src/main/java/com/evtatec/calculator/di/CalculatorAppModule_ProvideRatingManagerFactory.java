/*
 * Wraps CalculatorAppModule.provideRatingManager as a Factory. Each get builds a new RatingManager
 * through the module, and the static proxy calls the same method without needing a factory
 * instance.
 */
package com.evtatec.calculator.di;

import com.evtatec.rating.RatingManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CalculatorAppModule_ProvideRatingManagerFactory
    implements Factory<RatingManager> {
  private final CalculatorAppModule module;

  public CalculatorAppModule_ProvideRatingManagerFactory(CalculatorAppModule module) {
    this.module = module;
  }

  @Override
  public RatingManager get() {
    // Rejects a null RatingManager with a NullPointerException carrying this message.
    return Preconditions.checkNotNull(
        module.provideRatingManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RatingManager> create(CalculatorAppModule module) {
    return new CalculatorAppModule_ProvideRatingManagerFactory(module);
  }

  /** Proxies {@link CalculatorAppModule#provideRatingManager()}. */
  public static RatingManager proxyProvideRatingManager(CalculatorAppModule instance) {
    return instance.provideRatingManager();
  }
}
