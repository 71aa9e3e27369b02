package com.evtatec.calculator.di;

import com.evtatec.calculator.CalculatorApplication;

/**
 * Root graph, implemented by the checked-in DaggerCalculatorAppComponent.
 */
public interface CalculatorAppComponent {
  void inject(CalculatorApplication application);
}
