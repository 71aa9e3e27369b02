package com.evtatec.util;

/**
 * Hash codes with the semantics of the boxed types' hashCode, and a near-equality test.
 */
public final class Numbers {

    private Numbers() {
    }

    public static int hashCode(float value) {
        return Float.hashCode(value);
    }

    public static int hashCode(double value) {
        return Double.hashCode(value);
    }

    public static int hashCode(long value) {
        return Long.hashCode(value);
    }

    public static int hashCode(int value) {
        return value;
    }

    /**
     * True when a and b differ by less than 1e-10, the tolerance Transform.invert uses.
     */
    public static boolean isNear(double a, double b) {
        return Math.abs(a - b) < 1e-10;
    }
}
