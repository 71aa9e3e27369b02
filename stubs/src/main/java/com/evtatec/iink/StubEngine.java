/*
 * Stand-in for the native ink engine (its library is not available): the state of one engine.
 * NativeFunctions makes it on the first use of an engine handle it has not seen (createEngine
 * itself refuses every certificate).
 */
package com.evtatec.iink;

final class StubEngine {

    final StubParams configuration = new StubParams(null);

    StubEngine() {
        // Defaults that the app reads back before writing (EditorViewModel.setAutoCalculate).
        configuration.set("math.convert.auto", true);
    }
}
