// Stand-in for the host platform: a node of a tree control, its parent's id, its own id and its text.
package kd.bos.entity.tree;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    private boolean leaf;
    private boolean isOpened;
    private java.util.List<TreeNode> children;

    public TreeNode(String parentid, String id, String text, boolean leaf) {
        this(parentid, id, text);
        this.leaf = leaf;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    /** The node's children, or null when it has none. */
    public java.util.List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new java.util.ArrayList<>();
        }
        children.add(child);
    }

    /** The node of this id in this node's subtree, searched at most depth levels down; null when absent. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (id != null && id.equals(nodeId)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String longNumber;

    public void setId(String id) {
        this.id = id;
    }

    /** The numbers of the node and its ancestors, from the top down, joined by "!". */
    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    @Override
    public String toString() {
        return (parentid == null ? "" : parentid + "/") + id + " " + text;
    }
}
