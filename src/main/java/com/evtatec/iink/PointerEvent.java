/*
 * Holds one pointer input sample (event type, position, timestamp, force, pointer kind and id) in
 * public mutable fields. The fluent setters each change one aspect and return the same instance,
 * so one object can be reused across a stroke, as in event.down(x, y).timestamp(t) followed later
 * by event.move(x2, y2). Equality and hashing use all seven fields.
 */
package com.evtatec.iink;

import com.evtatec.util.Numbers;

/**
 * Class to represent an event coming from an input device like the mouse, the pen or the finger
 */
public class PointerEvent {
    public PointerEventType eventType;
    public float x;
    public float y;
    public long t;
    public float f;
    public PointerType pointerType;
    public int pointerId;

    /**
     * Constructs a PointerEvent object.
     */
    public PointerEvent() {
        // The defaults describe a CANCEL pen event at the origin, with -1 for the timestamp and
        // the id.
        this.eventType = PointerEventType.CANCEL;
        this.x = 0.0f;
        this.y = 0.0f;
        this.t = -1;
        this.f = 0;
        this.pointerType = PointerType.PEN;
        this.pointerId = -1;
    }

    /**
     * Constructs a PointerEvent object.
     *
     * @param eventType   an enumeration of PointerEventType.
     * @param x           X coordinate.
     * @param y           Y coordinate.
     * @param t           timestamp.
     * @param f           force.
     * @param pointerType an enumeration of PointerType.
     * @param pointerId   the pointer id.
     */
    public PointerEvent(PointerEventType eventType, float x, float y, long t,
                        float f, PointerType pointerType, int pointerId) {
        this.eventType = eventType;
        this.x = x;
        this.y = y;
        this.t = t;
        this.f = f;
        this.pointerType = pointerType;
        this.pointerId = pointerId;
    }

    /**
     * Changes only the position and event type; timestamp, force, pointer type and id keep their
     * previous values, so callers that reuse an instance must update them as well.
     */
    public PointerEvent down(float x, float y) {
        this.x = x;
        this.y = y;
        this.eventType = PointerEventType.DOWN;
        return this;
    }

    public PointerEvent move(float x, float y) {
        this.x = x;
        this.y = y;
        this.eventType = PointerEventType.MOVE;
        return this;
    }

    public PointerEvent up(float x, float y) {
        this.x = x;
        this.y = y;
        this.eventType = PointerEventType.UP;
        return this;
    }

    public PointerEvent timestamp(long t) {
        this.t = t;
        return this;
    }

    public PointerEvent force(float f) {
        this.f = f;
        return this;
    }

    public PointerEvent type(PointerType pointerType) {
        this.pointerType = pointerType;
        return this;
    }

    public PointerEvent id(int pointerId) {
        this.pointerId = pointerId;
        return this;
    }


    @Override
    public boolean equals(Object rhs) {
        if (rhs == this) {
            return true;
        }

        if (rhs == null || !(rhs instanceof PointerEvent)) {
            return false;
        }

        PointerEvent rhsAsPointerEvent = (PointerEvent) rhs;

        // Coordinates and force are compared with float ==, so an event with a NaN field never
        // equals a separate copy; only the identity check above makes it equal to itself.
        return eventType == rhsAsPointerEvent.eventType
                && x == rhsAsPointerEvent.x
                && y == rhsAsPointerEvent.y
                && t == rhsAsPointerEvent.t
                && f == rhsAsPointerEvent.f
                && pointerType == rhsAsPointerEvent.pointerType
                && pointerId == rhsAsPointerEvent.pointerId;
    }

    @Override
    public final int hashCode() {
        // XOR makes the combination symmetric, so two events that differ only by having x and y
        // swapped get the same hash.
        return eventType.hashCode()
                ^ Numbers.hashCode(x)
                ^ Numbers.hashCode(y)
                ^ Numbers.hashCode(t)
                ^ Numbers.hashCode(f)
                ^ pointerType.hashCode()
                ^ Numbers.hashCode(pointerId);
    }

    @Override
    public final String toString() {
        // Example output: PointerEvent(DOWN, x=1.0 y=2.0 t=5 f=0.0 pointerType=PEN id=0); for a
        // subclass, its own simple name appears instead.
        return getClass().getSimpleName()
                + "(" + eventType.toString()
                + ", x=" + x
                + " y=" + y
                + " t=" + t
                + " f=" + f
                + " pointerType=" + pointerType.toString()
                + " id=" + pointerId + ")";
    }
}
