package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A block of a part's content, as the editor's content tree held it when the block was asked for.
 */
public class ContentBlock {

    private final ContentPart part;
    private final ContentNode node;

    ContentBlock(ContentPart part, ContentNode node) {
        this.part = part;
        this.node = node;
    }

    public String getId() {
        return node.id;
    }

    /**
     * The block type, e.g. "Math" for the root or a math node type such as "number".
     */
    public String getType() {
        return node.type;
    }

    public ContentBlock getParent() {
        return node.parent == null ? null : new ContentBlock(part, node.parent);
    }

    public List<ContentBlock> getChildren() {
        List<ContentBlock> children = new ArrayList<>(node.children.size());
        for (ContentNode child : node.children) {
            children.add(new ContentBlock(part, child));
        }
        return children;
    }

    /**
     * The block's box in millimetres.
     */
    public Rectangle getBox() {
        return node.box;
    }

    public EnumSet<ConversionState> getConversionState() {
        return EnumSet.copyOf(node.conversionState);
    }
}
