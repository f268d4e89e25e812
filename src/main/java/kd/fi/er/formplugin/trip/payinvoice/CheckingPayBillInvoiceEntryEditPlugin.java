/*
 * Handles two toolbar actions on the entry grid of a checking pay bill: copying invoice images of
 * the selected entry rows into the attachment panel, and sending the selected rows' invoices to an
 * invoice cloud for recognition. beforeItemClick validates the selection and opens a modal
 * progress form. itemClick then runs the work on a background thread. That work reports back only
 * through the page cache keys "type", "task_percent", "success", "remind" and "error". For invoice
 * upload, the selected rows are sorted into groups (siftData) and sent to the Xh or the Aws
 * recognition path. The invoice numbers found are then queried by serial number, and the upload
 * flags and invoice numbers are written back onto the grid rows by row index. afterUpload and
 * afterRemove keep annexnum equal to the panel's attachment count.
 */
package kd.fi.er.formplugin.trip.payinvoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripInvoiceUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.attachment.AttachmentData;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.tripbusi.ImportInvoiceForCheckingPayBillPlugin;
import kd.fi.er.formplugin.trip.util.InvoiceByTripUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅付款申请单 分录
 */
public class CheckingPayBillInvoiceEntryEditPlugin extends ImportInvoiceForCheckingPayBillPlugin
        implements IBillPlugin, RowClickEventListener, UploadListener {

    private static final Log logger = LogFactory.getLog(CheckingPayBillInvoiceEntryEditPlugin.class);

    /**
     * Toolbar item key for copying invoice images into the attachment panel. beforeItemClick and
     * itemClick both compare against it.
     */
    private static final String UPLOAD_INVOICE_ATTACHMENT = "uploadinvoiceattachment";

    /**
     * Toolbar item key for uploading invoices to the invoice cloud. Any other key that reaches
     * itemClick's else branch still starts a background task, but that task does nothing unless
     * the key equals this one.
     */
    private static final String ONC_CLICK_UPLOAD_INVOICE = "oneclickuploadinvoice";

    /**
     * Listens to the advcontoolbarap toolbar so beforeItemClick and itemClick receive its items.
     * It also registers this plugin as the attachment panel's upload listener, which is what makes
     * afterUpload and afterRemove fire.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] { "advcontoolbarap" });
        AttachmentPanel attachmentPanel = (AttachmentPanel)getView().getControl("attachmentpanel");
        attachmentPanel.addUploadListener(this);
    }

    /**
     * Validates before the click is handled and cancels it with a notification on failure. For the
     * invoice key the checks run in this order: the invoice cloud must be configured for the cost
     * company, at least one row must be selected, and at least one selected row must not yet have
     * isuploadinvoicecloud set. The progress form opens only when nothing was cancelled.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        IFormView view = getView();
        IDataModel model = getModel();
        EntryGrid entryGrid = (EntryGrid)view.getControl("entryentity");
        int[] rowIndexs = entryGrid.getSelectRows();
        if (StringUtils.equals(UPLOAD_INVOICE_ATTACHMENT, itemKey)) {
            if (rowIndexs == null || rowIndexs.length == 0) {
                view.showErrorNotification(ResManager.loadKDString("请先选择结算单明细，再点击“一键上传发票影像附件”操作项。",
                    "CheckingPayBillEditPlugin_1", "fi-er-formplugin", new Object[0]));
                evt.setCancel(Boolean.TRUE);
            }
        } else if (StringUtils.equals(ONC_CLICK_UPLOAD_INVOICE, itemKey)) {
            // 点击【一键上传发票】按钮时，需要校验是否开通发票云--开通发票云才享有此功能
            DynamicObject costCompanyDO = this.getCostCompanyDO();
            // A null config means the cost company has no invoice cloud configuration, so the
            // action is refused before the selection is even looked at.
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompanyDO));
            if (config == null) {
                view.showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。",
                    "CheckingPayBillEditPlugin_7", "fi-er-formplugin", new Object[0]));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            if (rowIndexs == null || rowIndexs.length == 0) {
                view.showErrorNotification(ResManager.loadKDString("请先选择结算单明细，再点击“一键上传发票”操作项。",
                    "CheckingPayBillEditPlugin_2", "fi-er-formplugin", new Object[0]));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            List<DynamicObject> validateList = Lists.newArrayListWithExpectedSize(16);
            for (int rowIndex : rowIndexs) {
                DynamicObject dynamicObject = entryEntity.get(rowIndex);
                validateList.add(dynamicObject);
            }
            // Keeps only rows not yet uploaded. For example, if rows 0 and 2 are selected and both
            // already carry the flag, the list is empty and the click is cancelled.
            List<DynamicObject> resultList =
                validateList.stream().filter(dynamicObject -> !dynamicObject.getBoolean("isuploadinvoicecloud"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(resultList)) {
                view.showErrorNotification(ResManager.loadKDString(
                    "所选数据均已上传发票云，请选择未上传发票的结算单明细（“上传发票云”为“否”）。", "CheckingPayBillEditPlugin_3",
                    "fi-er-formplugin", new Object[0]));
                evt.setCancel(Boolean.TRUE);
            }
        }
        // The progress form is modal and needs a callback. It follows the task through the page
        // cache, where task_percent "100" marks the end, so it must open here, before itemClick
        // starts the worker.
        if (!evt.isCancel() && StringUtils.equalsAny(itemKey, ONC_CLICK_UPLOAD_INVOICE, UPLOAD_INVOICE_ATTACHMENT)) {
            // 点击一键上传发票影像/附件按钮后弹出进度框，进度通过页面缓存中的task_percent传递，100表示进度条已经结束
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("formId", "er_progressbar");
            paramMap.put("showType", ShowType.Modal);
            paramMap.put("needCallBack", Boolean.TRUE);
            ShowPageUtils.showWebForm(paramMap, this);
        }
    }

    /**
     * The view, page cache and client context path are captured on the request thread because the
     * work runs through ThreadService on another thread. The worker re-applies the context path to
     * its own RequestContext. Each branch writes "type", then exactly one of success, remind or
     * error. It writes task_percent "100" in finally, so the progress form closes even when the
     * task throws.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        IFormView view = getView();
        IPageCache pageCache = getPageCache();
        RequestContext rc = RequestContext.get();
        String clientFullContextPath = rc.getClientFullContextPath();
        if (StringUtils.equals(UPLOAD_INVOICE_ATTACHMENT, itemKey)) {
            ThreadService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        RequestContext context = RequestContext.get();
                        context.setClientFullContextPath(clientFullContextPath);
                        // 标志位，代表是一键上传发票影像文件
                        pageCache.put("type", "attach");
                        // The count is the number of attachment entries prepared by
                        // finalUploadImage. Zero yields a reminder to upload by hand, and any
                        // positive count yields success.
                        int count = uploadImageInfoToAttr();
                        if (count == 0) {
                            pageCache.put("remind",
                                    ResManager.loadKDString("暂无相应发票影像文件，请重试或手动上传附件。",
                                            "CheckingPayBillEditPlugin_9", "fi-er-formplugin", new Object[0]));
                        } else if (count > 0) {
                            pageCache.put("success",
                                    ResManager.loadKDString("一键上传发票影像附件成功。", "CheckingPayBillEditPlugin_8",
                                            "fi-er-formplugin", new Object[0]));
                        }
                    } catch (Exception e) {
                        logger.error("一键上传发票附件失败:", e);
                        String msg =
                            String.format(ResManager.loadKDString("一键上传失败，请查询日志。TraceId：%1$s。", "CheckingBillEdit_7",
                                "fi-er-formplugin", new Object[0]), RequestContext.get().getTraceId());
                        pageCache.put("error", msg);
                    } finally {
                        pageCache.put("task_percent", "100");
                    }
                }
            }, TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
        } else {
            ThreadService.execute(new Runnable() {
                @Override
                public void run() {
                    if (StringUtils.equals(ONC_CLICK_UPLOAD_INVOICE, itemKey)) {
                        try {
                            logger.info("当前线程的traceId  {}", RequestContext.get().getTraceId());
                            // 标志位，代表是一键上传发票
                            pageCache.put("type", "invoice");
                            // The Xh/Aws switch is read once, before processing, and picks which
                            // recognition path runs below.
                            boolean enableXhInvoiceCloud = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
                            // 分录上选中的数据各自在分录上的位置
                            Map<Integer, DynamicObject> indexAndData = Maps.newHashMapWithExpectedSize(16);
                            // Fills indexAndData with grid row index mapped to entry row for
                            // selected rows not yet uploaded. The write-back steps later use those
                            // indexes to call model.setValue on the right rows.
                            List<DynamicObject> waitSiftData = getSelectedDatas(indexAndData);
                            logger.info("等待筛选的分录数据长度:{}", waitSiftData.size());
                            // 在分录上选中的数据，一类出差申请识别发票 一类月结账单识别发票
                            Map<String, Set<DynamicObject>> resultMap = siftData(waitSiftData);
                            // 计算总数
                            int size = getTotal(resultMap);
                            Map<String, Set<DynamicObject>> waitUpdateEntryMap = Maps.newHashMapWithExpectedSize(16);
                            // invoiceFunction changes resultMap in place: identifyFail shrinks to
                            // the rows it could not recognize, and those it did recognize move
                            // into identifySuccess. It also fills waitUpdateEntryMap, so the Xh or
                            // Aws call that follows sees the updated groups. The counts reported
                            // to the user come from that later call.
                            Map<String, Integer> resultCountMap = invoiceFunction(resultMap, waitUpdateEntryMap);
                            if (enableXhInvoiceCloud) {
                                resultCountMap = XhInvoiceFunction(resultMap, waitUpdateEntryMap);
                            } else {
                                resultCountMap = AwsInvoiceFunction(resultMap, waitUpdateEntryMap);
                            }
                            // Flags are written first, then invoice numbers. Both walk only the
                            // selected rows in indexAndData, except that updateEntryInvoiceNos
                            // also covers every travelbill row.
                            updateEntryDatas(waitUpdateEntryMap, indexAndData);
                            updateEntryInvoiceNos(indexAndData);
                            // Worked example: with size 5 and success 3, the message reports 3
                            // successes and 2 failures. When success equals size, the shorter
                            // success text replaces it and goes under "success" instead of
                            // "remind".
                            String errorMsg = String.format(ResManager.loadKDString(
                                "一键上传发票成功%1$s条，失败%2$s条；请到【机票/火车结算单】列表页筛选出未识别成功的发票进行手动识别（通过“发票识别成功”字段进行筛选）后再次一键上传发票，或手动导入发票。",
                                "CheckingPayBillEditPlugin_4", "fi-er-formplugin", new Object[0]),
                                resultCountMap.get("success"), (size - resultCountMap.get("success")));
                            // 全部上传成功的情况
                            if (size == resultCountMap.get("success")) {
                                errorMsg = ResManager.loadKDString("一键上传发票成功。", "CheckingPayBillEditPlugin_5",
                                    "fi-er-formplugin", new Object[0]);
                                pageCache.put("success", errorMsg);
                            } else {
                                pageCache.put("remind", errorMsg);
                            }
                        } catch (Exception e) {
                            logger.error("一键上传发票失败:", e);
                            String msg = String.format(
                                ResManager.loadKDString("一键上传失败，请查询日志。TraceId：%1$s。", "CheckingBillEdit_7",
                                    "fi-er-formplugin", new Object[0]), RequestContext.get().getTraceId());
                            pageCache.put("error", msg);
                        } finally {
                            // 结束进度条
                            pageCache.put("task_percent", "100");
                            view.getActionResult();
                        }
                    }
                }
            }, TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
        }
    }

    /**
     * Runs InvoiceByTripUtils.callInvoiceBool on the identifyFail group only. The returned tuple
     * holds item1 (serial numbers), item2 (successes) and item3 (failures). identifyFail is
     * replaced by item3, and item2 is merged into identifySuccess, or becomes identifySuccess if
     * that key is absent. dealResult records the outcome in waitUpdateEntryMap. With no
     * identifyFail key, the returned counts are 0 and 0.
     */
    private Map<String, Integer> invoiceFunction(Map<String, Set<DynamicObject>> resultMap,
            Map<String, Set<DynamicObject>> waitUpdateEntryMap) throws Exception {
        Map<String, Integer> resultCountMap = Maps.newHashMapWithExpectedSize(2);
        int totalSuccessCount = 0;
        int totalFailCount = 0;
        // 用来存放一类出差申请的机票/火车票，识别成功后的数据标识
        Set<DynamicObject> totalIdentifySuccess = Sets.newHashSetWithExpectedSize(16);
        if (null != resultMap.get("identifyFail")) {
            // 需调用识别结算单发票的发票数据
            Set<DynamicObject> identifyFail = resultMap.get("identifyFail");
            logger.info("identifyFail size{}", identifyFail.size());
            ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple =
                InvoiceByTripUtils.callInvoiceBool(identifyFail);
            int successCount = resultTuple.item2.size();
            // Replacing the group keeps later recognition calls from retrying rows this call
            // already recognized.
            resultMap.put("identifyFail", resultTuple.item3);
            totalSuccessCount = Integer.sum(totalSuccessCount, successCount);
            totalFailCount = Integer.sum(totalFailCount, resultTuple.item3.size());
            // 处理成功和失败的数据
            InvoiceByTripUtils.dealResult(waitUpdateEntryMap, totalIdentifySuccess, resultTuple);
            // 将识别成功的数据合并到identifySuccess中，供后续调用接口
            if (null != resultMap.get("identifySuccess")) {
                Set<DynamicObject> identifySuccess = resultMap.get("identifySuccess");
                identifySuccess.addAll(resultTuple.item2);
                resultMap.put("identifySuccess", identifySuccess);
            } else {
                resultMap.put("identifySuccess", resultTuple.item2);
            }
        }
        resultCountMap.put("success", totalSuccessCount);
        resultCountMap.put("fail", totalFailCount);
        return resultCountMap;
    }

    /**
     * Adds up the group sizes across every key. For example, identifySuccess 2, identifyFail 3 and
     * identifyFail_checking 1 give 6.
     */
    private int getTotal(Map<String, Set<DynamicObject>> resultMap) {
        int count = 0;
        for (Set<DynamicObject> value : resultMap.values()) {
            count = Integer.sum(count, value.size());
        }
        logger.info("当前识别总数:{}", count);
        return count;
    }

    /**
     * Aws path. Rows under identifyFail_checking go through the month-bill handling. Rows under
     * every other key (identifySuccess and identifyFail) go through the per-ticket handling, and
     * both call callInvoiceCloudApi with xhEnable false. Success is the size of the "monthbill"
     * set plus the rows dealResult added to totalIdentifySuccess. Fail is the absolute difference
     * between entries.size() and that success total. The collected serial numbers are then queried
     * so the recognized invoices are processed.
     */
    private Map<String, Integer> AwsInvoiceFunction(Map<String, Set<DynamicObject>> resultMap,
            Map<String, Set<DynamicObject>> waitUpdateEntryMap) throws Exception {
        int totalSuccessCount = 0;
        int totalFailCount = 0;
        int totalCount = 0;
        // 用来存放一类出差申请的机票/火车票，识别成功后的数据标识
        Set<DynamicObject> totalIdentifySuccess = Sets.newHashSetWithExpectedSize(16);
        // 调用云接口数据 结算单
        Set<DynamicObject> waitCallInvoiceCloudApiData = Sets.newHashSetWithExpectedSize(16);
        // 调用云接口数据 月结账单
        Set<DynamicObject> waitCallInvoiceCloudApiByCheckingData = Sets.newHashSetWithExpectedSize(16);
        Set<Map.Entry<String, Set<DynamicObject>>> entries = resultMap.entrySet();
        // 调用完识别,需要重新调用查询接口的数据包号
        Set<String> serialNos = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<String, Set<DynamicObject>> entry : entries) {
            String key = entry.getKey();
            if ("identifyFail_checking".equalsIgnoreCase(key)) {
                // 月账单数据自己的处理方法
                waitCallInvoiceCloudApiByCheckingData.addAll(entry.getValue());
            } else {
                waitCallInvoiceCloudApiData.addAll(entry.getValue());
            }
        }
        // 机票/火车票数据调用AWS的接口识别
        serialNos.addAll(dealAwsInvoiceCloud(waitUpdateEntryMap, totalIdentifySuccess, waitCallInvoiceCloudApiData));
        // 走月账单的处理方法
        serialNos.addAll(dealAwsInvoiceCloud(waitUpdateEntryMap, waitCallInvoiceCloudApiByCheckingData, false));
        if (null != waitUpdateEntryMap.get("monthbill")) {
            // 成功的月账单数据
            Set<DynamicObject> monthbill = waitUpdateEntryMap.get("monthbill");
            if (CollectionUtils.isNotEmpty(monthbill)) {
                totalSuccessCount = Integer.sum(monthbill.size(), totalSuccessCount);
            }
        }
        totalCount = entries.size();
        int successSize = totalIdentifySuccess.size();
        totalSuccessCount = Integer.sum(totalSuccessCount, successSize);
        totalFailCount = Integer.sum(totalFailCount, Math.abs(totalCount - totalSuccessCount));
        logger.info("AWS总数量:{} 成功数量:{} 失败数量:{}", totalCount, totalSuccessCount, totalFailCount);
        // 用数据包号调用查询接口
        callInvoiceCloudQueryApi(serialNos, false);
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(2);
        countMap.put("success", totalSuccessCount);
        countMap.put("fail", totalFailCount);
        return countMap;
    }

    /**
     * 处理AWS识别月账单发票
     *
     * @param waitUpdateEntryMap
     * @param waitCallInvoiceCloudApiByCheckingData
     * @param flag
     * @return 返回调用完接口之后的查询接口要用的数据包号
     */
    private Set<String> dealAwsInvoiceCloud(Map<String, Set<DynamicObject>> waitUpdateEntryMap,
            Set<DynamicObject> waitCallInvoiceCloudApiByCheckingData, Boolean flag) {
        if (!flag) {
            // 调用AWS接口
            ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple =
                callInvoiceCloudApi(waitCallInvoiceCloudApiByCheckingData, true, false);
            Set<DynamicObject> successDatas = resultTuple.item2;
            waitUpdateEntryMap.put("monthbill", Sets.newHashSet(successDatas));
            return resultTuple.item1;
        }
        return new HashSet<>();
    }

    /**
     * 处理AWS识别机票/火车票发票
     * 
     * @param waitUpdateEntryMap
     * @param totalIdentifySuccess
     * @param identifyData
     * @return 返回调用完接口之后的查询接口要用的数据包号
     */
    private Set<String> dealAwsInvoiceCloud(Map<String, Set<DynamicObject>> waitUpdateEntryMap,
            Set<DynamicObject> totalIdentifySuccess, Set<DynamicObject> identifyData) {
        // 调用AWS接口
        ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple =
            callInvoiceCloudApi(identifyData, true, false);
        // 处理成功和失败的数据
        InvoiceByTripUtils.dealResult(waitUpdateEntryMap, totalIdentifySuccess, resultTuple);
        return resultTuple.item1;
    }

    /**
     * Xh path. Three groups are handled in order. Rows already recognized count as successes
     * immediately and are stored under "checkingbill", with their non-empty serialno values
     * collected. identifyFail is recognized with setProp true. identifyFail_checking is recognized
     * with setProp false, and its successes replace "monthbill". All serial numbers are then
     * queried in one call with xhEnable true.
     */
    private Map<String, Integer> XhInvoiceFunction(Map<String, Set<DynamicObject>> resultMap,
            Map<String, Set<DynamicObject>> waitUpdateEntryMap) throws Exception {
        int totalSuccessCount = 0;
        int totalFailCount = 0;
        Set<DynamicObject> totalIdentifySuccess = Sets.newHashSetWithExpectedSize(16);
        // 查询接口参数
        Set<String> serialNos = Sets.newHashSetWithExpectedSize(16);
        // 已识别成功的数据，放到waitUpdateEntryMap，并收集其数据包号
        if (resultMap.containsKey("identifySuccess")) {
            Set<DynamicObject> identifySuccess = resultMap.get("identifySuccess");
            logger.info("identifySuccess size{}", identifySuccess.size());
            totalSuccessCount = Integer.sum(totalSuccessCount, identifySuccess.size());
            // The set is stored by reference, so updateEntryDatas later reads these same row
            // objects when it matches ordernum values.
            waitUpdateEntryMap.put("checkingbill", identifySuccess);
            serialNos.addAll(identifySuccess.stream()
                .filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("serialno")))
                .map(dynamicObject -> dynamicObject.getString("serialno")).collect(Collectors.toSet()));
            // 表单的封装成功数据
            totalIdentifySuccess.addAll(identifySuccess);
        }
        if (null != resultMap.get("identifyFail")) {
            // 需调用识别结算单发票的发票数据
            Set<DynamicObject> identifyFail = resultMap.get("identifyFail");
            logger.info("identifyFail size{}", identifyFail.size());
            ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple =
                callInvoiceCloudApi(identifyFail, true, true);
            int successCount = resultTuple.item2.size();
            totalSuccessCount = Integer.sum(totalSuccessCount, successCount);
            totalFailCount = Integer.sum(totalFailCount, resultTuple.item3.size());
            // 处理成功和失败的数据
            InvoiceByTripUtils.dealResult(waitUpdateEntryMap, totalIdentifySuccess, resultTuple);
            serialNos.addAll(resultTuple.item1);
        }
        // 月账单数据
        if (null != resultMap.get("identifyFail_checking")) {
            Set<DynamicObject> identifyFail = resultMap.get("identifyFail_checking");
            logger.info("identifyFail_checking size{}", identifyFail.size());
            ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple =
                callInvoiceCloudApi(identifyFail, false, true);
            Set<DynamicObject> successDatas = resultTuple.item2;
            waitUpdateEntryMap.put("monthbill", successDatas);
            totalSuccessCount = Integer.sum(totalSuccessCount, successDatas.size());
            totalFailCount = Integer.sum(totalFailCount, resultTuple.item3.size());
            serialNos.addAll(resultTuple.item1);
        }
        callInvoiceCloudQueryApi(serialNos, true);
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(2);
        countMap.put("success", totalSuccessCount);
        countMap.put("fail", totalFailCount);
        return countMap;
    }

    /**
     * Fills invoice numbers in two passes from the invoice numbers on this bill's invoiceentry.
     * First, every travelbill row (not only the selected ones) whose ticketnum is among those
     * numbers receives it as invoicenum and invoicenum_tag. That number is then removed from the
     * pool, so it is used at most once. This pass sets the row object only and does not call
     * model.setValue. The remaining pool is then matched against whole checking bills for the
     * selected non-travel rows.
     */
    private void updateEntryInvoiceNos(Map<Integer, DynamicObject> indexAndData) {
        IDataModel model = getModel();
        DynamicObjectCollection invoiceentry = model.getEntryEntity("invoiceentry");
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        // With no invoice rows or no entry rows there is nothing to match, so neither pass runs.
        if (CollectionUtils.isEmpty(invoiceentry) || CollectionUtils.isEmpty(entryentity)) {
            return;
        }
        // 一类出差申请的机票发票
        Set<DynamicObject> travelbill = entryentity.stream()
            .filter(dynamicObject -> dynamicObject.getBoolean("travelbill")).collect(Collectors.toSet());
        Set<String> invoiceNos =
            invoiceentry.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("invoiceno")))
                .map(dynamicObject -> dynamicObject.getString("invoiceno")).collect(Collectors.toSet());
        for (Iterator<DynamicObject> iterator = travelbill.iterator(); iterator.hasNext();) {
            DynamicObject dynamicObject = iterator.next();
            String ticketnum = dynamicObject.getString("ticketnum");
            if (!invoiceNos.contains(ticketnum)) {
                continue;
            }
            dynamicObject.set("invoicenum", ticketnum);
            dynamicObject.set("invoicenum_tag", ticketnum);
            invoiceNos.remove(ticketnum);
        }
        // 前面只更新的是出差申请的机票/火车票，这里补齐非出差申请的分录发票号
        DynamicObject[] load = BusinessDataServiceHelper.load("er_checkingbill",
            "id,billno,invoiceentry.invoiceno", new QFilter[] {new QFilter("invoiceentry.invoiceno", "in", invoiceNos)});
        if (load == null || load.length == 0) {
            return;
        }
        // Map<结算单主表单据编号,结算单发票分录中的发票编号>
        Map<String, Set<String>> invoiceNoMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : load) {
            String billno = dynamicObject.getString("billno");
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("invoiceentry");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                continue;
            }
            Set<String> invoiceNoSet = dynamicObjectCollection.stream()
                .filter(object -> StringUtils.isNotEmpty(object.getString("invoiceno")))
                .map(object -> object.getString("invoiceno")).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(invoiceNoSet)) {
                continue;
            }
            invoiceNoMap.put(billno, invoiceNoSet);
        }
        Set<Map.Entry<Integer, DynamicObject>> entries = indexAndData.entrySet();
        for (Map.Entry<Integer, DynamicObject> entry : entries) {
            DynamicObject dynamicObject = entry.getValue();
            // 一类出差申请的之前已经更新过了直接跳过
            if (dynamicObject.getBoolean("travelbill")) {
                continue;
            }
            String checkingBillno = dynamicObject.getString("checkingbillno");
            if (!invoiceNoMap.containsKey(checkingBillno)) {
                continue;
            }
            Set<String> entryInvoiceNos = invoiceNoMap.get(checkingBillno);
            if (CollectionUtils.isEmpty(entryInvoiceNos)) {
                continue;
            }
            // 取两者交集
            entryInvoiceNos.retainAll(invoiceNos);
            dynamicObject.set("invoicenum", entryInvoiceNos.stream().findFirst().get());
            dynamicObject.set("invoicenum_tag", String.join(",", entryInvoiceNos));
            // 同时更新动态模型里面的值
            model.setValue("invoicenum", entryInvoiceNos.stream().findFirst().get(), entry.getKey());
            model.setValue("invoicenum_tag", String.join(",", entryInvoiceNos), entry.getKey());
        }
    }

    /**
     * waitSiftData here is the row-index map from getSelectedDatas. The "monthbill" successes are
     * matched by billnum against checkingbillno, and only on non-travel rows. The "checkingbill"
     * successes are matched by ordernum against checkingbillnum, and only on travel rows. Each
     * match sets isuploadinvoicecloud on both the row object and the model, so the grid shows the
     * change.
     */
    private void updateEntryDatas(Map<String, Set<DynamicObject>> waitUpdateEntryMap,
            Map<Integer, DynamicObject> waitSiftData) {
        IDataModel model = getModel();
        // 成功数据
        Set<DynamicObject> monthbill = waitUpdateEntryMap.get("monthbill");
        Set<DynamicObject> checkingbill = waitUpdateEntryMap.get("checkingbill");
        if (CollectionUtils.isNotEmpty(monthbill)) {
            Set<String> monthBillNums =
                monthbill.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("billnum")))
                    .map(dynamicObject -> dynamicObject.getString("billnum")).collect(Collectors.toSet());
            Set<Map.Entry<Integer, DynamicObject>> entries = waitSiftData.entrySet();
            for (Map.Entry<Integer, DynamicObject> entry : entries) {
                // 在成功数据里有数据，更新分录上的发票上传字段
                Integer rowIndex = entry.getKey();
                DynamicObject waitSiftDatum = entry.getValue();
                String checkingBillNo = waitSiftDatum.getString("checkingbillno");
                if (!monthBillNums.contains(checkingBillNo) || waitSiftDatum.getBoolean("travelbill")) {
                    continue;
                }
                waitSiftDatum.set("isuploadinvoicecloud", 1);
                // 同时更新动态模型里面的值
                model.setValue("isuploadinvoicecloud", 1, rowIndex);
            }
        }
        // Without checkingbill successes the method ends after the month-bill pass.
        if (CollectionUtils.isEmpty(checkingbill)) {
            return;
        }
        Set<String> checkingBillNums =
            checkingbill.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("ordernum")))
                .map(dynamicObject -> dynamicObject.getString("ordernum")).collect(Collectors.toSet());
        Set<Map.Entry<Integer, DynamicObject>> entries = waitSiftData.entrySet();
        for (Map.Entry<Integer, DynamicObject> entry : entries) {
            // 在成功数据里有数据，更新分录上的发票上传字段
            Integer rowIndex = entry.getKey();
            DynamicObject waitSiftDatum = entry.getValue();
            String checkingBillNo = waitSiftDatum.getString("checkingbillnum");
            if (!checkingBillNums.contains(checkingBillNo) || !waitSiftDatum.getBoolean("travelbill")) {
                continue;
            }
            waitSiftDatum.set("isuploadinvoicecloud", 1);
            // 同时更新动态模型里面的值
            model.setValue("isuploadinvoicecloud", 1, rowIndex);
        }
    }

    /**
     * 逐条调用发票云识别接口
     *
     * @param identifyData
     * @param setProp 传给识别方法的属性设置标志
     * @param xhEnable true 是调用的XH的接口 false 调用的是AWS的接口
     * @return 数据包号、成功数据、失败数据
     */
    private ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> callInvoiceCloudApi(
            Set<DynamicObject> identifyData, boolean setProp, boolean xhEnable) {
        Set<DynamicObject> successDatas = Sets.newHashSetWithExpectedSize(16);
        Set<DynamicObject> failDatas = Sets.newHashSetWithExpectedSize(16);
        Set<String> serialNos = Sets.newHashSetWithExpectedSize(16);
        Iterator<DynamicObject> iterator = identifyData.iterator();
        IPageCache pageCache = this.getPageCache();
        int size = identifyData.size();
        if (xhEnable) {
            int index = 0;
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                if (TripInvoiceUtils.checkingInvoiceIdentify(dynamicObject, setProp, serialNos)) {
                    successDatas.add(dynamicObject);
                } else {
                    failDatas.add(dynamicObject);
                }
                index++;
                // Progress is written every third row, at index 1, 4, 7 and so on, as
                // (index-1)/size*100 with the fractional part removed by the regex. Worked example
                // with size 10: the values are "0", "30", "60" and "90". 100 is written only by
                // itemClick's finally block. An empty set never enters the loop, so nothing is
                // divided by zero.
                if (index % 3 == 1) {
                    pageCache.put("task_percent",
                        String.valueOf((((float)index - 1) / size) * 100).replaceAll("\\.[0-9]*", ""));
                }
            }
        } else {
            int index = 0;
            IDataModel model = getModel();
            DynamicObject dataEntity = model.getDataEntity();
            Object pkValue = dataEntity.getPkValue();
            String billNo = dataEntity.getString("billno");
            Long costCompany = ErCommonUtils.getPk(dataEntity.getDynamicObject("company"));
            String bxdKey = "er_checkingpaybill" + pkValue;
            // 当前单据拉取一次userkey，供本次所有数据识别使用
            String userKey = "";
            try {
                userKey = APIHelper.getCommonUserKey(costCompany, bxdKey, billNo);
            } catch (InvoiceCloudException e) {
                logger.error("aws invoicecloud 获取userkey error", e);
            }
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                if (TripInvoiceUtils.checkInvoiceIdentifyByAws(dynamicObject, userKey, serialNos)) {
                    successDatas.add(dynamicObject);
                } else {
                    failDatas.add(dynamicObject);
                }
                index++;
                if (index % 3 == 1) {
                    pageCache.put("task_percent",
                        String.valueOf((((float)index - 1) / size) * 100).replaceAll("\\.[0-9]*", ""));
                }
            }
        }
        return new ThreeTuple<>(serialNos, successDatas, failDatas);
    }

    /**
     * Does nothing when no serial numbers were collected or the query returns no invoices.
     * Otherwise it passes the invoices to executeProcess from the superclass.
     */
    private void callInvoiceCloudQueryApi(Set<String> serialNos, boolean xhEnable) throws Exception {
        if (CollectionUtils.isEmpty(serialNos)) {
            return;
        }
        List<InvoiceVO> invoiceVOs = getInvoiceVOS(xhEnable, new ArrayList<>(serialNos));
        if (CollectionUtils.isEmpty(invoiceVOs)) {
            return;
        }
        executeProcess(invoiceVOs);
    }

    /**
     * Builds the query parameters: the serial numbers, invoiceOrgId set to the cost company's
     * primary key, and this plugin's name. It then queries through the InvoiceSwitchService
     * instance, passing the full data entity.
     */
    private List<InvoiceVO> getInvoiceVOS(boolean xhEnable, List<String> serialNosStr) throws Exception {
        // 按数据包号查询发票
        DynamicObject costCompanyDO = getCostCompanyDO();
        Map<String, Object> param = new HashMap<>();
        param.put("serialNos", serialNosStr);
        param.put("invoiceOrgId", ErCommonUtils.getPk(costCompanyDO));
        param.put("pluginName", getPluginName());
        List<InvoiceVO> invoiceVOs = InvoiceSwitchService.getInstanceService()
            .queryInvoicesBySerialNos(this.getModel().getDataEntity(true), param);
        return invoiceVOs;
    }

    /**
     * 将选中明细的发票影像上传到附件面板中
     */
    private int uploadImageInfoToAttr() {
        IFormView view = getView();
        IDataModel model = getModel();
        EntryGrid entryGrid = (EntryGrid)view.getControl("entryentity");
        int[] rowIndexs = entryGrid.getSelectRows();
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        List<DynamicObject> travelBillList = Lists.newArrayListWithCapacity(16);
        List<DynamicObject> notTravelBillList = Lists.newArrayListWithExpectedSize(16);
        for (int rowIndex : rowIndexs) {
            DynamicObject dynamicObject = entryentity.get(rowIndex);
            boolean travelbill = dynamicObject.getBoolean("travelbill");
            if (travelbill) {
                travelBillList.add(dynamicObject);
            } else {
                notTravelBillList.add(dynamicObject);
            }
        }
        // Set<行程单据号>
        Set<String> planeBillNos = travelBillList.stream()
            .filter(dynamicObject -> StringUtils.equals(dynamicObject.getString("entry_operationtype"), "2"))
            .map(dynamicObject -> dynamicObject.getString("checkingbillnum")).collect(Collectors.toSet());
        Set<String> trainBillNos = travelBillList.stream()
            .filter(dynamicObject -> StringUtils.equals(dynamicObject.getString("entry_operationtype"), "4"))
            .map(dynamicObject -> dynamicObject.getString("checkingbillnum")).collect(Collectors.toSet());
        Set<String> checkingBillNos = notTravelBillList.stream()
            .map(dynamicObject -> dynamicObject.getString("checkingbillno")).collect(Collectors.toSet());
        DynamicObjectCollection planeDynamicObjectCollection = getBillDatas("er_planecheckingbill", planeBillNos);
        DynamicObjectCollection trainDynamicObjectCollection = getBillDatas("er_traincheckingbill", trainBillNos);
        // The aliases rename columns to id, ordernum, downloadlink and kddownloadlink so these
        // rows match the plane and train query rows, and finalUploadImage can read all three the
        // same way. Invoice entries whose flightitineraryandtrain is '1' are excluded.
        DynamicObjectCollection checkingBillDynamicObjectCollection = QueryServiceHelper.query("er_checkingbill",
            "invoiceentry.id id,billnum ordernum,invoiceentry.downloadurl downloadlink,invoiceentry.innerdownloadurl kddownloadlink",
            new QFilter[] {new QFilter("billnum", "in", checkingBillNos),
                new QFilter("invoiceentry.flightitineraryandtrain", "!=", Character.valueOf('1'))});
        DynamicObjectCollection allDatas = new DynamicObjectCollection();
        allDatas.addAll(planeDynamicObjectCollection);
        allDatas.addAll(trainDynamicObjectCollection);
        allDatas.addAll(checkingBillDynamicObjectCollection);
        if (CollectionUtils.isEmpty(allDatas)) {
            return 0;
        }
        return finalUploadImage(allDatas, view, model);
    }

    /**
     * For each row, the method downloads the image at downloadlink and saves it first to the temp
     * file cache, then to the file service for this bill. It then builds an AttachmentData named
     * by the row id plus the link's suffix. All entries are uploaded to the panel in one call at
     * the end. Rows whose id is already among the panel's attachment uids are skipped, as are
     * failed downloads. If an exception occurs, it is logged, the upload call is skipped, and the
     * number of entries prepared so far is still returned.
     */
    private int finalUploadImage(DynamicObjectCollection allDatas, IFormView view, IDataModel model) {
        if (CollectionUtils.isEmpty(allDatas)) {
            return 0;
        }
        // 获取附件面板
        AttachmentPanel filePanel = (AttachmentPanel)view.getControl("attachmentpanel");
        if (filePanel == null) {
            return 0;
        }
        Object pkValue = model.getDataEntity().getPkValue();
        // 先获取当前已有的附件 --- 用于去重
        List<Map<String, Object>> attachmentData = filePanel.getAttachmentData();
        List<AttachmentData> attachmentDataList =
            JSON.parseArray(JSONArray.toJSONString(attachmentData), AttachmentData.class);
        Set<String> existsNames = attachmentDataList.stream().map(AttachmentData::getUid).collect(Collectors.toSet());
        List<Map<String, Object>> newAttachmentDatas = Lists.newArrayListWithExpectedSize(16);
        IPageCache pageCache = getPageCache();
        try {
            TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
            int i = 0;
            int size = allDatas.size();
            for (DynamicObject dynamicObject : allDatas) {
                // Uses the same progress formula as callInvoiceCloudApi. The counter i advances
                // only after a download attempt, not on the duplicate skip.
                if (i % 3 == 1) {
                    pageCache.put("task_percent",
                        String.valueOf((((float)i - 1) / size) * 100).replaceAll("\\.[0-9]*", ""));
                }
                // 当前影像下载地址
                String downLoadLink = dynamicObject.getString("downloadlink");
                AttachmentData attachmentDataForUpload = new AttachmentData();
                // 附件跟单据关联
                attachmentDataForUpload.setBillPkId(String.valueOf(pkValue));
                // dynamicObject为当前明细数据,明细数据id--- 去重
                String attachmentName = dynamicObject.get("id").toString();
                if (existsNames.contains(attachmentName) || existsNames.contains(attachmentName + "." + TripInvoiceUtils.getSuffix(downLoadLink))) {
                    continue;
                }
                // 下载影像
                Map<String, Object> data = HttpServiceHelper.doGetInputStream(downLoadLink);
                if (data == null) {
                    ++i;
                    continue;
                }
                InputStream inputStream = (InputStream)data.get("in");
                if (inputStream == null) {
                    ++i;
                    continue;
                }
                String suffix = TripInvoiceUtils.getSuffix(downLoadLink);
                logger.info("影像后缀{}", suffix);
                // 文件名以明细id加后缀命名
                if (!attachmentName.endsWith("." + suffix)) {
                    attachmentName = attachmentName + "." + suffix;
                }
                attachmentDataForUpload.setType(suffix);
                attachmentDataForUpload.setName(attachmentName);
                // The whole image is read into memory so the byte count can be recorded as the
                // attachment size.
                byte[] bytes = ByteStreams.toByteArray(inputStream);
                String filePath = tempFile.saveAsFullUrl(attachmentName, new ByteArrayInputStream(bytes), 30000);
                logger.info("影像地址{}", filePath);
                filePath = AttachmentServiceHelper.saveTempToFileService(filePath, "em", view.getEntityId(),
                    model.getDataEntity(true).getLong("id"), attachmentName);
                attachmentDataForUpload.setUrl(filePath);
                attachmentDataForUpload.setSize(bytes.length);
                attachmentDataForUpload.setClient("web");
                attachmentDataForUpload.setUid(attachmentName);
                attachmentDataForUpload.setEntityNum(model.getDataEntityType().getName());
                attachmentDataForUpload.setStatus("success");
                attachmentDataForUpload.setLastModified(System.currentTimeMillis());
                attachmentDataForUpload.setCreatedate(System.currentTimeMillis());
                newAttachmentDatas.add((Map<String, Object>)JSON.toJSON(attachmentDataForUpload));
                ++i;
            }
            AttachmentServiceHelper.upload(view.getEntityId(), pkValue.toString(), "attachmentpanel",
                newAttachmentDatas);
        } catch (Exception e) {
            logger.error("商旅付款申请单 上传附件 error", e);
        }
        return newAttachmentDatas.size();
    }

    /**
     * Plane and train checking bills share these field names, so one query shape serves both
     * entity ids, matched on ordernum.
     */
    private DynamicObjectCollection getBillDatas(String entityId, Set<String> billNos) {
        return QueryServiceHelper.query(entityId, "id,ordernum,kddownloadlink,downloadlink",
            new QFilter[] {new QFilter("ordernum", "in", billNos)});
    }

    /**
     * Starts from the travel groups (identifySuccess and identifyFail) and adds
     * identifyFail_checking only when the month-bill sift finds rows. notTravelBillSift sees every
     * selected row, travel rows included.
     */
    private Map<String, Set<DynamicObject>> siftData(List<DynamicObject> waitSiftData) {
        Map<String, Set<DynamicObject>> resultMap = travelBillSift(waitSiftData);
        Set<DynamicObject> dynamicObjects = notTravelBillSift(waitSiftData);
        logger.info("月结账单需要上传的发票数量:{}", dynamicObjects.size());
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            resultMap.put("identifyFail_checking", dynamicObjects);
        }
        return resultMap;
    }

    /**
     * 取选中且未上传发票云的分录行
     *
     * @param indexAndDataMap Map<回填index,分录行>
     * @return
     */
    private List<DynamicObject> getSelectedDatas(Map<Integer, DynamicObject> indexAndDataMap) {
        IDataModel model = getModel();
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        List<DynamicObject> waitSiftData = Lists.newArrayListWithExpectedSize(16);
        int[] rowIndexs = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        for (int rowIndex : rowIndexs) {
            DynamicObject dynamicObject = entryEntity.get(rowIndex);
            // 已经上传的直接跳过
            if (dynamicObject.getBoolean("isuploadinvoicecloud")) {
                continue;
            }
            waitSiftData.add(dynamicObject);
            indexAndDataMap.put(rowIndex, dynamicObject);
        }
        return waitSiftData;
    }

    /**
     * Returns an empty map when no selected row has serviceitem "TICKET". Otherwise it takes the
     * checkingbillid of TICKET rows that are of type "4" or travelbill, and finds their
     * er_allcheckingbill links. It groups the links by checkingformid, loads each linked bill as
     * that form's entity type, and splits them by invoiceidentityflag. The sets hold those loaded
     * bills, not the grid rows.
     */
    private Map<String, Set<DynamicObject>> travelBillSift(List<DynamicObject> waitSiftData) {
        // 业务条件 是否存在机票
        boolean ticketSelected =
            waitSiftData.stream().anyMatch(obj -> "TICKET".equals(obj.getString("serviceitem")));
        Map<String, Set<DynamicObject>> resultMap = Maps.newHashMapWithExpectedSize(8);
        if (!ticketSelected) {
            return resultMap;
        }
        // 筛选符合条件的keyset
        Set<String> checkingBillId =
            waitSiftData.stream()
                .filter(
                    dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("checkingbillid"))
                        && ("4".equals(dynamicObject.getString("entry_operationtype"))
                            || dynamicObject.getBoolean("travelbill"))
                        && "TICKET".equals(dynamicObject.getString("serviceitem")))
                .map(dynamicObject -> dynamicObject.getString("checkingbillid")).collect(Collectors.toSet());
        // 通过keyset查询关联关系
        DynamicObject[] checkingBills =
            BusinessDataServiceHelper.load("er_allcheckingbill", "id,checkingid,checkingformid",
                new QFilter[] {new QFilter("checkingid", "in", checkingBillId)});
        // 没有关联的结算单则直接返回
        if (checkingBills == null || checkingBills.length <= 0) {
            return resultMap;
        }
        Map<String, List<DynamicObject>> formIdMap = Arrays.stream(checkingBills)
            .filter(obj -> StringUtils.isNotEmpty(obj.getString("checkingformid")))
            .collect(Collectors.groupingBy(obj -> obj.getString("checkingformid")));
        Set<DynamicObject> identifySuccessData = new HashSet<>();
        Set<DynamicObject> identifyFailData = new HashSet<>();
        for (Map.Entry<String, List<DynamicObject>> entry : formIdMap.entrySet()) {
            String formId = entry.getKey();
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(formId);
            List<DynamicObject> value = entry.getValue();
            Set<String> checkingIds = value.stream().map(obj -> obj.getString("checkingid")).collect(Collectors.toSet());
            // Ids are trimmed and parsed as Long. A non-numeric id throws NumberFormatException,
            // which reaches itemClick's catch and is reported as an error.
            DynamicObject[] checkings =
                BusinessDataServiceHelper.load(checkingIds.stream().map(str -> Long.parseLong(str.trim())).distinct().toArray(), type);
            identifySuccessData.addAll(Arrays.stream(checkings)
                .filter(dynamicObject -> dynamicObject.getBoolean("invoiceidentityflag")).collect(Collectors.toSet()));
            identifyFailData.addAll(Arrays.stream(checkings)
                .filter(dynamicObject -> !dynamicObject.getBoolean("invoiceidentityflag")).collect(Collectors.toSet()));
        }
        if (CollectionUtils.isNotEmpty(identifySuccessData)) {
            resultMap.put("identifySuccess", identifySuccessData);
        }
        if (CollectionUtils.isNotEmpty(identifyFailData)) {
            resultMap.put("identifyFail", identifyFailData);
        }
        logger.info("结算单需要上传的发票,成功:{},失败:{}", identifySuccessData.size(), identifyFailData.size());
        return resultMap;
    }

    /**
     * 月结账单识别的是当前选择的数据，按业务排除条件筛选
     *
     * @return
     */
    private Set<DynamicObject> notTravelBillSift(List<DynamicObject> waitSiftData) {
        boolean ticketSelected = false; // 标志：是否有机票
        boolean serviceSelected = false; // 标志：是否有服务费
        Set<String> checkingbillnos = new HashSet<>(16);
        Set<String> hotelOrVehicleBillNos = new HashSet<>(16);
        // 遍历数据并进行判断
        for (DynamicObject obj : waitSiftData) {
            String serviceitem = obj.getString("serviceitem");
            String opType = obj.getString("entry_operationtype");
            String billno = obj.getString("checkingbillno");
            // 标记是否选择了机票/服务费，并记录酒店/用车单据
            if ("TICKET".equals(serviceitem)) {
                ticketSelected = true;
            }
            if ("SERVICE".equals(serviceitem)) {
                serviceSelected = true;
            }
            if (StringUtils.isNotEmpty(billno)) {
                checkingbillnos.add(billno);
                // These bill numbers survive the filter below. For example, if only TICKET rows
                // are selected but one has type "1" on bill M2, every invoice row of M2 is still
                // returned.
                if ("1".equals(opType) || "3".equals(opType)) {
                    hotelOrVehicleBillNos.add(billno);
                }
            }
        }
        // 通过当前单据查询关联的月账单
        DynamicObjectCollection checkingBills = QueryServiceHelper.query("er_checkingbill",
            "settlemain,invoiceentry.downloadurl downloadlink,invoiceentry.flightitineraryandtrain,billnum,invoiceentry.checkingbillno",
            new QFilter[] {new QFilter("billnum", "in", checkingbillnos)});
        Set<DynamicObject> resultSet;
        if (ticketSelected && !serviceSelected) {
            // 如果只选择了机票，排除服务费的整单/多单
            resultSet = checkingBills.stream()
                .filter(dynamicObject -> dynamicObject.getBoolean("invoiceentry.flightitineraryandtrain")
                    && StringUtils.isEmpty(dynamicObject.getString("invoiceentry.checkingbillno")))
                .collect(Collectors.toSet());
        } else if (!ticketSelected && serviceSelected) {
            // 如果只选择了服务费，排除掉机酒单据
            resultSet = checkingBills.stream()
                .filter(dynamicObject -> !dynamicObject.getBoolean("invoiceentry.flightitineraryandtrain"))
                .collect(Collectors.toSet());
        } else {
            // 如果同时选择了两者，则不排除
            resultSet = new HashSet<>(checkingBills);
        }
        // 取出酒店和用车单据的月结算单
        if (!hotelOrVehicleBillNos.isEmpty()) {
            checkingBills.stream()
                .filter(dynamicObject -> hotelOrVehicleBillNos.contains(dynamicObject.getString("billnum")))
                .forEach(resultSet::add);
        }
        return resultSet;
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        IFormView view = getView();
        AttachmentPanel filePanel = (AttachmentPanel)view.getControl("attachmentpanel");
        // Refreshes annexnum from the panel's current attachment count after a removal, and
        // updates the view so the field shows it.
        getModel().setValue("annexnum", filePanel.getAttachmentData().size());
        view.updateView("annexnum");
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        IFormView view = getView();
        AttachmentPanel filePanel = (AttachmentPanel)view.getControl("attachmentpanel");
        // Same recount after an upload, so annexnum always matches the number of attachments on
        // the panel.
        getModel().setValue("annexnum", filePanel.getAttachmentData().size());
        view.updateView("annexnum");
    }
}
