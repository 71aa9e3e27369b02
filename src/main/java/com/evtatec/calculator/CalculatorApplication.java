/*
 * Builds the Dagger graph at startup, injects its own fields, and then serves shared objects on
 * demand: a history bundle with its editor, a background task thread and image storage. onCreate
 * does nothing more in the LeakCanary analyzer process. Otherwise it wraps the default crash
 * handler so the rating manager saves the crash first, and it applies application settings only
 * when an engine was injected. getHistoryBundle builds its storage, history and editor on the
 * first call that finds an engine, and onTerminate closes that editor. The analytics methods store
 * the consent choices, switch Firebase collection and Crashlytics, and clear analytics data on the
 * background thread when both are off.
 */
package com.evtatec.calculator;

import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;
import android.os.Build;
import android.os.StrictMode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AppCompatDelegate;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.evtatec.calculator.di.CalculatorAppComponent;
import com.evtatec.calculator.di.CalculatorAppModule;
import com.evtatec.calculator.di.DaggerCalculatorAppComponent;
import com.evtatec.calculator.editor.EditorFactoryKt;
import com.evtatec.calculator.history.History;
import com.evtatec.calculator.history.HistoryBundle;
import com.evtatec.calculator.history.HistoryDataProvider;
import com.evtatec.calculator.history.HistoryStorage;
import com.evtatec.calculator.settings.Settings;
import com.evtatec.calculator.util.IClock;
import com.evtatec.calculator.util.ImageStorage;
import com.evtatec.iink.Configuration;
import com.evtatec.iink.Editor;
import com.evtatec.iink.Engine;
import com.evtatec.rating.RatingManager;
import com.evtatec.util.Optional2;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasActivityInjector;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

