/*
 * Provides static helpers for invoice-import form plugins. They copy invoice-cloud attachments
 * into the bill's "invoiceattachinfo" entry and its attachment panel, read serial numbers from
 * externally returned messages, run quick-reimbursement imports from show-parameter custom params,
 * and refresh the invoice count, amount, delete and expand controls. Attachment sync starts in
 * getInvoiceAttachments, saveAttachment or executeQuickReim and flows into updateAttachments. That
 * method finds the panel through getAttachmentPanel, which climbs to the parent and grandparent
 * views, then reconciles entry rows before uploading missing files. Page-cache keys carry state
 * between requests, such as deleted attach numbers, the mobile click key and the
 * "show_invoice_entry" toggle.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.invoicecloud.util.InvoicePackageUtil;
import kd.fi.er.business.invoicecloud.v2.service.QuickReimEvent;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.AttachmentUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.RegisterPlugin;
import kd.fi.er.common.model.attachment.AttachmentData;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.InvoiceFormPluginService;
import kd.fi.er.formplugin.invoicecloud.v2.service.InvoicePluginServiceFactory;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class InvoicePluginUtils {
    private static final Log log = LogFactory.getLog(InvoicePluginUtils.class);

    /**
     * Keys of the mobile "done" and "delete" labels and of the per-row delete handle, all toggled
     * by updateInvoiceDeleteLabelMob.
     */
    public static final String LAB_DELETE_INVOICE = "lab_delete_invoice";
    public static final String LAB_DONE_INVOICE = "lab_done_invoice";
    public static final String DEL_INVOICE_HEAD_ENTRY = "delinvoiceheadentry";
    /**
     * Font classes swapped onto the SHOW_INVOICE_PANEL vector. ZHAN_KAI is paired with the invoice
     * entry being visible and SHOU_QI with it being hidden, both here and in setVector.
     */
    public static final String DEL_INVOICE_ZHAN_KAI = "kdfont kdfont-zhankai4";
    public static final String DEL_INVOICE_SHOU_QI = "kdfont kdfont-shouqi7";
    public static final String SHOW_INVOICE_PANEL = "vectorap111";
    public static final String SHOW_INVOICE_COMP = "flex_arow111";

    public static final String INVOICE_IS_DELETE = "INVOICE_IS_DELETE";
    public static final String INVOICE_IS_SHOW = "INVOICE_IS_SHOW";

    /**
     * Converts AttachData only when the attachment count type is 0. Otherwise an empty list is
     * passed, so with replaceAll false nothing is added or removed, though the panel may still be
     * refreshed. Null or empty input only logs.
     */
    public static void saveAttachment(AbstractImportInvoicePlugin plugin, IFormView view, List<AttachData> attachData) {
        if (attachData != null && attachData.size() > 0 ) {
            //保存发票池要用的附件
            setNeedInvokeInvoiceCloud(view.getModel());

            int countType = ErStdConfig.getInvoiceAttachmentCountType();
            List<AttachVo> attachVos;
            if (countType == 0) {
                attachVos = attachData.stream().map(e -> e.toAttachVO()).collect(Collectors.toList());
            } else {
                attachVos = new ArrayList<>(0);
            }
            updateAttachments(plugin, view, false, attachVos);

        } else {
            log.info("【发票云】同步附件-->结束,没有附件数据");
        }
    }

    /**
     * Writes the flag only when the form's model defines the "invokeinvoicecloud" property. Forms
     * without it are left untouched instead of failing in setValue.
     */
    public static void setNeedInvokeInvoiceCloud(IDataModel model) {
        //保存发票池要用的附件
        if (model.getProperty("invokeinvoicecloud") != null) {
            model.setValue("invokeinvoicecloud", Boolean.TRUE);
        }
    }

    public static void getInvoiceAttachments(AbstractImportInvoicePlugin plugin) {
        getInvoiceAttachments(plugin, "");
    }

    /**
     * The cost company comes from the plugin first and falls back to the model's "costcompany"
     * field. Without one, or without a panel, the "invoiceattachinfo" entry or a data entity, the
     * method returns silently. Every exception is shown as a tip and logged, never rethrown.
     */
    public static void getInvoiceAttachments(AbstractImportInvoicePlugin plugin, String msg) {
        IFormView view = plugin.getView();
        try {
            Map<String, Object> attachmentAndModel = getAttachmentPanel(plugin);
            IDataModel model = (IDataModel) attachmentAndModel.get("model");
            AttachmentPanel filePanel = (AttachmentPanel) attachmentAndModel.get("panel");
            if (filePanel == null || model.getProperty("invoiceattachinfo") == null) {
                log.info("【发票云】同步附件-->结束,没有附件面板或发票云附件分录");
                return;
            }
            DynamicObject dataEntity = model.getDataEntity();
            if (dataEntity == null) {
                return;
            }
            DynamicObject costCompany = plugin.getCostCompanyDO();
            if (costCompany == null) {
                costCompany = (DynamicObject) model.getValue("costcompany");
            }
            if (costCompany == null) {
                return;
            }
            int countType = ErStdConfig.getInvoiceAttachmentCountType();
            List<InvoiceAttachmentVo> invoiceAttachments;
            // Temporary invoice attachments are fetched from the cloud only for count type 0. Any
            // other type yields an empty list and ends the method early.
            if (countType == 0) {
                invoiceAttachments = APIHelper.getTempInvoiceAttachments(dataEntity, ErCommonUtils.getPk(costCompany));
            } else {
                invoiceAttachments = new ArrayList<>();
            }

            if(CollectionUtils.isEmpty(invoiceAttachments)){
                log.info("【发票云】同步附件-->结束,没有附件数据");
                return;
            }
            setNeedInvokeInvoiceCloud(model);

            List<AttachVo> attachVos = invoiceAttachments.stream().map(e -> {
                // Strips the upload prefix from each serial number, so "rc-upload-ia-123" becomes
                // "123", before converting the item to an AttachVo.
                e.setSerialNo(e.getSerialNo().replace("rc-upload-ia-", ""));
                return e.toAttachVO();
            }).collect(Collectors.toList());
            // replaceAll follows plugin.isPc(). On PC, attachments the cloud no longer returns are
            // removed from the entry and the panel; on mobile, new ones are only appended.
            updateAttachments(plugin, view, plugin.isPc(), attachVos);

        } catch (Exception e) {
            view.showTipNotification(e.getMessage());
            log.error("【发票云】AbstractImportInvoicePlugin_getInvoiceAttachments: 从发票云拉取附件失败: ", e);
        }
    }

    /**
     * Defaults tempDetelteAttachment to false, so panel attachments that must go are removed
     * immediately instead of being batched for DeleteAttachmentByDeleteInvoiceUtil.
     */
    public static void updateAttachments(AbstractFormPlugin plugin, IFormView view, boolean replaceAll, List<AttachVo> attachVos){
        updateAttachments(plugin, view, replaceAll,attachVos, false);
    }
    /**
     * 刷新附件面板
     *
     * @param replaceAll 是否替换所有附件
     */
    public static void updateAttachments(AbstractFormPlugin plugin, IFormView view, boolean replaceAll, List<AttachVo> attachVos,
                                          boolean tempDetelteAttachment) {
        log.info("【发票云】同步附件-->开始"+SerializationUtils.toJsonString(attachVos));
        try {
            // syncToBill decides whether the attachment panel itself is changed. Rows in
            // "invoiceattachinfo" are reconciled either way.
            boolean syncToBill = KingdeeInvoiceCloudConfig.syncInvoiceAttachmentToBill();
            Map<String, Object> attachmentAndModel = getAttachmentPanel((AbstractImportInvoicePlugin)plugin);
            IFormView viewWithPanel = (IFormView) attachmentAndModel.get("view");
            IDataModel model = (IDataModel) attachmentAndModel.get("model");
            AttachmentPanel filePanel = (AttachmentPanel) attachmentAndModel.get("panel");

            // Id used to refresh the panel afterwards. It is replaced by the import plugin's own
            // panel id when the plugin supplies one.
            String attachPanelId = "attachmentpanel";
            if(plugin instanceof AbstractImportInvoicePlugin){
                attachPanelId = ((AbstractImportInvoicePlugin)plugin).getAttachmentPanelId();
            }

            // Without a panel the whole sync is skipped, including the entry-row changes below.
            if (filePanel == null) {
                return;
            }
            // 有 attachno 的发票云附件才是可以删除的
            List<AttachVo> attachments = attachVos.stream()
                    .filter(e -> StringUtils.isNotBlank(e.getAttachNo()))
                    .collect(Collectors.toList());

            // Numbers of the incoming attachments. These act as the keep-list for removals and
            // decide which entries are new.
            Set<String> importAttachNos = attachments.stream()
                    .map(e -> e.getAttachNo())
                    .collect(Collectors.toSet());

            // With replaceAll, every entry row whose attachno is missing from the incoming set is
            // deleted. Example: rows A, B, C and incoming B, D leave B, and D is appended further
            // down.
            if (replaceAll) {
                if (model.getProperty("invoiceattachinfo") != null) {

                    DynamicObjectCollection attachEntries = model.getEntryEntity("invoiceattachinfo");
                    // Existing numbers minus incoming ones. Because rows are then matched one by
                    // one, duplicate rows carrying a removed number are all deleted.
                    Set<String> attachNosToRemove = attachEntries.stream().map(m -> m.getString("attachno")).collect(Collectors.toSet());
                    attachNosToRemove.removeAll(importAttachNos);

                    // 要删除的行索引
                    Set<Integer> indexesToRemove = new java.util.HashSet<>(attachNosToRemove.size());
                    // Indexes are collected first and deleted in one deleteEntryRows call, so that
                    // earlier deletions cannot shift the positions of later rows.
                    for (int i = 0; i < attachEntries.size(); i++) {
                        if (attachNosToRemove.contains(attachEntries.get(i).getString("attachno"))){
                            indexesToRemove.add(i);
                        }
                    }
                    log.info("【发票云】对比后要删除的附件序列号:{}, 要删除的附件分录行号:{}", attachNosToRemove, indexesToRemove);
                    if (indexesToRemove.size() > 0) {
                        model.deleteEntryRows("invoiceattachinfo", indexesToRemove.stream().mapToInt(Integer::intValue).toArray());

                        // Under the Xh invoice cloud, the removed numbers are merged with those
                        // already cached under "cache_attachno_bydelete_invoice" in the panel
                        // view's page cache. The cache therefore accumulates across calls. The
                        // merge happens after deletion, so it does not widen what was deleted.
                        if(KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()){//记录已删除的附件号
                            IPageCache pageCache = viewWithPanel.getPageCache();
                            String attachnos = pageCache.get("cache_attachno_bydelete_invoice");
                            Set oldAttachnos = new HashSet(0);
                            if(StringUtils.isNotBlank(attachnos)){
                                oldAttachnos = JSON.parseObject(attachnos,Set.class);
                            }
                            attachNosToRemove.addAll(oldAttachnos);
                            pageCache.put("cache_attachno_bydelete_invoice", SerializationUtils.toJsonString(attachNosToRemove));
                        }
                    }

                }

                // Only panel items whose uid AttachmentCountUtils recognises as invoice
                // attachments are considered. Other files on the panel are never removed here.
                if (syncToBill) {
                    List<Map<String, Object>> billAttachmentData = filePanel.getAttachmentData();
                    List<Map<String, Object>> removeResults = Lists.newArrayListWithExpectedSize(billAttachmentData.size());
                    for (Map<String, Object> billAttach : billAttachmentData) {
                        String uid = (String) billAttach.get("uid");
                        if (!AttachmentCountUtils.isInvoiceAttach(uid)) {
                            continue;
                        }

                        // Converts the panel uid back to the attach number so it can be compared
                        // with importAttachNos.
                        String attachNo = AttachmentCountUtils.getRealAttachNo(uid);
                        // 临时删除时先收集待删除的附件，否则直接从面板移除
                        if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() && tempDetelteAttachment && !importAttachNos.contains(attachNo)) {
                            removeResults.add(billAttach);
                        } else if (!importAttachNos.contains(attachNo)) {
                            filePanel.remove(billAttach);
                        }
                    }
                    // Panel items collected under temporary deletion are handed over together in a
                    // single call.
                    if (removeResults.size() > 0) {
                        DeleteAttachmentByDeleteInvoiceUtil.removeAttachmentByInvoice(viewWithPanel, filePanel, removeResults);
                    }
                }


            }

            // Runs whether or not replaceAll was set. Only incoming attachments whose number is
            // not yet in the entry are appended, so repeating a call with the same list adds no
            // duplicate rows.
            if (model.getProperty("invoiceattachinfo") != null) {
                DynamicObjectCollection attachEntries = model.getEntryEntity("invoiceattachinfo");
                Set<String> attachNoLeft = attachEntries.stream()
                        .map(e -> e.getString("attachno"))
                        .collect(Collectors.toSet());
                List<AttachVo> attachmentsToAdd = attachments.stream()
                        .filter(e -> !attachNoLeft.contains(e.getAttachNo()))
                        .collect(Collectors.toList());
                if(!CollectionUtils.isEmpty(attachmentsToAdd)) {
                    // batchCreateNewEntryRow returns the indexes of the new rows, and
                    // expectedIndex[i] pairs with attachmentsToAdd.get(i) in the loop below.
                    int[] expectedIndex = model.batchCreateNewEntryRow("invoiceattachinfo", attachmentsToAdd.size());
                    DataEntityPropertyCollection properties = model.getDataEntity().getDynamicObjectCollection("invoiceattachinfo").getDynamicObjectType().getProperties();
                    // "attachserialno" is written only when the entry type defines that property,
                    // so entry layouts without the field still work.
                    boolean existAttachSerialno = properties.containsKey("attachserialno");

                    List<String> urls = new ArrayList<>(16);
                    for (int i = 0; i < attachmentsToAdd.size(); i++) {
                        AttachVo attachData = attachmentsToAdd.get(i);
                        int index = expectedIndex[i];
                        model.setValue("attachno", attachData.getAttachNo(), index);
                        model.setValue("attachname", attachData.getAttachName(), index);
                        model.setValue("originalname", attachData.getOriginalName(), index);
                        model.setValue("attachremark", attachData.getRemark(), index);
                        model.setValue("gathertime", attachData.getGatherTime(), index);
                        model.setValue("attachtype", attachData.getAttachType(), index);
                        model.setValue("attachurl", attachData.getAttachUrl(), index);
                        if (existAttachSerialno) {
                            model.setValue("attachserialno", attachData.getSerialNo(), index);
                        }
                        urls.add(attachData.getAttachUrl());
                    }
                    // 对新增附件发起 OCR 分类识别
                    if (ErStdConfig.getEnableOcr() && ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId())){
                        try {
                            String clsNumber = ErStdConfig.getCLSNumber();
                            // Sends one classification request for all new URLs. The "data" field
                            // of the JSON reply is taken as one task id, which is stamped on every
                            // new row together with ocrstatus 0. Any failure is logged and
                            // swallowed, so the attachment sync continues.
                            String resultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp",
                                    "OcrClassifierService", "classifyFilesForOpenApi", new Object[]{clsNumber, urls});
                            log.info("调用OcrClassifierService.classifyFilesForOpenApi，入参classifierNumber：{}, urls: {}, 返回：{}", clsNumber, urls, resultStr);

                            if (StringUtils.isNotEmpty(resultStr)){
                                JSONObject resultJson = JSONObject.parseObject(resultStr);
                                String taskId = resultJson.getString("data");
                                if (StringUtils.isNotEmpty(taskId)){
                                    for (int i=0; i<attachmentsToAdd.size(); i++) {
                                        int index = expectedIndex[i];
                                        model.setValue("taskid", taskId, index);
                                        model.setValue("ocrstatus", 0, index);
                                    }
                                }
                            }
                        }catch (Exception e){
                            log.error("报错信息", e);
                        }
                    }
                }
            }


            // Second reconciliation, this time against the invoice-attachment serial numbers
            // already on the panel rather than the entry rows.
            if (syncToBill) {
                Set<String> attachNoLeft = AttachmentCountUtils.getInvoiceAttachmentSerialNoSet(filePanel);
                List<AttachVo> attachmentsToAdd = attachments.stream()
                        .filter(e -> !attachNoLeft.contains(e.getAttachNo()))
                        .collect(Collectors.toList());
                log.info("【发票云】同步附件-->本次追加的附件:" + SerializationUtils.toJsonString(attachmentsToAdd));

                List<Map<String, Object>> newAttachmentDatas = Lists.newArrayListWithExpectedSize(attachmentsToAdd.size());
                long currentTimeMillis = System.currentTimeMillis();
                for (AttachVo attachDataFromInvoiceCloud : attachmentsToAdd) {
                    // Attachments with an empty type are skipped for the panel, even though they
                    // may have received an entry row above.
                    if (StringUtils.isEmpty(attachDataFromInvoiceCloud.getAttachType())) {
                        continue;
                    }

                    AttachmentData attachmentDataForUpload = new AttachmentData();
                    attachmentDataForUpload.setBillPkId(String.valueOf(model.getDataEntity().getPkValue()));

                    String attachmentName = attachDataFromInvoiceCloud.getAttachName();
                    // The extension comes from AttType and falls back to the raw type. It is
                    // appended unless the name already ends with it, so "inv" with extension "pdf"
                    // becomes "inv.pdf".
                    String type = AttachmentUtils.AttType.getExtByType(attachDataFromInvoiceCloud.getAttachType());
                    if (StringUtils.isEmpty(type)) {
                        type = attachDataFromInvoiceCloud.getAttachType();
                    }
                    attachmentDataForUpload.setType(type);
                    if (!attachmentName.endsWith("." + type)) {
                        attachmentName = attachmentName + "." + type;
                    }
                    attachmentDataForUpload.setName(attachmentName);

                    InputStream inputStream;
                    // Under the Xh invoice cloud the file is read from the attachment file
                    // service. Otherwise it is fetched by HTTP GET, and the stream is returned
                    // under the "in" key.
                    if(KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()){
                        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                        inputStream = attachmentFileService.getInputStream(attachDataFromInvoiceCloud.getAttachUrl());
                    }
                    else {
                        Map<String, Object> urlData = HttpServiceHelper.doGetInputStream(attachDataFromInvoiceCloud.getAttachUrl());
                        inputStream = (InputStream) urlData.get("in");
                    }

                    try (InputStream in = inputStream) {
                        // The bytes are buffered so their length can be recorded, then stored in
                        // the temp file cache with timeout 30000; the returned URL becomes the
                        // upload URL. An IOException shows an error and returns, so nothing from
                        // this batch is uploaded to the panel.
                        byte[] bytes = ByteStreams.toByteArray(in);
                        String filePath = CacheFactory.getCommonCacheFactory()
                                .getTempFileCache()
                                .saveAsFullUrl(attachmentName, new ByteArrayInputStream(bytes), 30000);
                        attachmentDataForUpload.setUrl(filePath);
                        attachmentDataForUpload.setSize(bytes.length);
                    } catch (IOException e) {
                        log.error("发票集成,", e);
                        view.showErrorNotification(ResManager
                                .loadKDString("从发票云拉取附件失败。",
                                        "AbstractImportInvoicePlugin_7",
                                        "fi-er-formplugin",
                                        new Object[0]));
                        return;
                    }

                    attachmentDataForUpload.setClient("web");
                    // The uid is built from AttachmentCountUtils' prefix plus the attach number,
                    // which is the value the removal loop above reads back through
                    // getRealAttachNo.
                    attachmentDataForUpload.setUid(AttachmentCountUtils.getAttachmentUidPrefix() + attachDataFromInvoiceCloud.getAttachNo());
                    attachmentDataForUpload.setEntityNum(model.getDataEntityType().getName());
                    attachmentDataForUpload.setStatus("success");
                    // Every item in one batch shares the same timestamp.
                    attachmentDataForUpload.setLastModified(currentTimeMillis);
                    attachmentDataForUpload.setCreatedate(currentTimeMillis);
                    newAttachmentDatas.add((Map<String, Object>) JSON.toJSON(attachmentDataForUpload));
                }
                // beforeUpload and upload receive the whole batch, even when it is empty, and the
                // panel is refreshed afterwards.
                filePanel.beforeUpload(newAttachmentDatas);
                filePanel.upload(newAttachmentDatas);

                viewWithPanel.updateView(attachPanelId);

                // When the panel belongs to a parent view, the current view sends a form action to
                // that view and its page cache is saved, so the changes reach the parent's client.
                if (view != viewWithPanel) {
                    view.sendFormAction(viewWithPanel);
                    viewWithPanel.getPageCache().saveChanges();
                }
            }

        } catch (Exception e) {
            // Errors are only logged, and the end-of-sync log line is always written.
            log.error("【发票云】AbstractImportInvoicePlugin_getInvoiceAttachments: 从发票云拉取附件失败: ", e);
        }
        log.info("【发票云】同步附件-->结束");
    }


    /**
     * Looks for the panel id on the current view, then the parent view, then the grandparent view.
     * The returned "view" and "model" belong to the last view searched, and "panel" may still be
     * null, so callers must check it.
     */
    public static Map<String, Object> getAttachmentPanel(AbstractImportInvoicePlugin plugin) {
        Map<String, Object> result = new HashMap<>();

        IFormView view = plugin.getView();
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        IDataModel model = view.getModel();
        String attachmentPanelId = plugin.getAttachmentPanelId();
        AttachmentPanel filePanel = view.getControl(attachmentPanelId);
        if (filePanel == null && parentView != null) {
            log.info("发票集成,同步附件-->当前为明细界面导入发票");
            view = parentView;
            model = parentView.getModel();
            filePanel = parentView.getControl(attachmentPanelId);
            IFormView grandParentView = parentView.getViewNoPlugin(parentView.getFormShowParameter().getParentPageId());
            if (filePanel == null && grandParentView != null) {
                log.info("发票集成,同步附件-->当前为三级明细界面导入发票");
                view = grandParentView;
                model = grandParentView.getModel();
                filePanel = grandParentView.getControl(attachmentPanelId);
            }
        }
        result.put("view", view);
        result.put("model", model);
        result.put("panel", filePanel);
        return result;
    }

    /**
     * On mobile the action id comes from the "invoice.ClickKey" page-cache entry; on PC it comes
     * from the event. A match on "delete_attach_callback_key" or the "deleteerattachmentoperate"
     * marker clears both cache entries before delegating, so a later callback does not run the
     * handler again.
     */
    public static void handleDeleteAttachment(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
        IFormView view = plugin.getView();
        IPageCache pageCache = view.getPageCache();
        String actionId;
        if (!plugin.isPc()) {
            actionId = pageCache.get("invoice.ClickKey");
        } else {
            actionId = event.getActionId();
        }
        log.info("删除附件返回 actionId: " + actionId + ", data:" + event.getReturnData());
        InvoiceFormPluginService invoiceFormPluginService = InvoicePluginServiceFactory.getInstance();

        if (StringUtils.equals(actionId, "delete_attach_callback_key") || "deleteerattachmentoperate".equals(pageCache.get("deleteerattachmentoperate"))) {
            pageCache.remove("invoice.ClickKey");
            pageCache.remove("deleteerattachmentoperate");
            invoiceFormPluginService.afterDeleteAttachmentPC(plugin, event);
        }
    }

    /**
     * Handles two message shapes. With a "version" key, "serialNo" is read directly. Otherwise
     * data.extraData is parsed as a JSON string and "serialNos" is read from its "data" object. A
     * blank extraData or a "data" array returns "".
     */
    public static String getOutSideInvoiceSerialNos(String msg) {
        com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(msg);
        String serialNosStr;
        if (jsonObject.containsKey("version")) {
            serialNosStr = jsonObject.getString("serialNo");
        } else {
            com.alibaba.fastjson.JSONObject data = jsonObject.getJSONObject("data");
            String extraDataStr = null;
            if (data != null) {
                extraDataStr = data.getString("extraData");
            }
            log.info("【发票云】外部数据:"+msg);
            if (StringUtils.isBlank(extraDataStr)) {
                return "";
            }

            Object invoiceDataObj = JSON.parseObject(extraDataStr).get("data");
            if (invoiceDataObj instanceof JSONArray) {
                return "";
            }
            com.alibaba.fastjson.JSONObject invoiceDataJO = (JSONObject) invoiceDataObj;
            serialNosStr = invoiceDataJO.getString("serialNos");
        }
        return serialNosStr;
    }

    /**
     * Parses the "msg" entry and passes the raw JSON to the AfterSelectInvoice extension points
     * before executeProcess. An InvoiceCloudException is shown to the user; any other exception is
     * rethrown as a KDException carrying the full throwable text.
     */
    public static void executeDevInvoice(Map<String, String> params, AbstractImportInvoicePlugin plugin) {
        String apiReturnJson = params.get("msg");
        IFormView view = plugin.getView();
        try {
            List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
            log.info("二开缓存发票云返回的发票json");
            plugin.getAfterSelectInvoicePluginProxy().callReplace(extPoint -> {
                ((AfterSelectInvoice)extPoint).cacheJsonFromInvoiceCloud(apiReturnJson);
                return null;
            });
            log.info("end 二开缓存发票云返回的发票json");
            plugin.executeProcess(invoiceVOs);
        } catch (InvoiceCloudException e) {
            log.error(e);
            view.showErrorNotification(e.getMessage());
        } catch (Exception e) {
            throw new KDException(ThrowableHelper.toString(e));
        }
    }

    /**
     * Combines the cost company and serial numbers, the bill number cached in the cloud for the
     * extension view's data entity, and the plugin's view.
     */
    public static QueryInvoiceDetailBO buildQueryInvoiceDetailBO(AbstractImportInvoicePlugin plugin, String serialNosStr) {
        IFormView view = plugin.getView();
        DynamicObject costCompanyDO = plugin.getCostCompanyDO();
        QueryInvoiceDetailBO queryInvoiceDetailBO = QueryInvoiceDetailBO.buildQueryInvoiceDetailBO(costCompanyDO, serialNosStr);
        queryInvoiceDetailBO.setBxdKey(APIHelper.getBillNoCachedInCloud(plugin.getExtView().getModel().getDataEntity()));
        queryInvoiceDetailBO.setView(view);
        return queryInvoiceDetailBO;
    }

    /**
     * Acts only on a ListSelectedRowCollection and loads the "er_invoicedata_pre" record of the
     * first selected row. If parseInvoiceVO yields nothing, the "invoiceData" array is
     * deserialized straight into InvoiceVO.
     */
    public static void mobTest(AbstractImportInvoicePlugin plugin, Object returnData) {
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            if (lsrc == null || lsrc.isEmpty()) {
                return;
            }
            DynamicObject invoiceData = BusinessDataServiceHelper.loadSingle(lsrc.get(0).getPrimaryKeyValue(), "er_invoicedata_pre");
            String invoiceJson = invoiceData.getString("invoicejson_tag");
            // 解析发票，填充参数。
            try {
                List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(invoiceJson);
                if(CollectionUtils.isEmpty(invoiceVOs)){
                    JSONObject jsonObject = JSONObject.parseObject(invoiceJson);
                    JSONArray invoiceDataJsonArray = jsonObject.getJSONArray("invoiceData");
                    if(invoiceDataJsonArray != null){
                        invoiceVOs = invoiceDataJsonArray.toJavaList(InvoiceVO.class);
                    }
                }

                plugin.executeProcess(invoiceVOs);
            } catch (Exception e1) {
                log.error(e1);
                plugin.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("【发票云】从外部导入发票异常：%1$s。",
                                "AbstractImportInvoicePlugin_9",
                                "fi-er-formplugin",
                                new Object[0]), e1.getMessage()));
            }
        }
    }

    /**
     * Runs only for package imports with a valid package sign. If the "PACKAGE_PLUGIN_LIST_SIGN"
     * param is not a JSONArray, plain quick reimbursement runs instead. Reflection exceptions
     * propagate to the caller.
     */
    public static void importInvoiceForQuickReim(AbstractImportInvoicePlugin plugin) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        IFormView view = plugin.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        if (!InvoicePackageUtil.isFromPackageImport(plugin)) {
            return;
        }
        if (!InvoicePackageUtil.checkPackageSign(plugin)) {
            return;
        }

        Object registerPluginListObj = showParameter.getCustomParam("PACKAGE_PLUGIN_LIST_SIGN");
        if (!(registerPluginListObj instanceof JSONArray)) {
            executeQuickReim(plugin, showParameter);
            return;
        }
        JSONArray registerPluginJsonArray = (JSONArray) registerPluginListObj;

        List<RegisterPlugin> registerPlugins = registerPluginJsonArray.toJavaList(RegisterPlugin.class);
        // 按调用类型排序，调用类型为空时视为 "0"
        registerPlugins.sort((first, second) -> {
            // The comparison is a descending string compare with null treated as "0". For example,
            // types [null, "1"] are ordered ["1", null], so reflective methods run before quick
            // reimbursement.
            String typeA = first.getInvokeType() == null ? "0" : first.getInvokeType();
            String typeB = second.getInvokeType() == null ? "0" : second.getInvokeType();
            // 降序
            return typeB.compareTo(typeA);
        });
        String className = plugin.getClass().getName();
        for (RegisterPlugin registerPlugin : registerPlugins) {
            if (!registerPlugin.isPluginEnable()) { //插件是否启用
                continue;
            }
            String entryPluginPath = registerPlugin.getInvoicePluginPath();
            // An entry with an empty plugin path applies to any plugin; otherwise its path must
            // equal this plugin's class name, ignoring case.
            if (StringUtils.isNotEmpty(entryPluginPath) && !StringUtils.equalsIgnoreCase(entryPluginPath, className)) { //确保此插件是当前插件
                continue;
            }
            String invokeType = registerPlugin.getInvokeType();
            if ("0".equalsIgnoreCase(invokeType)) { //一键报销特殊处理
                executeQuickReim(plugin, showParameter);
                continue;
            }
            if ("1".equalsIgnoreCase(invokeType)) {  //通过反射调用插件上注册的方法
                String invokeMethod = registerPlugin.getInvokeMethod();
                String invokeKey = registerPlugin.getInvoiceClickSign();
                // getDeclaredMethod only finds a method declared on the concrete plugin class, not
                // an inherited one, taking a single QuickReimEvent parameter. Invoke types other
                // than "0" and "1" are ignored.
                Method declaredMethod = plugin.getClass().getDeclaredMethod(invokeMethod, QuickReimEvent.class);
                QuickReimEvent quickReimEvent = new QuickReimEvent(invokeKey);
                declaredMethod.invoke(plugin, quickReimEvent);
            }
        }
    }

    /**
     * Sums each "invoiceentry" row's "count" into lbl_invoicecount and its "totalamount" into
     * lbl_totalamount. An empty entry gives 0.
     */
    public static void updateInvoiceLabel(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        if (!ErCommonUtils.hasProperties(dataEntity, "invoiceentry")) {
            return;
        }
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        //张数合计
        Label countLab = view.getControl("lbl_invoicecount");
        if (countLab != null) {
            int invoiceCount = invoiceEntryDOs.stream().mapToInt(invoiceHead -> invoiceHead.getInt("count")).sum();
            countLab.setText(String.valueOf(invoiceCount));
        }
        //金额合计
        Label amountLab = view.getControl("lbl_totalamount");
        if (amountLab != null) {
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            Long invoiceEntryCurrency = KingdeeInvoiceCloudConfig.getInvoiceCurrency(dataEntity);
            // When the invoice currency differs from the bill currency, "iscurrency" is set and
            // the total is formatted in the invoice currency. If that currency cannot be loaded,
            // the bill currency is kept.
            if (invoiceEntryCurrency != null && !currency.getPkValue().equals(invoiceEntryCurrency)) {
                model.setValue("iscurrency", true);
                String selectPropties = "id,createorg,number,name,enable,sign,amtprecision";
                DynamicObject invoiceCurrency = BusinessDataServiceHelper.loadSingle(invoiceEntryCurrency, "bd_currency", selectPropties);
                if (invoiceCurrency != null) {
                    currency = invoiceCurrency;
                }
            }
            BigDecimal invoiceTotalAmount = invoiceEntryDOs.stream()
                    .map(invoiceEntryDO -> invoiceEntryDO.getBigDecimal("totalamount"))
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // Formatting follows the current user's settings for the chosen currency.
            String formatMoneyByUser = AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency, invoiceTotalAmount);
            amountLab.setText(formatMoneyByUser);
        }
    }

    public static void updateInvoiceDeleteLabelMob(IFormView view, boolean isDelete, boolean showInvoice) {
        Control control = view.getControl("invoiceentry");
        if ( !(control instanceof CardEntry)){
            return;
        }
        IDataModel model = view.getModel();
        int invoiceRowCount = model.getEntryRowCount("invoiceentry");
        // Missing fields default to status "A" and needsuppleinvoice false.
        String status = (String) ErCommonUtils.getFieldValue(model, "billstatus", String.class, "A");
        boolean isSup = (Boolean) ErCommonUtils.getFieldValue(model, "needsuppleinvoice", Boolean.class, false);
        boolean canEdit = (isSup && StringUtils.equalsAny(status, "E", "F"))
                || StringUtils.equalsAny(status, "A", "D");

        // When editable, isDelete true shows the done label and hides the delete label, and false
        // does the reverse. Example: status "E", needsuppleinvoice true, isDelete false, two rows
        // gives a visible delete label and a hidden done label.
        boolean invoiceDone;
        boolean invoiceDelete;

        // 无发票或者不属于特定状态
        if (invoiceRowCount == 0 || !canEdit) {
            invoiceDone = false;
            invoiceDelete = false;
        } else {
            invoiceDone = isDelete;
            invoiceDelete = !isDelete;
        }

        //有预扣分录时不显示删除操作
        if(ErCommonUtils.hasProperties(model, "withholdingentry")){
            // Any withholding row hides both labels, whatever the status.
            int rowCount = model.getEntryRowCount("withholdingentry");
            if(rowCount > 0){
                invoiceDone = false;
                invoiceDelete = false;
            }
        }

        CardEntry invoiceCard = (CardEntry) control;
        // The per-row delete handle follows isDelete alone, independent of canEdit.
        IntStream.range(0, invoiceRowCount).forEach(index -> invoiceCard.setChildVisible(isDelete, index, DEL_INVOICE_HEAD_ENTRY));

        Vector vector = view.getControl(SHOW_INVOICE_PANEL);
        if (vector != null) {
            String fontClass = showInvoice ? DEL_INVOICE_ZHAN_KAI : DEL_INVOICE_SHOU_QI;
            vector.setFontClass(fontClass);
        }
        view.setVisible(invoiceDone, LAB_DONE_INVOICE);
        view.setVisible(invoiceDelete, LAB_DELETE_INVOICE);
        view.setVisible(showInvoice, "invoiceentry");
    }

    /**
     * Parses the "selectedInvoiceInfoBo" param. Invoices are processed after the form and user
     * info are initialised. Attachment VOs, when present, are uploaded straight to the panel;
     * otherwise AttachData goes through saveAttachment. Failures are logged and shown, not
     * rethrown.
     */
    private static void executeQuickReim(AbstractImportInvoicePlugin plugin, FormShowParameter showParameter) {
        IFormView view = plugin.getView();
        try {
            String selectInvoiceStr = (String) showParameter.getCustomParam("selectedInvoiceInfoBo");
            if (StringUtils.isBlank(selectInvoiceStr)) {
                return;
            }
            SelectedInvoiceInfoBO selectedInvoiceInfoBO = JSON.parseObject(selectInvoiceStr, SelectedInvoiceInfoBO.class);
            // 发票信息
            List<InvoiceVO> invoiceVOs = selectedInvoiceInfoBO.getInvoiceVOs();
            if (invoiceVOs != null && !invoiceVOs.isEmpty()) {
                // 初始化基础资料等信息
                InvoicePackageUtil.initPackageFormData(plugin);
                CommonViewControlUtil.initViewUserInfo(view.getModel(), view);
                plugin.executeProcess(invoiceVOs);
            }

            // 对应发票的附件收集
            List<InvoiceAttachmentVo> attachmentVOs = selectedInvoiceInfoBO.getAttachmentVOs();
            List<AttachData> attachData = selectedInvoiceInfoBO.getAttachData();

            if (!CollectionUtils.isEmpty(attachmentVOs)) {
                List<Map<String, Object>> newAttachment = new ArrayList<>(attachmentVOs.size());
                for (InvoiceAttachmentVo attachment : attachmentVOs) {
                    Map<String, Object> invoiceAttachmentMap = AttachmentUtils.buildInvoiceAttachmentMap(attachment);
                    if (invoiceAttachmentMap != null && !invoiceAttachmentMap.isEmpty()) {
                        newAttachment.add(invoiceAttachmentMap);
                    }
                }
                // Only the attachment VOs are uploaded; the maps that buildInvoiceAttachmentMap
                // returns null or empty are left out. The current view and, if present, the parent
                // view are then refreshed.
                Map<String, Object> attachmentPanel = getAttachmentPanel(plugin);
                AttachmentPanel filePanel = (AttachmentPanel) attachmentPanel.get("panel");
                if (filePanel != null) {
                    filePanel.upload(newAttachment);
                }
                String attachmentPanelId = plugin.getAttachmentPanelId();
                view.updateView(attachmentPanelId);
                IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
                if (parentView != null) {
                    parentView.updateView(attachmentPanelId);
                    view.sendFormAction(parentView);
                }
            } else if (!CollectionUtils.isEmpty(attachData)) {
                saveAttachment(plugin, view, attachData);
            }

        } catch (Exception ept) {
            log.error("【一键报销】异常：", ept);
            view.showErrorNotification(String.format(
                    ResManager.loadKDString("一键报销异常：%s。",
                            "QuickReimUtil_0",
                            "fi-er-business",
                            new Object[0]), ept));
        } finally {
            // 最后隐藏更换发票按钮
            view.setVisible(Boolean.FALSE, "lb_change");
            // Runs in finally, so the package sign is cleared and "lb_change" hidden whether or
            // not processing succeeded.
            InvoicePackageUtil.clearPackageSign(plugin);
        }
    }

    /**
     * Toggles the "show_invoice_entry" page-cache flag; a missing value counts as false. First
     * call: the flag reads false, SHOU_QI is set, "true" is stored and the entry is hidden. Second
     * call: ZHAN_KAI is set, "false" is stored and the entry is shown.
     */
    public static void setVector(IFormView view) {
        Vector vector = view.getControl(SHOW_INVOICE_PANEL);
        if (vector == null) {
            return;
        }
        IPageCache pageCache = view.getPageCache();
        String showInvoiceEntry = pageCache.get("show_invoice_entry");
        if (Boolean.parseBoolean(showInvoiceEntry)) {
            vector.setFontClass(DEL_INVOICE_ZHAN_KAI);
            pageCache.put("show_invoice_entry", "false");
        } else {
            vector.setFontClass(DEL_INVOICE_SHOU_QI);
            pageCache.put("show_invoice_entry", "true");
        }
        view.setVisible(!Boolean.parseBoolean(pageCache.get("show_invoice_entry")), "invoiceentry");
    }
}
