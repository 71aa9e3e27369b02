/*
 * Supplies the application-wide objects: a leak watcher, an optional handwriting engine, settings
 * built on that engine, a rating manager and a font map loaded from assets. Every provider reads
 * the one Application passed to the constructor, and each is marked @Singleton so the component
 * keeps a single instance of it.
 */
package com.evtatec.calculator.di;

import android.app.Application;
import android.graphics.Typeface;

import com.evtatec.calculator.CalculatorApplication;
import com.evtatec.calculator.R;
import com.evtatec.calculator.settings.Settings;
import com.evtatec.certificate.MyCertificate;
import com.evtatec.iink.Engine;
import com.evtatec.iink.uireferenceimplementation.FontUtils;
import com.evtatec.rating.RatingManager;
import com.evtatec.util.Optional2;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import dagger.Provides;

import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

@dagger.Module
@Singleton
public class CalculatorAppModule
{
  /**
   * Shared by every provider. It must be a CalculatorApplication, or the cast in
   * provideRatingManager throws ClassCastException.
   */
  private final Application mApplication;

  public CalculatorAppModule(Application application)
  {
    mApplication = application;
  }

  @Provides
  @Singleton
  RefWatcher provideRefWatcher()
  {
    return LeakCanary.install(mApplication);
  }

  @Provides
  @Singleton
  Optional2<Engine> provideMyScriptEngine()
  {
    try
    {
      final Engine engine = Engine.create(MyCertificate.getBytes());
      return Optional2.of(engine);
    }
    catch (Exception e)
    {
      // Any exception from engine creation yields an empty optional instead of failing startup, so
      // Settings and every other consumer must check for presence before using the engine.
      return Optional2.empty();
    }
  }

  @Provides
  @Singleton
  Settings provideSettings(Optional2<Engine> engine)
  {
    return new Settings(mApplication, engine);
  }

  @Provides
  @Singleton
  RatingManager provideRatingManager()
  {
    boolean enableRating = mApplication.getResources().getBoolean(R.bool.enable_app_rating);
    return new RatingManager(mApplication, mApplication.getString(R.string.app_name), ((CalculatorApplication) mApplication).getClock(), enableRating);
  }

  @Provides
  @Singleton
  @Named("fonts")
  Map<String, Typeface> provideTypefaces()
  {
    return FontUtils.loadFontsFromAssets(mApplication.getAssets());
  }
}
