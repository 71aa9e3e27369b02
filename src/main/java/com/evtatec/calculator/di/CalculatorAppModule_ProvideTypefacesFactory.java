/*
 * Exposes CalculatorAppModule.provideTypefaces, the asset font map keyed by string, as a Factory.
 * Each get reloads the fonts through the module, and the static proxy does the same without an
 * instance.
 */
package com.evtatec.calculator.di;

import android.graphics.Typeface;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Map;

public final class CalculatorAppModule_ProvideTypefacesFactory
    implements Factory<Map<String, Typeface>> {
  private final CalculatorAppModule module;

  public CalculatorAppModule_ProvideTypefacesFactory(CalculatorAppModule module) {
    this.module = module;
  }

  @Override
  public Map<String, Typeface> get() {
    // A null map is rejected with NullPointerException; an empty map passes.
    return Preconditions.checkNotNull(
        module.provideTypefaces(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Map<String, Typeface>> create(CalculatorAppModule module) {
    return new CalculatorAppModule_ProvideTypefacesFactory(module);
  }

  /** Proxies {@link CalculatorAppModule#provideTypefaces()}. */
  public static Map<String, Typeface> proxyProvideTypefaces(CalculatorAppModule instance) {
    return instance.provideTypefaces();
  }
}
