package com.evtatec.iink;

import com.evtatec.iink.graphics.ICanvas;

import java.io.IOException;

/**
 * Makes the image files of PNG and JPEG exports: native code prepares an image, draws on its
 * canvas, then has it saved.
 */
public interface IImageDrawer {

    /**
     * Starts a new image of the given size in pixels.
     */
    void prepareImage(int width, int height);

    /**
     * A canvas on the prepared image, in pixels until its transform is set.
     */
    ICanvas getCanvas();

    /**
     * Writes the image to path as PNG or JPEG.
     */
    void saveImage(String path, MimeType mimeType) throws IOException;
}
