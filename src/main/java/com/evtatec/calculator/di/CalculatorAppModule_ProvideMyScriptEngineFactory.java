/*
 * Adapts CalculatorAppModule.provideMyScriptEngine to Dagger's Factory interface so the component
 * can request the engine through a Provider. Each get calls the module method again, so any
 * caching must come from a wrapper the component adds.
 */
package com.evtatec.calculator.di;

import com.evtatec.iink.Engine;
import com.evtatec.util.Optional2;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CalculatorAppModule_ProvideMyScriptEngineFactory
    implements Factory<Optional2<Engine>> {
  private final CalculatorAppModule module;

  public CalculatorAppModule_ProvideMyScriptEngineFactory(CalculatorAppModule module) {
    this.module = module;
  }

  @Override
  public Optional2<Engine> get() {
    // A null result fails with NullPointerException; a failed engine arrives here as an empty
    // optional, not as null.
    return Preconditions.checkNotNull(
        module.provideMyScriptEngine(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Optional2<Engine>> create(CalculatorAppModule module) {
    return new CalculatorAppModule_ProvideMyScriptEngineFactory(module);
  }

  /** Proxies {@link CalculatorAppModule#provideMyScriptEngine()}. */
  public static Optional2<Engine> proxyProvideMyScriptEngine(CalculatorAppModule instance) {
    return instance.provideMyScriptEngine();
  }
}
