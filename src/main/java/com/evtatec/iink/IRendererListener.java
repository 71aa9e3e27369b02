/*
 * Told by a renderer whenever its view transform changes.
 */
package com.evtatec.iink;

public interface IRendererListener {
    void viewTransformChanged(Renderer renderer);
}
