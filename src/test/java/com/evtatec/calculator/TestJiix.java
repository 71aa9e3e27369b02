package com.evtatec.calculator;

/** Test-only: the JIIX of typed math, as the app's own import (a drop from memory) brings it. */
public final class TestJiix {

    private TestJiix() {
    }

    /** A number node. */
    public static String number(String label) {
        return "{\"type\":\"number\",\"label\":\"" + label + "\",\"value\":" + label + "}";
    }

    /** A node of the given type over the given operand nodes, e.g. node("+", number("1"), number("2")). */
    public static String node(String type, String... operands) {
        return "{\"type\":\"" + type + "\",\"operands\":[" + String.join(",", operands) + "]}";
    }

    /** A function (sin, cos, tan, ln, log) of a number in parentheses. */
    public static String function(String name, String number) {
        return "{\"type\":\"function\",\"label\":\"" + name + "\",\"operands\":[" + node("group", number(number)) + "]}";
    }

    /** The Math block holding one expression. */
    public static String math(String expression) {
        return "{\"type\":\"Math\",\"expressions\":[" + expression + "]}";
    }

    /** The Math block of "a type b" with two numbers, e.g. of("+", "12", "30") or of("fraction", "1", "3"). */
    public static String of(String type, String a, String b) {
        return math(node(type, number(a), number(b)));
    }

    /** The block placed in the box (x, y, width, height) mm, e.g. at(of("+", "12", "30"), 5, 30, 30, 6). */
    public static String at(String block, int x, int y, int width, int height) {
        return block.replaceFirst("\\{", "{\"bounding-box\":{\"x\":" + x + ",\"y\":" + y + ",\"width\":" + width
                + ",\"height\":" + height + "},");
    }
}
