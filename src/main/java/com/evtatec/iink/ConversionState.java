package com.evtatec.iink;

/**
 * Editor sends and reads each state as the bit 1 << ordinal, so the order is part of the native
 * contract.
 */
public enum ConversionState {
    HANDWRITING,
    DIGITAL_PUBLISH,
    DIGITAL_EDIT
}
