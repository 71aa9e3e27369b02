package com.evtatec.calculator.di;

import android.app.Application;

import com.evtatec.iink.Engine;
import com.evtatec.iink.TestEngines;
import com.evtatec.util.Optional2;

/** Test-only: provides an engine made behind the licence check (TestEngines). */
public class TestCalculatorAppModule extends CalculatorAppModule {

    public TestCalculatorAppModule(Application application) {
        super(application);
    }

    @Override
    Optional2<Engine> provideMyScriptEngine() {
        return Optional2.of(TestEngines.create());
    }
}
