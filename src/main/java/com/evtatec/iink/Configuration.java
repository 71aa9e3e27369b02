package com.evtatec.iink;

/**
 * The configuration of an engine or an editor. An editor's configuration reads through to its
 * engine's for the keys it does not hold.
 */
public class Configuration extends ParameterSet {

    Configuration(long nativeRef) {
        super(nativeRef);
    }
}
