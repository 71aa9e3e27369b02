package com.evtatec.calculator;

import com.evtatec.calculator.di.DaggerCalculatorAppComponent;
import com.evtatec.calculator.di.TestCalculatorAppModule;

/**
 * Test-only: the application, injected again with an engine from TestCalculatorAppModule. (Not
 * named TestCalculatorApplication, which Robolectric would take for every test.)
 */
public class EngineTestApplication extends CalculatorApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        DaggerCalculatorAppComponent.builder().calculatorAppModule(new TestCalculatorAppModule(this)).build().inject(this);
        mSettings.setApplicationSettings();
    }
}
