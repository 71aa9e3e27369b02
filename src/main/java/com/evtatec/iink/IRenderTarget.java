package com.evtatec.iink;

import java.util.EnumSet;

/**
 * Where a renderer draws; native code asks it to redraw layers.
 */
public interface IRenderTarget {

    /**
     * Native code sends a layer set as bits 1 << ordinal (see NativeLibrary.getLayerSet).
     */
    enum LayerType {
        BACKGROUND,
        MODEL,
        TEMPORARY,
        CAPTURE
    }

    /**
     * Asks the target to redraw the given layers through the renderer's draw methods.
     */
    void invalidate(Renderer renderer, EnumSet<LayerType> layers);
}
