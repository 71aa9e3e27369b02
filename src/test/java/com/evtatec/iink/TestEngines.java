package com.evtatec.iink;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

import sun.misc.Unsafe;

/**
 * Test-only: makes an Engine behind the licence check, without Engine.create, by allocating the
 * object without its constructor and giving it a handle and its Configuration.
 */
public final class TestEngines {

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private TestEngines() {
    }

    public static Engine create() {
        try {
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Engine engine = (Engine) ((Unsafe) unsafeField.get(null)).allocateInstance(Engine.class);
            engine.nativeRef = NEXT_HANDLE.getAndIncrement();
            Field configuration = Engine.class.getDeclaredField("configuration");
            configuration.setAccessible(true);
            configuration.set(engine, new Configuration(NativeFunctions.getConfiguration(engine.nativeRef)));
            return engine;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
