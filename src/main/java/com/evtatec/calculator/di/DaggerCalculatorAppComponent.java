/*
 * Wires the application graph. The Builder takes a CalculatorAppModule, initialize turns each
 * module method into a provider, and inject fills a CalculatorApplication's fields. The five
 * module-backed providers are wrapped in DoubleCheck, so each object is made once and shared by
 * the application, every MainActivity and every EditorFragment. Activity and fragment injection go
 * through nested subcomponents: a DispatchingAndroidInjector maps MainActivity to a fresh
 * MainActivitySubComponent builder, and that builder's own dispatcher maps EditorFragment to a
 * fresh EditorFragmentSubComponent builder. Subcomponents read the outer providers directly, so
 * they can only be built after initialize has run.
 */
package com.evtatec.calculator.di;

import android.app.Activity;
import android.graphics.Typeface;

import androidx.fragment.app.Fragment;

import com.evtatec.calculator.CalculatorApplication;
import com.evtatec.calculator.CalculatorApplication_MembersInjector;
import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.MainActivity_MembersInjector;
import com.evtatec.calculator.editor.EditorFragment;
import com.evtatec.calculator.editor.EditorFragment_MembersInjector;
import com.evtatec.calculator.editor.di.EditorFragmentSubComponent;
import com.evtatec.calculator.settings.Settings;
import com.evtatec.iink.Engine;
import com.evtatec.rating.RatingManager;
import com.evtatec.util.Optional2;
import com.squareup.leakcanary.RefWatcher;

import dagger.MembersInjector;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

public final class DaggerCalculatorAppComponent implements CalculatorAppComponent {
  private Provider<AndroidInjector.Factory<? extends Activity>> bindEditingActivityInjectorFactoryProvider;
  private Provider<DispatchingAndroidInjector<Activity>> dispatchingAndroidInjectorProvider;
  private Provider<RefWatcher> provideRefWatcherProvider;
  private Provider<Optional2<Engine>> provideMyScriptEngineProvider;
  private Provider<Settings> provideSettingsProvider;
  private Provider<RatingManager> provideRatingManagerProvider;
  private Provider<Map<String, Typeface>> provideTypefacesProvider;
  private MembersInjector<CalculatorApplication> calculatorApplicationMembersInjector;
  private Provider<MainActivitySubComponent.Builder> mainActivitySubComponentBuilderProvider;
  private Provider<Map<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>>> mapOfClassOfAndProviderOfFactoryOfProvider;

  private DaggerCalculatorAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each provider must be assigned before it is passed to a later factory. The
   * engine provider, for example, is passed to settings, and all of the providers are passed to
   * the application injector.
   */
  private void initialize(final Builder builder) {
    // Unscoped: every get returns a new builder, so each MainActivity instance gets its own
    // subcomponent.
    this.mainActivitySubComponentBuilderProvider = new dagger.internal.Factory<MainActivitySubComponent.Builder>() {
      @Override
      public MainActivitySubComponent.Builder get() {
        return new MainActivitySubComponentBuilder();
      }
    };
    // Raw cast: the builder extends AndroidInjector.Builder, which implements
    // AndroidInjector.Factory. Provider generics are invariant, so a provider of the builder type
    // cannot be assigned here without the cast.
    this.bindEditingActivityInjectorFactoryProvider = (Provider) mainActivitySubComponentBuilderProvider;
    // The expected size 1 matches the single put call that registers MainActivity.
    this.mapOfClassOfAndProviderOfFactoryOfProvider = MapProviderFactory.<Class<? extends Activity>, AndroidInjector.Factory<? extends Activity>>builder(1).put(MainActivity.class, bindEditingActivityInjectorFactoryProvider).build();
    this.dispatchingAndroidInjectorProvider = DispatchingAndroidInjector_Factory.create(mapOfClassOfAndProviderOfFactoryOfProvider);
    this.provideRefWatcherProvider = DoubleCheck.provider(CalculatorAppModule_ProvideRefWatcherFactory.create(builder.calculatorAppModule));
    // DoubleCheck caches the first result, so Engine.create runs at most once, and a failure is
    // kept as the empty optional for the life of the component.
    this.provideMyScriptEngineProvider = DoubleCheck.provider(CalculatorAppModule_ProvideMyScriptEngineFactory.create(builder.calculatorAppModule));
    // Takes the cached engine provider, so Settings and every injected class see the same engine
    // instance.
    this.provideSettingsProvider = DoubleCheck.provider(CalculatorAppModule_ProvideSettingsFactory.create(builder.calculatorAppModule, provideMyScriptEngineProvider));
    this.provideRatingManagerProvider = DoubleCheck.provider(CalculatorAppModule_ProvideRatingManagerFactory.create(builder.calculatorAppModule));
    this.provideTypefacesProvider = DoubleCheck.provider(CalculatorAppModule_ProvideTypefacesFactory.create(builder.calculatorAppModule));
    // Arguments follow the parameter order of CalculatorApplication_MembersInjector.create. The
    // same six providers are reused by the subcomponents below.
    this.calculatorApplicationMembersInjector = CalculatorApplication_MembersInjector.create(dispatchingAndroidInjectorProvider, provideRefWatcherProvider, provideMyScriptEngineProvider, provideSettingsProvider, provideRatingManagerProvider, provideTypefacesProvider);
  }

