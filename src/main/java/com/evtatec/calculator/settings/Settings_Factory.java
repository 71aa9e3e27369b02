/*
 * Builds a Settings on demand: each get() call pulls the current Context and optional Engine from
 * the two providers it holds, and create() only wraps those providers in a new factory.
 */
package com.evtatec.calculator.settings;

import android.content.Context;

import com.evtatec.iink.Engine;
import com.evtatec.util.Optional2;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Settings_Factory implements Factory<Settings> {
  private final Provider<Context> contextProvider;

  private final Provider<Optional2<Engine>> engineProvider;

  public Settings_Factory(Provider<Context> contextProvider,
      Provider<Optional2<Engine>> engineProvider) {
    this.contextProvider = contextProvider;
    this.engineProvider = engineProvider;
  }

  @Override
  public Settings get() {
    // Nothing is cached here, so every call yields a separate Settings instance.
    return new Settings(contextProvider.get(), engineProvider.get());
  }

  public static Factory<Settings> create(Provider<Context> contextProvider,
      Provider<Optional2<Engine>> engineProvider) {
    return new Settings_Factory(contextProvider, engineProvider);
  }
}
