/*
 * Fills the six @Inject fields of CalculatorApplication from Providers given at construction.
 * injectMembers reads every provider once per call and assigns the fields directly, so those
 * fields cannot be private. Each static inject method sets one field in the same way. A null
 * instance is rejected with a NullPointerException before any provider is read.
 */
package com.evtatec.calculator;

import android.app.Activity;
import android.graphics.Typeface;

import com.evtatec.calculator.settings.Settings;
import com.evtatec.iink.Engine;
import com.evtatec.rating.RatingManager;
import com.evtatec.util.Optional2;
import com.squareup.leakcanary.RefWatcher;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import java.util.Map;

import javax.inject.Provider;

public final class CalculatorApplication_MembersInjector implements MembersInjector<CalculatorApplication> {
  /**
   * Each provider supplies one field, and get() is called on every injection; whether that returns
   * a shared or a new object depends on the provider.
   */
  private final Provider<DispatchingAndroidInjector<Activity>> mDispatchingActivityInjectorProvider;

  private final Provider<RefWatcher> mRefWatcherProvider;

  private final Provider<Optional2<Engine>> mOptionalEngineProvider;

  private final Provider<Settings> mSettingsProvider;

  private final Provider<RatingManager> mRatingManagerProvider;

  private final Provider<Map<String, Typeface>> mTypefacesProvider;

  /**
   * The parameters follow the field order, and create passes them on in that same order.
   */
  public CalculatorApplication_MembersInjector(
      Provider<DispatchingAndroidInjector<Activity>> mDispatchingActivityInjectorProvider,
      Provider<RefWatcher> mRefWatcherProvider,
      Provider<Optional2<Engine>> mOptionalEngineProvider,
      Provider<Settings> mSettingsProvider,
      Provider<RatingManager> mRatingManagerProvider,
      Provider<Map<String, Typeface>> mTypefacesProvider) {
    this.mDispatchingActivityInjectorProvider = mDispatchingActivityInjectorProvider;
    this.mRefWatcherProvider = mRefWatcherProvider;
    this.mOptionalEngineProvider = mOptionalEngineProvider;
    this.mSettingsProvider = mSettingsProvider;
    this.mRatingManagerProvider = mRatingManagerProvider;
    this.mTypefacesProvider = mTypefacesProvider;
  }

  public static MembersInjector<CalculatorApplication> create(
      Provider<DispatchingAndroidInjector<Activity>> mDispatchingActivityInjectorProvider,
      Provider<RefWatcher> mRefWatcherProvider,
      Provider<Optional2<Engine>> mOptionalEngineProvider,
      Provider<Settings> mSettingsProvider,
      Provider<RatingManager> mRatingManagerProvider,
      Provider<Map<String, Typeface>> mTypefacesProvider) {
    return new CalculatorApplication_MembersInjector(
        mDispatchingActivityInjectorProvider, 
        mRefWatcherProvider, 
        mOptionalEngineProvider, 
        mSettingsProvider, 
        mRatingManagerProvider, 
        mTypefacesProvider);
  }

  /**
   * Assigns the fields in declaration order; if a later get() throws, the fields already set keep
   * their new values.
   */
  @Override
  public void injectMembers(CalculatorApplication instance) {
    if (instance == null) {
      // This check comes first, so no provider is read for a null instance.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mDispatchingActivityInjector = mDispatchingActivityInjectorProvider.get();
    instance.mRefWatcher = mRefWatcherProvider.get();
    instance.mOptionalEngine = mOptionalEngineProvider.get();
    instance.mSettings = mSettingsProvider.get();
    instance.mRatingManager = mRatingManagerProvider.get();
    instance.mTypefaces = mTypefacesProvider.get();
  }

  /**
   * Fills mDispatchingActivityInjector alone; the static methods below do the same for each of the
   * other fields.
   */
  public static void injectMDispatchingActivityInjector(
      CalculatorApplication instance,
      Provider<DispatchingAndroidInjector<Activity>> mDispatchingActivityInjectorProvider) {
    instance.mDispatchingActivityInjector = mDispatchingActivityInjectorProvider.get();
  }

  public static void injectMRefWatcher(
      CalculatorApplication instance,
      Provider<RefWatcher> mRefWatcherProvider) {
    instance.mRefWatcher = mRefWatcherProvider.get();
  }

  /**
   * mOptionalEngine receives the Optional2 wrapper itself, which CalculatorApplication tests with
   * isPresent() in onCreate.
   */
  public static void injectMOptionalEngine(
      CalculatorApplication instance,
      Provider<Optional2<Engine>> mOptionalEngineProvider) {
    instance.mOptionalEngine = mOptionalEngineProvider.get();
  }

  public static void injectMSettings(
      CalculatorApplication instance,
      Provider<Settings> mSettingsProvider) {
    instance.mSettings = mSettingsProvider.get();
  }

  public static void injectMRatingManager(
      CalculatorApplication instance,
      Provider<RatingManager> mRatingManagerProvider) {
    instance.mRatingManager = mRatingManagerProvider.get();
  }

  public static void injectMTypefaces(
      CalculatorApplication instance,
      Provider<Map<String, Typeface>> mTypefacesProvider) {
    instance.mTypefaces = mTypefacesProvider.get();
  }
}
