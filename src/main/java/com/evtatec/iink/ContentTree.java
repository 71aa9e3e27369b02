package com.evtatec.iink;

/**
 * The editor's cached tree of content nodes.
 */
class ContentTree {

    private volatile ContentNode root;

    ContentTree() {
    }

    void setRoot(ContentNode root) {
        this.root = root;
    }

    ContentNode getRoot() {
        return root;
    }

    /**
     * Null when id is null or not in the tree.
     */
    ContentNode getNodeById(String id) {
        return id == null ? null : find(root, id);
    }

    private static ContentNode find(ContentNode node, String id) {
        if (node == null || id.equals(node.id)) {
            return node;
        }
        for (ContentNode child : node.children) {
            ContentNode found = find(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
