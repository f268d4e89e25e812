/*
 * Shows the attachments of one or more billing pools in a tree next to a preview frame. The
 * opening form passes three string parameters: attachmentData as a JSON list of attachment maps
 * carrying poolId, poolNoMap from pool id text to bill number, and selectedIndex.
 * buildAttachmentTree groups the list into one root node per pool and one leaf per attachment,
 * where a leaf id is att_ plus the attachment's position in that list. A leaf click parses
 * attachmentData again, finds the attachment by that position and loads its preview URL into the
 * iframe when the file type is supported, switching between the preview and no-data panels.
 */
package kd.fi.er.formplugin.billingpool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the tree's click listener; treeNodeClick and findParentNodeId both depend on
 * the node id scheme that buildAttachmentTree creates.
 */
public class PoolAttachmentPreviewFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final Log log = LogFactory.getLog(PoolAttachmentPreviewFormPlugin.class);

    private static final String TREE_VIEW_KEY = "treeviewap";
    private static final String IFRAME_KEY = "iframeap";
    private static final String PREVIEW_CONTAINER = "flexpanelap3";
    private static final String NO_DATA_CONTAINER = "flexpanelap4";
    /**
     * Leaf ids are this prefix plus the attachment's list index; root ids use pool_ instead, which
     * is how clicks on root nodes are ignored.
     */
    private static final String NODE_PREFIX_ATT = "att_";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(TREE_VIEW_KEY);
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Until a leaf is clicked, the preview panel is hidden and the no-data panel is shown.
        this.getView().setVisible(false, PREVIEW_CONTAINER);
        this.getView().setVisible(true, NO_DATA_CONTAINER);

        // 获取传入的附件数据，构建树形结构
        buildAttachmentTree();
    }

    /**
     * 构建附件树目录并默认选中对应节点
     * 一级：单据信息（单据编号）
     * 二级：该单据下所有附件列表
     * 默认定位到传入的选中附件
     */
    private void buildAttachmentTree() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String attachmentDataStr = (String) formShowParameter.getCustomParam("attachmentData");
        String poolNoMapStr = (String) formShowParameter.getCustomParam("poolNoMap");
        // Without attachment data no tree is built and the panels keep their initial state.
        if (StringUtils.isEmpty(attachmentDataStr)) {
            log.warn("attachmentData param is empty, cannot build tree");
            return;
        }

        // 解析⽤于构造树的附件数据、报账单编号信息
        List<Map<String, Object>> attachmentDataList = JSON.parseObject(attachmentDataStr,
                new TypeReference<List<Map<String, Object>>>() { }, new Feature[0]);
        // Bill numbers are optional; without them each root node falls back to showing the pool
        // id.
        Map<String, String> poolNoMap = new HashMap<>(4);
        if (StringUtils.isNotEmpty(poolNoMapStr)) {
            poolNoMap = JSON.parseObject(poolNoMapStr, new TypeReference<Map<String, String>>() { },
                    new Feature[0]);
        }

        if (attachmentDataList.isEmpty()) {
            return;
        }

        TreeView treeView = this.getControl(TREE_VIEW_KEY);
        if (treeView == null) {
            log.warn("TreeView control not found: {}", TREE_VIEW_KEY);
            return;
        }

        // 按报账单为第一级分组
        LinkedHashMap<String, List<Integer>> poolAttachmentMap = new LinkedHashMap<>(4);
        for (int i = 0; i < attachmentDataList.size(); i++) {
            Map<String, Object> att = attachmentDataList.get(i);
            Object poolId = att.get("poolId");
            // Attachments without a poolId are all gathered under one unknown group.
            String poolIdStr = poolId != null ? poolId.toString() : "unknown";
            poolAttachmentMap.computeIfAbsent(poolIdStr, k -> new ArrayList<>(4)).add(i);
        }

        int rootIndex = 0;
        for (Map.Entry<String, List<Integer>> entry : poolAttachmentMap.entrySet()) {
            String poolId = entry.getKey();
            List<Integer> attachIndexes = entry.getValue();
            // Root ids count pools in map order; findParentNodeId repeats the same counting, so
            // both loops must walk the map identically.
            String rootNodeId = "pool_" + rootIndex;
            String billNo = poolNoMap.getOrDefault(poolId, poolId);
            TreeNode rootNode = new TreeNode(null, rootNodeId, billNo);
            treeView.addNode(rootNode);

            // 创建当前⼀级结点下的附件⼆级结点
            for (Integer attIndex : attachIndexes) {
                Map<String, Object> att = attachmentDataList.get(attIndex);
                // Leaf text is the name followed by the formatted size in brackets, for example
                // report.pdf (1.5 KB).
                String leafText = getAttachmentName(att) + " (" + formatFileSize(att) + ")";
                String leafNodeId = NODE_PREFIX_ATT + attIndex;
                TreeNode leafNode = new TreeNode(rootNodeId, leafNodeId, leafText);
                treeView.addNode(leafNode);
            }

            treeView.expand(rootNodeId);
            rootIndex++;
        }

        // 选中查看指定的附件
        String selectedIndexStr = (String) formShowParameter.getCustomParam("selectedIndex");
        if (StringUtils.isNotEmpty(selectedIndexStr)) {
            int selectedIndex = Integer.parseInt(selectedIndexStr);
            if (selectedIndex >= 0 && selectedIndex < attachmentDataList.size()) {
                String selectedNodeId = NODE_PREFIX_ATT + selectedIndex;
                String parentNodeId = findParentNodeId(selectedIndex, poolAttachmentMap);
                Map<String, Object> selectedAtt = attachmentDataList.get(selectedIndex);
                // The focus node is rebuilt with the same parent and id as the leaf added above so
                // the tree can locate that leaf.
                TreeNode focusNode = new TreeNode(parentNodeId, selectedNodeId, getAttachmentName(selectedAtt));
                treeView.focusNodeWithoutChildren(focusNode);
            }
        }
    }

    /**
     * 树形结点点击事件：点击叶子结点时加载预览
     * 非叶子结点（父结点）点击不做预览
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        // 只有附件结点（以 att_ 开头）才进行预览
        if (nodeId == null || !nodeId.startsWith(NODE_PREFIX_ATT)) {
            return;
        }

        // A node id whose suffix is not a number is ignored.
        int attIndex;
        try {
            attIndex = Integer.parseInt(nodeId.substring(NODE_PREFIX_ATT.length()));
        } catch (NumberFormatException e) {
            return;
        }

        // 从表单参数中获取树形结构用于构造的附件数据
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String attachmentDataStr = (String) formShowParameter.getCustomParam("attachmentData");
        if (StringUtils.isEmpty(attachmentDataStr)) {
            return;
        }

        // 解析当前点击项附件数据，执行附件预览
        List<Map<String, Object>> attachments = JSON.parseObject(attachmentDataStr,
                new TypeReference<List<Map<String, Object>>>() { }, new Feature[0]);
        if (attIndex >= 0 && attIndex < attachments.size()) {
            Map<String, Object> att = attachments.get(attIndex);
            loadPreview(att);
        }
    }

    /**
     * 加载附件预览
     */
    private void loadPreview(Map<String, Object> att) {
        // An attachment with neither previewurl nor url yields an empty string, and only a tip is
        // shown while the panels stay as they were.
        String previewUrl = getPreviewUrl(att);
        if (StringUtils.isEmpty(previewUrl)) {
            this.getView().showTipNotification("no preview url.");
            return;
        }

        // 根据文件扩展名判断是否支持预览，支持则在iframe中展示
        String name = att.get("name") != null ? att.get("name").toString() : "";
        String ext = getFileExtension(name).toLowerCase();
        if (isSupportedPreviewType(ext)) {
            IFrame iframe = this.getControl(IFRAME_KEY);
            // If the iframe control is missing, the click has no visible effect.
            if (iframe != null) {
                iframe.setSrc(previewUrl);
                this.getView().setVisible(true, PREVIEW_CONTAINER);
                this.getView().setVisible(false, NO_DATA_CONTAINER);
            }
        } else {
            // 不支持的文档类型隐藏预览区域并提示
            this.getView().setVisible(false, PREVIEW_CONTAINER);
            this.getView().setVisible(true, NO_DATA_CONTAINER);
            this.getView().showTipNotification("unsupported preview type: " + ext);
        }
    }

    /**
     * 获取预览链接
     */
    private String getPreviewUrl(Map<String, Object> att) {
        // previewurl is used when it has text; otherwise url, and an empty string when neither
        // exists.
        Object previewUrl = att.get("previewurl");
        if (previewUrl != null && StringUtils.isNotEmpty(previewUrl.toString())) {
            return previewUrl.toString();
        }
        Object url = att.get("url");
        return url != null ? url.toString() : "";
    }

    /**
     * 判断文件类型是否支持预览
     */
    private boolean isSupportedPreviewType(String ext) {
        // Any extension not listed here, including an empty one, is reported as unsupported.
        switch (ext) {
            case "txt":
            case "json":
            case "png":
            case "jpg":
            case "jpeg":
            case "gif":
            case "pdf":
            case "xls":
            case "xlsx":
                return true;
            default:
                return false;
        }
    }

    /**
     * 获取文件扩展名
     */
    private String getFileExtension(String name) {
        // A dot at position 0 or at the very end gives no extension: report.PDF yields PDF, while
        // .profile and report. yield an empty string.
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < name.length() - 1) {
            return name.substring(dotIndex + 1);
        }
        return "";
    }

    /**
     * 根据附件索引查找其所属的报账单（⼀级结点）ID
     *
     * @param attachIndex      附件索引, 全局递增
     * @param poolAttachmentMap 按报账单分组的附件索引映射, LinkedHashMap, key为报账单ID, value为该报账单下的附件索引列表
     * @return 找到时返回所属一级结点ID, 否则返回null
     */
    private String findParentNodeId(int attachIndex,
                                    LinkedHashMap<String, List<Integer>> poolAttachmentMap) {
        // Counts roots in the same order as buildAttachmentTree, so the nth map entry matches
        // pool_n; null comes back only when no group holds the index.
        int rootIndex = 0;
        for (Map.Entry<String, List<Integer>> entry : poolAttachmentMap.entrySet()) {
            if (entry.getValue().contains(attachIndex)) {
                return "pool_" + rootIndex;
            }
            rootIndex++;
        }
        return null;
    }

    /**
     * 获取附件名称
     */
    private String getAttachmentName(Map<String, Object> att) {
        Object name = att.get("name");
        return name != null ? name.toString() : "";
    }

    /**
     * 格式化文件大小（将字节大小转换为合适单位的显示文本）
     */
    private String formatFileSize(Map<String, Object> att) {
        // The size may arrive as a number or as text; text that is not a whole number is shown as
        // it is, and a missing size gives an empty string.
        Object sizeObj = att.get("size");
        if (sizeObj == null) {
            return "";
        }
        long size;
        if (sizeObj instanceof Number) {
            size = ((Number) sizeObj).longValue();
        } else {
            try {
                size = Long.parseLong(sizeObj.toString());
            } catch (NumberFormatException e) {
                return sizeObj.toString();
            }
        }

        // Sizes under 1024 show as bytes, under 1024 times 1024 as kilobytes, otherwise as
        // megabytes with one decimal: 500 gives 500 B, 1536 gives 1.5 KB and 3145728 gives 3.0 MB.
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.1f KB", size / 1024.0);
        } else {
            return String.format("%.1f MB", size / (1024.0 * 1024));
        }
    }
}
