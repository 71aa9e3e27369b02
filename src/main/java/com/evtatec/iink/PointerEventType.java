/*
 * The pointer event kinds: pressed, moved, lifted or cancelled.
 */
package com.evtatec.iink;

public enum PointerEventType {
    DOWN,
    MOVE,
    UP,
    CANCEL
}
