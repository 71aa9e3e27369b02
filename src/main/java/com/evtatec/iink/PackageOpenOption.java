package com.evtatec.iink;

/**
 * Sent to native code by ordinal (see Engine.openPackage).
 */
public enum PackageOpenOption {
    /** Opens the package, creating it when absent. */
    CREATE,
    /** Creates a new package; an IOException when it already exists. */
    CREATE_NEW,
    /** Opens an existing package; an IOException when absent. */
    EXISTING
}
