package com.evtatec.iink;

/**
 * The render target of an editor view.
 */
public interface IRenderTarget2 extends IRenderTarget {
}
