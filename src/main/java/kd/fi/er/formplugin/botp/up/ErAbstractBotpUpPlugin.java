/*
 * Replaces the bill's add-row action with a pull of rows from earlier bills. When the add-row
 * operation named by getOperateKey fires, beforeDoOperation cancels it and, unless a pre-check
 * fails, opens the er_tripreimbure_botp selection form modally with filter values taken from the
 * subclass hooks. closedCallBack then draws every selected source entity into this bill through
 * ConvertServiceHelper.draw. Only if every draw succeeds does it merge and push the results,
 * recalculate amounts and refresh the view; any failure shows a convert report instead. Deleting
 * rows with the configured delete operation also triggers recalculateAmount.
 */
package kd.fi.er.formplugin.botp.up;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEnhancedConvertReportUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.sdk.annotation.SdkDeprecated;

public abstract class ErAbstractBotpUpPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Action id shared by the close callback set on the selection form and the check in
     * closedCallBack.
     */
    private static final String CLOSE_CALL_BACK = "selecebillback";

    private static final Log logger = LogFactory.getLog(ErAbstractBotpUpPlugin.class);

    @Override
    @SdkDeprecated
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof NewEntry) {
            NewEntry newEntry = (NewEntry) source;
            String operateKey = newEntry.getOperateKey();
            // Add-row operations with any other key pass through unchanged.
            if (getOperateKey().equalsIgnoreCase(operateKey)) {
                String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();

                // Stays true unless one of the two pre-checks below blocks opening the selection
                // form.
                boolean isOpen = true;
                // 对公报销单明细类型为项目时，需先校验项目
                if ("newaccentry".equals(operateKey) && ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())
                        && "2".equals(applyprojectbillRelated)) {
                    // The project check runs only for the newaccentry operation on a public
                    // reimbursement bill when the project-related setting is "2" and the detail
                    // type is biztype_project; its result decides whether the form opens.
                    String detailtype = (String) getModel().getValue("detailtype");
                    if ("biztype_project".equals(detailtype)) {
                        isOpen = PublicBillUtil.checkProjectNo(getView());
                    }
                } else if ("newclearloanentry".equals(operateKey)
                        && ErEntityTypeUtils.isTripReimburseBill(getView().getEntityId())
                        // 差旅报销单billkind为1且没有差旅明细时，提示用户先维护差旅明细
                        && "1".equals(getModel().getValue("billkind")) && CollectionUtils.isEmpty(getModel().getEntryEntity("entryentity"))) {
                    // A trip reimbursement bill with billkind "1" and no rows in entryentity
                    // cannot pull loan entries yet, so the user is told to add trip details first.
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u6dfb\u52a0\u201c\u5dee\u65c5\u660e\u7ec6\u201d\u3002", "EM-W-422248", "fi-er-formplugin", new Object[0]));
                    isOpen = false;
                }

                // The add-row is cancelled in every case, so no blank row is inserted whether or
                // not the form opens.
                args.setCancel(true);
                if (isOpen) {
                    // 构建打开的页面的参数  FormShowParameter从上游页面打开目标页面
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("er_tripreimbure_botp");
                    // 设置关闭事件的时候的回调
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK));
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCustomParam("filterbill", getFilterBill());
                    formShowParameter.setCustomParam("writeofftype", this.getWriteType());
                    formShowParameter.setCustomParam("company", this.getCompany());
                    formShowParameter.setCustomParam("applier", this.getApplier());
                    formShowParameter.setCustomParam("filterentity", this.getFilterEntity());
                    formShowParameter.setCustomParam("relatedbiz", this.getHandleRelatedBiz());
                    formShowParameter.setCustomParam("costcompany", this.getCostCompany());
                    // The currency filter is passed only when this bill has a currency field, and
                    // it is passed as that currency's primary key.
                    if (getModel().getProperty("currency") != null) {
                        formShowParameter.setCustomParam("currency", ErCommonUtils.getPk(getModel().getValue("currency")));
                    }
                    formShowParameter.setCustomParam("org", this.getDept());
                    getView().showForm(formShowParameter);
                }
            }
        } else if (source instanceof DeleteEntry) {
            // Delete operations go to handleDeleteEvt, which does nothing unless a subclass
            // overrides it.
            handleDeleteEvt(args, source);
        }
    }

    /**
     * Maps the detail type to a related-business filter. Any bill other than a public
     * reimbursement bill, and any unmatched detail type, gets relatedtype_other, while
     * biztype_contract, for example, gives relatedtype_contract.
     */
    private String getHandleRelatedBiz() {
        MainEntityType entityType = getModel().getDataEntityType();
        String entityId = entityType.getName();
        String relatedBiz = "relatedtype_other";// 默认是其他
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            if ("biztype_contract".equalsIgnoreCase(getDetailType())) {
                relatedBiz = "relatedtype_contract";
            } else if ("biztype_project".equalsIgnoreCase(getDetailType())) {
                relatedBiz = "relatedtype_project";
            } else if ("biztype_other".equalsIgnoreCase(getDetailType())) {
                relatedBiz = "relatedtype_other";
            }
        }
        return relatedBiz;
    }

    /**
     * 额外的删除事件
     *
     * @param args
     * @param source
     */
    protected void handleDeleteEvt(BeforeDoOperationEventArgs args, Object source) {
    }

    @Override
    @SdkDeprecated
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        if (source instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) source;
            String operateKey = deleteEntry.getOperateKey();
            // Amounts are recalculated after the subclass's delete key, compared
            // case-insensitively, or after "deleteentrywh", compared exactly.
            if (getDelelteOperateKey().equalsIgnoreCase(operateKey) || "deleteentrywh".equals(operateKey)) {
                recalculateAmount();
            }
        }
    }

    protected abstract String getDelelteOperateKey();

    /**
     * 获取报销人
     *
     * @return
     */
    protected abstract Object getApplier();

    protected abstract Long getCostCompany();

    protected abstract Long getCompany();

    protected abstract boolean getWriteType();

    /**
     * 获取操作KEY
     *
     * @return
     */
    protected abstract String getOperateKey();

    protected abstract Long getDept();

    /**
     * 查找合适的拉单的单据数据
     *
     * @return
     */
    protected abstract Map<Long, List<Long>> getFilterBill();


    /**
     * Source entities offered in the selection form; subclasses can override this list.
     */
    protected List<String> getFilterEntity() {
        String[] entityArray = new String[]{"er_tripreqbill", "er_dailyloanbill"};
        return Arrays.asList(entityArray);
    }

    protected abstract String getDetailType();


    @Override
    @SdkDeprecated
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The return data maps each source entity name to the rows picked from it; when it is
        // null, nothing is drawn or refreshed.
        if (actionId.equals(CLOSE_CALL_BACK)) {
            @SuppressWarnings("unchecked") Map<String, ListSelectedRowCollection> returnData = (Map<String, ListSelectedRowCollection>) closedCallBackEvent.getReturnData();
            // Turns false if any draw fails, and failArgs then holds the arguments of the last
            // failing draw.
            boolean success = true;
            if (returnData != null) {
                IDataModel dataModel = this.getModel();
                IBillView billView = (IBillView) this.getView();
                List<DynamicObject> resultList = new ArrayList<>();
                List<ConvertOperationResult> convertResults = new ArrayList<>(10);
                DrawArgs failArgs = new DrawArgs();
                for (Map.Entry<String, ListSelectedRowCollection> bill : returnData.entrySet()) {
                    ListSelectedRowCollection rows = bill.getValue();
                    String entityName = bill.getKey();
                    // Each source entity is drawn with the rule id the subclass returns for that
                    // entity.
                    DrawArgs args = BotpDrawServiceUtil.buildDrawArgs(entityName, dataModel.getDataEntityType().getName(), getView(), rows, getRuleId(entityName));

                    ConvertOperationResult result = ConvertServiceHelper.draw(args);
                    convertResults.add(result);
                    if (result.isSuccess()) {
                        BotpDrawServiceUtil.dealResult(result, resultList, (BillEntityType) this.getModel().getDataEntityType());
                    } else {
                        success = false;
                        failArgs = args;
                    }
                }
                // Results of successful draws are discarded when any other draw failed, so the
                // bill changes only when all draws succeed.
                if (success) {
                    DynamicObject pushDyn = mergeResult(resultList);
                    // The accountentry collection is read before the push; if the push leaves no
                    // accountentry rows, the rows held in that earlier collection are added back.
                    DynamicObjectCollection accountEntry = this.getModel().getEntryEntity("accountentry");
                    ((IBillModel) billView.getModel()).push(pushDyn);
                    if (getModel().getEntryRowCount("accountentry") == 0) {
                        DynamicObjectCollection entry = this.getModel().getEntryEntity("accountentry");
                        entry.addAll(accountEntry);
                    }
                    // Write-off rows are sorted before amounts are recalculated.
                    WriteOffMoneyUtils.sortWriteOffEntry(this.getView());
                    recalculateAmount();
                    IRefrencedataProvider refProvider = new IRefrencedataProvider() {
                        @Override
                        public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                            BusinessDataReader.loadRefence(dataEntitys, type);
                        }
                    };
                    // A cache for this page id is built with a provider that loads references
                    // through BusinessDataReader, then released.
                    RedisModelCache modelCache = new RedisModelCache(refProvider, (BillEntityType) billView.getModel().getDataEntityType(), billView.getPageId());
                    modelCache.release();

                    // 仅对公报销单刷新核销信息
                    if (ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())) {
                        PublicBillUtil.refreshWriteOffInfo(dataModel);
                    }
                } else {
                    // The report lists every draw result and uses the arguments of the last failed
                    // draw.
                    ErEnhancedConvertReportUtil.showEnhancedConvertReport(convertResults, failArgs, getView());
                }

                // Runs after both success and failure; bills with a writeoffapply field get it
                // refreshed and the advconapoffapply container expanded.
                if (this.getModel().getProperty("writeoffapply") != null) {
                    this.getView().updateView("writeoffapply");
                    AdvContainer advContainer = this.getView().getControl("advconapoffapply");
                    if (advContainer != null) {
                        advContainer.setCollapse(false);
                    }
                }

                // Hook for subclasses to refresh entry views; it does nothing here.
                updateEntriesView();
            }
        }
    }

    /**
     * 更新分录视图
     */
    protected void updateEntriesView() {
    }

    /**
     * Combines the per-draw results into the single object that is pushed into the model.
     */
    protected abstract DynamicObject mergeResult(List<DynamicObject> resultList);

    /**
     * 重新计算金额
     */
    protected abstract void recalculateAmount();

    /**
     * Returns the conversion rule id used when drawing from the named source entity.
     */
    protected abstract String getRuleId(String entityName);

    /**
     * Asks the tracker for the bills this one was generated from, grouped by source entity, and
     * returns the first entity whose id set contains openBillId, or null when none does.
     * openBillId must be a numeric string, since Long.valueOf throws otherwise.
     */
    protected String getOpenBillType(String openBillId) {
        // 获取当前单据id
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        String billtype = null;
        // The current entity id is passed through CommonServiceHelper.getEntityfromSSC before the
        // query, and only the current bill's primary key is searched.
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(CommonServiceHelper.getEntityfromSSC(this.getView().getEntityId()), new Long[]{pkValue});
        Iterator<Map.Entry<String, HashSet<Long>>> iterator = sourceBills.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, HashSet<Long>> next = iterator.next();
            if (next.getValue().contains(Long.valueOf(openBillId))) {
                billtype = next.getKey();
                break;
            }
        }
        return billtype;
    }

    /**
     * 打开关联的单据实体 打开单据卡片
     *
     * @param pkValue
     * @param formId
     */
    protected void openLinkedForm(Object pkValue, String formId) {
        // Delegates to ShowPageUtils with this bill's view.
        ShowPageUtils.openLinkedForm(pkValue, formId, this.getView());
    }
}
