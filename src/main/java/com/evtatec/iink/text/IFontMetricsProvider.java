package com.evtatec.iink.text;

/**
 * Measures text for the engine's layout of glyph text. The engine stand-in lays glyph text out by
 * itself and asks nothing of it, so it has no members yet.
 */
public interface IFontMetricsProvider
{
}
