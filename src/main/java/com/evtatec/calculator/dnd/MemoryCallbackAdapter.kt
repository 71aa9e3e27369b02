/*
 * Adapts a lambda to ImageStorage.MemoryCallback, passing on each memory image and its erase flag
 * as they arrive.
 */
package com.evtatec.calculator.dnd

import android.graphics.Bitmap

import com.evtatec.calculator.util.ImageStorage

internal class MemoryCallbackAdapter(private val function: (Bitmap, Boolean) -> Unit) :
    ImageStorage.MemoryCallback {
    override fun onMemoryImageAvailable(memoryImage: Bitmap, isEraseImage: Boolean) {
        function(memoryImage, isEraseImage)
    }
}
