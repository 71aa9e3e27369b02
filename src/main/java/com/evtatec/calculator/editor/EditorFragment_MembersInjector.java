/*
 * Fills the four injected fields of EditorFragment (RefWatcher, Settings, engine wrapper, typeface
 * map) from providers held since construction. injectMembers sets all four with one get per
 * provider per call, while each static inject method sets one field from a provider passed in.
 */
package com.evtatec.calculator.editor;

import android.graphics.Typeface;

import com.evtatec.calculator.settings.Settings;
import com.evtatec.iink.Engine;
import com.evtatec.util.Optional2;
import com.squareup.leakcanary.RefWatcher;

import dagger.MembersInjector;

import java.util.Map;

import javax.inject.Provider;

public final class EditorFragment_MembersInjector implements MembersInjector<EditorFragment> {
  private final Provider<RefWatcher> mRefWatcherProvider;

  private final Provider<Settings> mSettingsProvider;

  private final Provider<Optional2<Engine>> mEngineProvider;

  private final Provider<Map<String, Typeface>> mTypefacesProvider;

  public EditorFragment_MembersInjector(
      Provider<RefWatcher> mRefWatcherProvider,
      Provider<Settings> mSettingsProvider,
      Provider<Optional2<Engine>> mEngineProvider,
      Provider<Map<String, Typeface>> mTypefacesProvider) {
    this.mRefWatcherProvider = mRefWatcherProvider;
    this.mSettingsProvider = mSettingsProvider;
    this.mEngineProvider = mEngineProvider;
    this.mTypefacesProvider = mTypefacesProvider;
  }

  public static MembersInjector<EditorFragment> create(
      Provider<RefWatcher> mRefWatcherProvider,
      Provider<Settings> mSettingsProvider,
      Provider<Optional2<Engine>> mEngineProvider,
      Provider<Map<String, Typeface>> mTypefacesProvider) {
    return new EditorFragment_MembersInjector(
        mRefWatcherProvider, mSettingsProvider, mEngineProvider, mTypefacesProvider);
  }

  @Override
  public void injectMembers(EditorFragment instance) {
    // Rejects a null target before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each provider's get runs on every injection, so whether two fragments share an object
    // depends on the provider.
    instance.mRefWatcher = mRefWatcherProvider.get();
    instance.mSettings = mSettingsProvider.get();
    instance.mEngine = mEngineProvider.get();
    instance.mTypefaces = mTypefacesProvider.get();
  }

  /**
   * Sets only one field, calling get on the provider it is given rather than on the stored ones.
   */
  public static void injectMRefWatcher(
      EditorFragment instance, Provider<RefWatcher> mRefWatcherProvider) {
    instance.mRefWatcher = mRefWatcherProvider.get();
  }

  public static void injectMSettings(
      EditorFragment instance, Provider<Settings> mSettingsProvider) {
    instance.mSettings = mSettingsProvider.get();
  }

  public static void injectMEngine(
      EditorFragment instance, Provider<Optional2<Engine>> mEngineProvider) {
    instance.mEngine = mEngineProvider.get();
  }

  public static void injectMTypefaces(
      EditorFragment instance, Provider<Map<String, Typeface>> mTypefacesProvider) {
    instance.mTypefaces = mTypefacesProvider.get();
  }
}
