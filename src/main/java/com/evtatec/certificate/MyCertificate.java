package com.evtatec.certificate;

/**
 * Holder of the engine licence certificate. No certificate ships with the project: the bytes are
 * empty, and the engine refuses them.
 */
public final class MyCertificate {

    private MyCertificate() {
    }

    public static byte[] getBytes() {
        return new byte[0];
    }
}
