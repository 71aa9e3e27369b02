/*
 * Builds Settings from the module and an engine Provider. The engine is fetched from that provider
 * on each get, so whether one engine is reused depends on the provider passed to create.
 */
package com.evtatec.calculator.di;

import com.evtatec.calculator.settings.Settings;
import com.evtatec.iink.Engine;
import com.evtatec.util.Optional2;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CalculatorAppModule_ProvideSettingsFactory implements Factory<Settings> {
  private final CalculatorAppModule module;

  /**
   * Held as a Provider rather than as a value, so the engine is resolved only when Settings is
   * actually requested.
   */
  private final Provider<Optional2<Engine>> engineProvider;

  public CalculatorAppModule_ProvideSettingsFactory(
      CalculatorAppModule module, Provider<Optional2<Engine>> engineProvider) {
    this.module = module;
    this.engineProvider = engineProvider;
  }

  @Override
  public Settings get() {
    return Preconditions.checkNotNull(
        module.provideSettings(engineProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Settings> create(
      CalculatorAppModule module, Provider<Optional2<Engine>> engineProvider) {
    return new CalculatorAppModule_ProvideSettingsFactory(module, engineProvider);
  }

  /** Proxies {@link CalculatorAppModule#provideSettings(Optional2)}. */
  public static Settings proxyProvideSettings(
      CalculatorAppModule instance, Optional2<Engine> engine) {
    // Bypasses the provider: the caller supplies the engine directly.
    return instance.provideSettings(engine);
  }
}
