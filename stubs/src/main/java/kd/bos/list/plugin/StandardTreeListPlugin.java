// Stand-in for the host platform: the base of plugins of a list with a tree beside it (control "treeview"): the
// tree's model, clicks on its nodes and its toolbar, set up when the list binds its data.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public abstract class StandardTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    /** The tree list's own parts: its tree control. */
    public interface ITreeListView {
        TreeView getTreeView();
    }

    private final ITreeModel treeModel = new ITreeModel() {
        private TreeNode root = new TreeNode(null, "root", "");
        private Object currentNodeId = "root";

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setRoot(TreeNode root) {
            this.root = root;
        }

        @Override
        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        @Override
        public void setCurrentNodeId(Object nodeId) {
            this.currentNodeId = nodeId;
        }
    };

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    public ITreeListView getTreeListView() {
        return () -> getView().getControl("treeview");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getView().getControl("treeview");
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
    }

    /** The tree list sets up its tree's toolbar once its data is bound. */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initTreeToolbar(e);
    }

    public void initTreeToolbar(EventObject e) {
    }

    /** A node is expanded: the plugin may give its children. */
    public void refreshNode(RefreshNodeEvent e) {
    }

    /** A node is picked: it becomes the current node. */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        treeModel.setCurrentNodeId(e.getNodeId());
    }
}
