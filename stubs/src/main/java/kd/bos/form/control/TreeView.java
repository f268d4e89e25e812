// Stand-in for the host platform: a tree control; the nodes it shows, expanded and focused are recorded on the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        ((FormView) view).setControlState(key, "nodes", nodes.toString());
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
        ((FormView) view).setControlState(key, "expanded", expanded.toString());
    }

    public void focusNode(TreeNode node) {
        ((FormView) view).setControlState(key, "focused", node.getId());
    }

    public void focusNodeWithoutChildren(TreeNode node) {
        ((FormView) view).setControlState(key, "focused", node.getId());
    }

    /** A person clicks the node with this id. */
    public void clickNode(Object nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(e);
        }
    }
}
