package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A node of the content tree, built by native code in createContentNodes; ContentBlock shows it.
 */
class ContentNode {

    final ContentNode parent;
    final String id;
    final String type;
    final Rectangle box;
    final EnumSet<ConversionState> conversionState = EnumSet.noneOf(ConversionState.class);
    final List<ContentNode> children = new ArrayList<>();

    /**
     * conversionStates holds the bit 1 << ordinal of each state, as Editor sends them. The node
     * adds itself to its parent's children.
     */
    ContentNode(ContentNode parent, String id, String type, Rectangle box, int conversionStates) {
        this.parent = parent;
        this.id = id;
        this.type = type;
        this.box = box;
        for (ConversionState state : ConversionState.values()) {
            if ((conversionStates & (1 << state.ordinal())) != 0) {
                conversionState.add(state);
            }
        }
        if (parent != null) {
            parent.children.add(this);
        }
    }
}
