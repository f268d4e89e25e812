// Stand-in for the host platform: the organization tree of a mobile picker list (bos_org by "parent"), limited to
// the organizations in the list's range; its root is kept in the page cache.
package kd.bos.entity.mobilelist;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgMobileTree {
    private static final String ROOT_KEY = "mobileListOrgTreeRoot";
    private final IPageCache pageCache;
    private TreeNode rootNode;

    public OrgMobileTree(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * The root: the organization rootOrgId, if in the range (null: any), with the organizations of the range under
     * it (only its children when lazyLoad); a node without id when it is not.
     */
    public TreeNode initialize(Long rootOrgId, Set<Long> orgIdRange, boolean lazyLoad) {
        Map<Long, DynamicObject> all = allOrgs();
        DynamicObject root = rootOrgId == null ? null : all.get(rootOrgId);
        if (root == null || (orgIdRange != null && !orgIdRange.contains(rootOrgId))) {
            rootNode = new TreeNode();
            return rootNode;
        }
        rootNode = node(root, all);
        addChildren(rootNode, all, orgIdRange, lazyLoad ? 1 : Integer.MAX_VALUE);
        return rootNode;
    }

    /** The organizations of the range right under orgId, each with its own children; null when it has none. */
    public List<TreeNode> query(long orgId, Set<Long> orgIdRange) {
        TreeNode parent = new TreeNode(null, String.valueOf(orgId), null);
        addChildren(parent, allOrgs(), orgIdRange, 2);
        return parent.getChildren();
    }

    public TreeNode getRootNode() {
        if (rootNode == null) {
            String cached = pageCache.get(ROOT_KEY);
            rootNode = cached == null ? new TreeNode() : fromJson(JSON.parseObject(cached));
        }
        return rootNode;
    }

    public void cacheRootNode() {
        pageCache.put(ROOT_KEY, toJson(getRootNode()).toJSONString());
    }

    private static Map<Long, DynamicObject> allOrgs() {
        Map<Long, DynamicObject> all = new LinkedHashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number,name,parent", null, "number")) {
            all.put(org.getLong("id"), org);
        }
        return all;
    }

    private static TreeNode node(DynamicObject org, Map<Long, DynamicObject> all) {
        long parent = org.getLong("parent");
        TreeNode node = new TreeNode(parent == 0L ? null : String.valueOf(parent), org.getString("id"), org.getString("name"));
        StringBuilder longNumber = new StringBuilder(String.valueOf(org.getString("number")));
        for (DynamicObject up = all.get(parent); up != null && longNumber.length() < 4096; up = all.get(up.getLong("parent"))) {
            longNumber.insert(0, up.getString("number") + "!");
        }
        node.setLongNumber(longNumber.toString());
        return node;
    }

    private static void addChildren(TreeNode node, Map<Long, DynamicObject> all, Set<Long> range, int depth) {
        if (depth <= 0) {
            return;
        }
        for (DynamicObject org : all.values()) {
            long id = org.getLong("id");
            if (String.valueOf(org.getLong("parent")).equals(node.getId()) && (range == null || range.contains(id))) {
                TreeNode child = node(org, all);
                node.addChild(child);
                addChildren(child, all, range, depth - 1);
            }
        }
    }

    private static JSONObject toJson(TreeNode node) {
        JSONObject json = new JSONObject();
        json.put("id", node.getId());
        json.put("parentid", node.getParentid());
        json.put("text", node.getText());
        json.put("longNumber", node.getLongNumber());
        if (node.getChildren() != null) {
            JSONArray children = new JSONArray();
            for (TreeNode child : node.getChildren()) {
                children.add(toJson(child));
            }
            json.put("children", children);
        }
        return json;
    }

    private static TreeNode fromJson(JSONObject json) {
        TreeNode node = new TreeNode(json.getString("parentid"), json.getString("id"), json.getString("text"));
        node.setLongNumber(json.getString("longNumber"));
        JSONArray children = json.getJSONArray("children");
        for (int i = 0; children != null && i < children.size(); i++) {
            node.addChild(fromJson(children.getJSONObject(i)));
        }
        return node;
    }
}
