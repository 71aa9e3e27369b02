package com.evtatec.iink.graphics;

/**
 * A factory of custom ink strokers, handed to Renderer.registerStroker. The engine stand-in does
 * not support custom strokers, so no member is called.
 */
public interface IStrokerFactory
{
}
