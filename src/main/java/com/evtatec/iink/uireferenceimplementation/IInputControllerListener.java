package com.evtatec.iink.uireferenceimplementation;

/**
 * Gestures an {@link InputController} reports, in view pixels. Each answer says whether the
 * gesture was consumed; a consumed gesture writes no ink.
 */
public interface IInputControllerListener
{
  boolean onSingleTap(float x, float y);

  boolean onLongPress(float x, float y);
}