public class CalculatorApplication extends Application
  implements HasActivityInjector, IMediaPlayerConfigurer.Provider, BackgroundTaskHandlerThread.Provider,
  HistoryDataProvider, ImageStorage.Provider
{

  /**
   * Multiplies the display's scaledDensity to give the editor's math.convert.scale; with a
   * scaledDensity of 3.0 the scale becomes 6.0.
   */
  private static final float FONT_SCALE_RATIO = 2;
  private static final long DEFAULT_PROGRESS_ANIMATION_TICK = 16;

  static
  {
    // need for old Android versions, before native version be introduced
    if (Build.VERSION.SDK_INT < 21)
      AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    // Fixes day mode for the whole app, whatever the system setting is.
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
  }

  private CalculatorAppComponent mAppComponent;

  @Inject
  DispatchingAndroidInjector<Activity> mDispatchingActivityInjector;
  @Inject
  RefWatcher mRefWatcher;
  @Inject
  Optional2<Engine> mOptionalEngine;
  @Inject
  Settings mSettings;
  @Inject
  RatingManager mRatingManager;
  @Inject
  @Named("fonts")
  Map<String, Typeface> mTypefaces;

  private HistoryBundle mHistoryBundle;
  private BackgroundTaskHandlerThread mBackgroundTaskHandlerThread;
  private ImageStorage mImageStorage;

  @Override
  public void onCreate()
  {
    super.onCreate();

    // You should not init your app in this process
    if (LeakCanary.isInAnalyzerProcess(this))
      return;

    // The old handler is captured before it is replaced so the new one can pass each crash on to
    // it after saveCrash; reading the default inside the lambda would return the lambda itself.
    Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      mRatingManager.saveCrash();
      defaultUncaughtExceptionHandler.uncaughtException(t, e);
    });

    // Injection fills mOptionalEngine, mSettings and the other @Inject fields, so it has to come
    // before they are read below.
    mAppComponent = DaggerCalculatorAppComponent.builder().calculatorAppModule(new CalculatorAppModule(this)).build();
    mAppComponent.inject(this);

    if (mOptionalEngine.isPresent())
    {
      mSettings.setApplicationSettings();
    }
  }

  @Override
  public void onTerminate()
  {
    // The history bundle exists only once it was asked for with an engine.
    if (mHistoryBundle != null)
    {
      // The editor's part, configuration and font metrics provider are released before the editor
      // itself is closed.
      Editor editor = mHistoryBundle.getHistoryEditor();
      editor.setPart(null);
      editor.getConfiguration().close();
      editor.setFontMetricsProvider(null);
      editor.close();
    }
    super.onTerminate();
  }

  protected void enableStrictMode()
  {
    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
      .detectAll()
      .penaltyLog()
      .penaltyFlashScreen()
      .build());

    // Thread violations are logged and flash the screen, while VM violations are only logged;
    // content URI checks are added from API 26 and non-SDK API checks from API 28.
    StrictMode.VmPolicy.Builder vmBuilder = new StrictMode.VmPolicy.Builder()
      .detectActivityLeaks()
      .detectLeakedClosableObjects()
      .detectFileUriExposure();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      vmBuilder.detectContentUriWithoutPermission();
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    {
      vmBuilder.detectNonSdkApiUsage();
    }
    vmBuilder.penaltyLog();
    StrictMode.setVmPolicy(vmBuilder.build());

  }

  @Override
  public AndroidInjector<Activity> activityInjector()
  {
    return mDispatchingActivityInjector;
  }

  public String getEditorPackageName()
  {
    return "Editor.iink";
  }

  @NonNull
  @Override
  public IMediaPlayerConfigurer getMediaPlayerConfigurer()
  {
    // The configurer calls getProgressAnimationTick on each use, so an override in a subclass
    // takes effect.
    return this::getProgressAnimationTick;
  }

  public int getUndoSnackbarDuration()
  {
    return getResources().getInteger(R.integer.history_undo_snackbar_duration);
  }

  @Override
  @Nullable
  public HistoryBundle getHistoryBundle()
  {
    // The bundle is built once. When no engine is present, null is returned and the field stays
    // null, so the next call tries again.
    if (mHistoryBundle == null)
    {
      Engine engine = mOptionalEngine.get();
      if (engine == null)
        return null;

      final String historyFolderName = getHistoryFolderName();
      // History lives under the app's private files directory, and its path is also stored in
      // Settings.
      File historyFolder = new File(getFilesDir(), historyFolderName);
      historyFolder.mkdirs();
      mSettings.setHistoryFolder(historyFolder);

      HistoryStorage historyStorage = new HistoryStorage(engine, getImageStorage(), historyFolder, getClock());
      History history = new History(historyStorage, getHistorySizeLimit());

      // The editor gets the injected fonts, and its conversion options are set here before it goes
      // into the bundle.
      Editor editor = EditorFactoryKt.createEditor(this, engine, mTypefaces);
      Configuration conf = editor.getConfiguration();
      conf.setBoolean("math.convert.match-input-size", false);
      conf.setNumber("math.convert.scale", getResources().getDisplayMetrics().scaledDensity * FONT_SCALE_RATIO);
      conf.setBoolean("math.convert.auto", false);
      conf.setBoolean("math.convert.on-set-part", false);

      mHistoryBundle = new HistoryBundle(history, editor, historyStorage);
    }
    return mHistoryBundle;
  }

  @VisibleForTesting
  protected int getHistorySizeLimit()
  {
    return getResources().getInteger(R.integer.history_size_limit);
  }

  public IClock getClock()
  {
    // Supplies the system time in milliseconds as an IClock, which HistoryStorage receives.
    return System::currentTimeMillis;
  }

  @Override
  public synchronized BackgroundTaskHandlerThread getBackgroundTaskHandlerThread()
  {
    // A new thread is made when none exists or the current one is not ready; start() is not called
    // here.
    if (!hasBackgroundTaskHandlerThread())
    {
      mBackgroundTaskHandlerThread = new BackgroundTaskHandlerThread();
    }
    return mBackgroundTaskHandlerThread;
  }

  @Override
  public synchronized boolean hasBackgroundTaskHandlerThread()
  {
    return mBackgroundTaskHandlerThread != null && mBackgroundTaskHandlerThread.isReady();
  }

  @Override
  @NonNull
  public synchronized ImageStorage getImageStorage()
  {
    // The storage is rebuilt whenever the one held is missing or reports that it is not ready.
    if (mImageStorage == null || !mImageStorage.isReady())
      mImageStorage = new ImageStorage(this, mTypefaces);
    return mImageStorage;
  }

  @VisibleForTesting
  protected long getProgressAnimationTick()
  {
    return DEFAULT_PROGRESS_ANIMATION_TICK;
  }

  public void initialAnalyticsSetup(boolean analyticsSettings, boolean crashSetting)
  {
    // Marks consent as done and stores both choices. Collection is only switched on here, data is
    // cleared when both choices are off, and Crashlytics is set up only when crash reports are
    // allowed.
    Settings.setUserConsentDone(this, true);
    mSettings.setAppAnalyticsEnabled(analyticsSettings);
    mSettings.setCrashReportsEnabled(crashSetting);

    if (analyticsSettings)
      FirebaseAnalytics.getInstance(getApplicationContext()).setAnalyticsCollectionEnabled(true);

    if (!analyticsSettings && !crashSetting)
      resetAllAnalytics();

    if (crashSetting)
      setupCrashlytics(true);
  }

  public void setupAnalytics()
  {
    // Crashlytics is set up on every start with the stored choice; analytics collection keeps its
    // own stored state and is not toggled. Data is reset when both are off.
    setupAnalytics(mSettings.isAppAnalyticsEnabled(), mSettings.isCrashReportsEnabled(), R.string.pref_crash_reports_key);
  }

  public void setupAnalytics(boolean enableAnalytics, boolean isCrashReportsEnabled, @StringRes int key)
  {
    // key names the preference that changed. Analytics collection changes only for the analytics
    // key and Crashlytics only for the crash key, while the reset runs for any key when both are
    // off; for example, the analytics key with false and true turns collection off and does
    // nothing else.
    if (key == R.string.pref_app_analytics_key)
      FirebaseAnalytics.getInstance(getApplicationContext()).setAnalyticsCollectionEnabled(enableAnalytics);

    if (!enableAnalytics && !isCrashReportsEnabled)
    {
      resetAllAnalytics();
    }

    if (key == R.string.pref_crash_reports_key)
    {
      setupCrashlytics(isCrashReportsEnabled);
    }
  }

  private void resetAllAnalytics()
  {
    // deleteInstanceId blocks, so both calls are handed to the background thread; if it throws,
    // resetAnalyticsData is skipped as well.
    getBackgroundTaskHandlerThread().executeAsync(() -> {
      try
      {
        FirebaseInstanceId.getInstance().deleteInstanceId();
        FirebaseAnalytics.getInstance(getApplicationContext()).resetAnalyticsData();
      } catch (IOException e)
      {
        // Nothing we can do here...
      }
    });
  }

  private void setupCrashlytics(boolean isCrashReportsEnabled)
  {
    // Fabric.with receives a Crashlytics kit whose core is disabled when crash reports are off.
    Fabric.with(this, new Crashlytics.Builder().core(
      new CrashlyticsCore.Builder().disabled(!isCrashReportsEnabled).build())
      .build());
  }

  @VisibleForTesting
  protected String getHistoryFolderName()
  {
    return "history";
  }

}
