/*
 * Fills six fields of MainActivity from Providers given at construction: the fragment injector,
 * engine wrapper, fonts, settings, rating manager and leak watcher. injectMembers rejects a null
 * instance first, then reads each provider once and assigns the fields directly, so those fields
 * cannot be private in MainActivity. The static inject methods set one field each.
 */
package com.evtatec.calculator;

import android.graphics.Typeface;

import androidx.fragment.app.Fragment;

import com.evtatec.calculator.settings.Settings;
import com.evtatec.iink.Engine;
import com.evtatec.rating.RatingManager;
import com.evtatec.util.Optional2;
import com.squareup.leakcanary.RefWatcher;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import java.util.Map;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * This provider supplies the Fragment injector, unlike the Activity injector that
   * CalculatorApplication receives.
   */
  private final Provider<DispatchingAndroidInjector<Fragment>> mFragmentInjectorProvider;

  /**
   * The field is named for the engine but typed as Optional2<Engine>, so mEngine receives the
   * wrapper, the same type that CalculatorApplication's mOptionalEngine gets.
   */
  private final Provider<Optional2<Engine>> mEngineProvider;

  private final Provider<Map<String, Typeface>> mTypefacesProvider;

  private final Provider<Settings> mSettingsProvider;

  private final Provider<RatingManager> mRatingManagerProvider;

  private final Provider<RefWatcher> mRefWatcherProvider;

  /**
   * The parameter order must match the argument order that create uses.
   */
  public MainActivity_MembersInjector(
      Provider<DispatchingAndroidInjector<Fragment>> mFragmentInjectorProvider,
      Provider<Optional2<Engine>> mEngineProvider,
      Provider<Map<String, Typeface>> mTypefacesProvider,
      Provider<Settings> mSettingsProvider,
      Provider<RatingManager> mRatingManagerProvider,
      Provider<RefWatcher> mRefWatcherProvider) {
    this.mFragmentInjectorProvider = mFragmentInjectorProvider;
    this.mEngineProvider = mEngineProvider;
    this.mTypefacesProvider = mTypefacesProvider;
    this.mSettingsProvider = mSettingsProvider;
    this.mRatingManagerProvider = mRatingManagerProvider;
    this.mRefWatcherProvider = mRefWatcherProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<DispatchingAndroidInjector<Fragment>> mFragmentInjectorProvider,
      Provider<Optional2<Engine>> mEngineProvider,
      Provider<Map<String, Typeface>> mTypefacesProvider,
      Provider<Settings> mSettingsProvider,
      Provider<RatingManager> mRatingManagerProvider,
      Provider<RefWatcher> mRefWatcherProvider) {
    return new MainActivity_MembersInjector(
        mFragmentInjectorProvider, 
        mEngineProvider, 
        mTypefacesProvider, 
        mSettingsProvider, 
        mRatingManagerProvider, 
        mRefWatcherProvider);
  }

  /**
   * Sets the fields in declaration order; whether each get() returns a shared or a new object
   * depends on its provider.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    if (instance == null) {
      // Thrown before any provider is read.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mFragmentInjector = mFragmentInjectorProvider.get();
    instance.mEngine = mEngineProvider.get();
    instance.mTypefaces = mTypefacesProvider.get();
    instance.mSettings = mSettingsProvider.get();
    instance.mRatingManager = mRatingManagerProvider.get();
    instance.mRefWatcher = mRefWatcherProvider.get();
  }

  /**
   * Fills mFragmentInjector alone; the static methods below each set only their own field.
   */
  public static void injectMFragmentInjector(
      MainActivity instance,
      Provider<DispatchingAndroidInjector<Fragment>> mFragmentInjectorProvider) {
    instance.mFragmentInjector = mFragmentInjectorProvider.get();
  }

  public static void injectMEngine(
      MainActivity instance,
      Provider<Optional2<Engine>> mEngineProvider) {
    instance.mEngine = mEngineProvider.get();
  }

  public static void injectMTypefaces(
      MainActivity instance,
      Provider<Map<String, Typeface>> mTypefacesProvider) {
    instance.mTypefaces = mTypefacesProvider.get();
  }

  public static void injectMSettings(
      MainActivity instance,
      Provider<Settings> mSettingsProvider) {
    instance.mSettings = mSettingsProvider.get();
  }

  public static void injectMRatingManager(
      MainActivity instance,
      Provider<RatingManager> mRatingManagerProvider) {
    instance.mRatingManager = mRatingManagerProvider.get();
  }

  public static void injectMRefWatcher(
      MainActivity instance,
      Provider<RefWatcher> mRefWatcherProvider) {
    instance.mRefWatcher = mRefWatcherProvider.get();
  }
}
