/*
 * Collects the attachments of billing pools and opens the attachment preview form in a new window.
 * Attachments from all pools are joined into one list in poolIds order, each tagged with its
 * poolId. That list is passed as JSON together with a map from pool id text to bill number and the
 * index of the attachment to focus, and the preview form builds its tree from exactly these
 * parameters.
 */
package kd.fi.er.formplugin.billingpool;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>报账单附件预览工具类</p>
 */
public class PoolAttachmentUtils {

    private static final Log log = LogFactory.getLog(PoolAttachmentUtils.class);

    private PoolAttachmentUtils() {
    }

    /**
     * 打开单张报账单全部附件预览
     * 如果附件标签为空，阻断并弹出“账单无关联附件”
     *
     * @param view       当前表单视图
     * @param poolId     报账单主键
     */
    public static void openAttachmentPreview(IFormView view, Long poolId) {
        // A single pool opens with its first attachment selected.
        List<Long> poolIds = new ArrayList<>(1);
        poolIds.add(poolId);
        openAttachmentPreview(view, poolIds, 0);
    }

    /**
     * 打开多张报账单附件预览（新标签页）
     * 支持选择定位特定附件
     * 如果附件标签为空，阻断并弹出“账单无关联附件”
     *
     * @param view           当前表单视图
     * @param poolIds        报账单主键
     * @param selectedIndex  指定附件索引
     */
    public static void openAttachmentPreview(IFormView view, List<Long> poolIds, int selectedIndex) {
        // 加载报账单id，对应单据编号，获取关联的附件
        if (CollectionUtils.isEmpty(poolIds)) {
            view.showTipNotification("no billingPool.");
            return;
        }
        // When no pool has any attachment, the form is not opened and a message is shown instead.
        List<Map<String, Object>> allAttachments = loadAllAttachments(poolIds);
        if (allAttachments.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("账单无关联附件",
                    "ER-D-235820", "fi-er-formplugin", new Object[0]));
            return;
        }

        // 构造新标签页展示的预览参数
        Map<Long, String> poolNoMap = queryBillingPoolNos(poolIds);
        // Keys become strings because the preview form looks bill numbers up by the poolId text.
        Map<String, String> poolNoMapStr = new HashMap<>(poolNoMap.size());
        for (Map.Entry<Long, String> entry : poolNoMap.entrySet()) {
            poolNoMapStr.put(String.valueOf(entry.getKey()), entry.getValue());
        }

        FormShowParameter previewParam = new FormShowParameter();
        previewParam.setFormId("er_poolattachtpreview");
        previewParam.getOpenStyle().setShowType(ShowType.NewWindow);
        previewParam.setCustomParam("attachmentData", JSON.toJSONString(allAttachments));
        previewParam.setCustomParam("poolNoMap", JSON.toJSONString(poolNoMapStr));
        // Passed as text because the preview form reads it as a string and parses it; the index
        // counts across all pools in poolIds order.
        previewParam.setCustomParam("selectedIndex", String.valueOf(selectedIndex));
        view.showForm(previewParam);
    }

    /**
     * 遍历报账单查询各自的附件并累积到一个列表
     *
     * @param poolIds 报账单主键
     */
    private static List<Map<String, Object>> loadAllAttachments(List<Long> poolIds) {
        List<Map<String, Object>> allAttachments = new ArrayList<>(8);
        for (Long poolId : poolIds) {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(
                    "er_billingpool", poolId, "attachmentpanel", false);
            if (CollectionUtils.isNotEmpty(attachments)) {
                for (Map<String, Object> att : attachments) {
                    // Each returned map is tagged with its pool id, which the preview form uses to
                    // group attachments under one root node per pool.
                    att.put("poolId", poolId);
                    allAttachments.add(att);
                }
            }
        }
        return allAttachments;
    }

    /**
     * 查询报账单id-单据编号映射
     *
     * @param poolIds 报账单主键集合
     */
    private static Map<Long, String> queryBillingPoolNos(List<Long> poolIds) {
        Map<Long, String> result = new HashMap<>(poolIds.size());
        QFilter filter = new QFilter("id", "in", poolIds);
        // try-with-resources closes the DataSet; pools without a row are absent from the map, and
        // the preview then shows their id instead of a bill number.
        try (DataSet ds = QueryServiceHelper.queryDataSet("PoolAttachmentUtils_queryPoolNo",
                "er_billingpool", "id,billno", new QFilter[]{filter}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                result.put(row.getLong("id"), row.getString("billno"));
            }
        }
        return result;
    }
}
