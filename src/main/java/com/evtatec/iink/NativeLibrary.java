package com.evtatec.iink;

import com.evtatec.iink.graphics.IPath;

import java.util.EnumSet;
import java.util.Locale;

public class NativeLibrary
{
    /**
     * Does nothing by itself; calling it makes sure the class is loaded, which loads the native libraries.
     */
    public static void init()
    {
    }


    private static final void preload()
    {
        // The C++ runtime is loaded first, and only when the VM name is "dalvik" in any case. A
        // missing property reads as no match.
        if (System.getProperty("java.vm.name","").toLowerCase(Locale.US).equals("dalvik"))
        {
            System.loadLibrary("c++_shared");
        }
        System.loadLibrary("MyScriptEngine");
        System.loadLibrary("iink");
    }

    /**
     * Returns what is not supported for an IPath implementation (Curve, Quad, Arc operations).
     *
     * @param path the java side implementation of IPath
     * @return an integer representing the bitmask of what is not supported for conversion.
     */
    static final int getPathUnsupportedOperations(IPath path)
    {
        // Sets bit 1 << ordinal for each unsupported operation. An operation with ordinal 2 adds
        // 4. Reordering OperationType changes the mask native code reads.
        int ret = 0;

        EnumSet<IPath.OperationType> unsupportedOperations = path.unsupportedOperations();

        if (unsupportedOperations.contains(IPath.OperationType.CURVE_OPS))
            ret |= 1 << IPath.OperationType.CURVE_OPS.ordinal();
        if (unsupportedOperations.contains(IPath.OperationType.QUAD_OPS))
            ret |= 1 << IPath.OperationType.QUAD_OPS.ordinal();
        if (unsupportedOperations.contains(IPath.OperationType.ARC_OPS))
            ret |= 1 << IPath.OperationType.ARC_OPS.ordinal();

        return ret;
    }

    /**
     * Get the set of enumerate LayerType corresponding to the mask passed in parameters.
     *
     * @param layerMask the layer mask passed by native code.
     * @return a set of enumerates.
     */
    static final EnumSet<IRenderTarget.LayerType> getLayerSet(final int layerMask)
    {
        // Reverse of that layout: bit 1 << ordinal selects each LayerType. Bits with no matching
        // type are ignored, and a mask of 0 gives an empty set.
        final EnumSet<IRenderTarget.LayerType> layerTypes = EnumSet.noneOf(IRenderTarget.LayerType.class);

        if ((layerMask & (1 << IRenderTarget.LayerType.BACKGROUND.ordinal())) != 0) {
            layerTypes.add(IRenderTarget.LayerType.BACKGROUND);
        }
        if ((layerMask & (1 << IRenderTarget.LayerType.MODEL.ordinal())) != 0) {
            layerTypes.add(IRenderTarget.LayerType.MODEL);
        }
        if ((layerMask & (1 << IRenderTarget.LayerType.TEMPORARY.ordinal())) != 0) {
            layerTypes.add(IRenderTarget.LayerType.TEMPORARY);
        }
        if ((layerMask & (1 << IRenderTarget.LayerType.CAPTURE.ordinal())) != 0) {
            layerTypes.add(IRenderTarget.LayerType.CAPTURE);
        }

        return layerTypes;
    }

    // Load the native libraries when the class is loaded, unless IINK_PREVENT_NATIVE_LIBS_LOADING is "true"
    static {
        // Only the exact, case-sensitive value "true" skips loading. Any other value, or none,
        // loads the libraries.
        if (!"true".equals(System.getProperty("IINK_PREVENT_NATIVE_LIBS_LOADING"))) {
            preload();
        }
    }

}