  @Override
  public void inject(CalculatorApplication application) {
    calculatorApplicationMembersInjector.injectMembers(application);
  }

  public static final class Builder {
    private CalculatorAppModule calculatorAppModule;

    private Builder() {
    }

    public CalculatorAppComponent build() {
      // The module needs an Application and cannot be created here, so a missing module raises
      // IllegalStateException instead of falling back to a default.
      if (calculatorAppModule == null) {
        throw new IllegalStateException(CalculatorAppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerCalculatorAppComponent(this);
    }

    public Builder calculatorAppModule(CalculatorAppModule calculatorAppModule) {
      // Null is rejected at once with NullPointerException, so the null check in build only
      // catches a setter that was never called.
      this.calculatorAppModule = Preconditions.checkNotNull(calculatorAppModule);
      return this;
    }
  }

  /**
   * Collects the MainActivity being injected; seedInstance must be called before build.
   */
  private final class MainActivitySubComponentBuilder extends MainActivitySubComponent.Builder {
    private MainActivity seedInstance;

    @Override
    public MainActivitySubComponent build() {
      if (seedInstance == null) {
        throw new IllegalStateException(MainActivity.class.getCanonicalName() + " must be set");
      }
      return new MainActivitySubComponentImpl(this);
    }

    @Override
    public void seedInstance(MainActivity instance) {
      this.seedInstance = Preconditions.checkNotNull(instance);
    }
  }

  /**
   * Per-activity graph. It holds its own fragment dispatcher but takes the engine, fonts,
   * settings, rating and leak-watcher providers from the enclosing component, so those stay
   * app-wide singletons.
   */
  private final class MainActivitySubComponentImpl implements MainActivitySubComponent {
    private Provider<EditorFragmentSubComponent.Builder> editorFragmentSubComponentBuilderProvider;
    private Provider<AndroidInjector.Factory<? extends Fragment>> bindYourFragmentInjectorFactoryProvider;
    private Provider<DispatchingAndroidInjector<Fragment>> dispatchingAndroidInjectorProvider;
    private Provider<Map<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>>> mapOfClassOfAndProviderOfFactoryOfProvider;
    private MembersInjector<MainActivity> mainActivityMembersInjector;

    private MainActivitySubComponentImpl(MainActivitySubComponentBuilder builder) {
      initialize(builder);
    }

    private void initialize(final MainActivitySubComponentBuilder builder) {
      // Unscoped like the activity builder provider, so each EditorFragment gets a fresh
      // subcomponent.
      this.editorFragmentSubComponentBuilderProvider = new dagger.internal.Factory<EditorFragmentSubComponent.Builder>() {
        @Override
        public EditorFragmentSubComponent.Builder get() {
          return new EditorFragmentSubComponentBuilder();
        }
      };
      // The same raw cast as for the activity builder, bridging a Provider of the builder to a
      // Provider of the fragment injector factory.
      this.bindYourFragmentInjectorFactoryProvider = (Provider) editorFragmentSubComponentBuilderProvider;
      this.mapOfClassOfAndProviderOfFactoryOfProvider = MapProviderFactory.<Class<? extends Fragment>, AndroidInjector.Factory<? extends Fragment>>builder(1).put(EditorFragment.class, bindYourFragmentInjectorFactoryProvider).build();
      this.dispatchingAndroidInjectorProvider = DispatchingAndroidInjector_Factory.create(mapOfClassOfAndProviderOfFactoryOfProvider);
      // The fragment dispatcher is injected into MainActivity along with five app-level providers,
      // in the order create expects.
      this.mainActivityMembersInjector = MainActivity_MembersInjector.create(dispatchingAndroidInjectorProvider, provideMyScriptEngineProvider, provideTypefacesProvider, provideSettingsProvider, provideRatingManagerProvider, provideRefWatcherProvider);
    }

    @Override
    public void inject(MainActivity mainActivity) {
      mainActivityMembersInjector.injectMembers(mainActivity);
    }

    /**
     * seedInstance must come before build, which throws IllegalStateException if no fragment was
     * set.
     */
    private final class EditorFragmentSubComponentBuilder extends EditorFragmentSubComponent.Builder {
      private EditorFragment seedInstance;

      @Override
      public EditorFragmentSubComponent build() {
        if (seedInstance == null) {
          throw new IllegalStateException(EditorFragment.class.getCanonicalName() + " must be set");
        }
        return new EditorFragmentSubComponentImpl(this);
      }

      @Override
      public void seedInstance(EditorFragment instance) {
        this.seedInstance = Preconditions.checkNotNull(instance);
      }
    }

    /**
     * Has no providers of its own: the fragment receives the same Settings, engine, fonts and leak
     * watcher instances as the activity and the application.
     */
    private final class EditorFragmentSubComponentImpl implements EditorFragmentSubComponent {
      private MembersInjector<EditorFragment> editorFragmentMembersInjector;

      private EditorFragmentSubComponentImpl(EditorFragmentSubComponentBuilder builder) {
        initialize(builder);
      }

      private void initialize(final EditorFragmentSubComponentBuilder builder) {
        this.editorFragmentMembersInjector = EditorFragment_MembersInjector.create(provideRefWatcherProvider, provideSettingsProvider, provideMyScriptEngineProvider, provideTypefacesProvider);
      }

      @Override
      public void inject(EditorFragment editorFragment) {
        editorFragmentMembersInjector.injectMembers(editorFragment);
      }
    }
  }
}
