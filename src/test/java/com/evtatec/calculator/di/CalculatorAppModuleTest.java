package com.evtatec.calculator.di;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.evtatec.certificate.MyCertificate;
import com.evtatec.iink.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalculatorAppModuleTest {

    @Test
    public void theEngineRefusesTheShippedCertificateSoNoEngineIsProvided() {
        assertThrows(IllegalArgumentException.class, () -> Engine.create(MyCertificate.getBytes()));
        assertFalse(new CalculatorAppModule(RuntimeEnvironment.getApplication()).provideMyScriptEngine().isPresent());
    }
}
