/*
 * Handles the entrusted-reimbursement form, which records who (consignor) lets whom (trustee) act
 * for them, for which bill types and over which date range. A new form shows multi-select
 * consignor and trustee fields; on save it cancels the standard save and builds one record for
 * every consignor–trustee pair instead. A loaded record shows the single consignor and trustee
 * fields and goes through the normal save after its derived fields are refreshed. The data model
 * doubles as scratch space: each pair is written into it, and all of its properties are then
 * copied onto that pair's new record.
 */
package kd.fi.er.formplugin.web;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class EnTrustReimburseEdit extends AbstractBasePlugIn {

    private static Log logger = LogFactory.getLog(EnTrustReimburseEdit.class);
    private static final String MULTRUSTEE = "multrustee";
    private static final String MULCONSIGNOR = "mulconsignor";
    private static final String TRUSTEE = "trustee";
    private static final String CONSIGNOR = "consignor";

    @Override
    public void afterCreateNewData(EventObject e) {
        /**
         * 进入单据界面填充字段的默认值
         */
        fillDefaultValue();
        // 指定应用下新增时委托人直接设置为当前用户
        String appId = getView().getFormShowParameter().getAppId();
        if (StringUtils.equalsAnyIgnoreCase(appId, "tra", "exp", "cexp", "dhc")) {
            // Multi-select fields take an array of primary keys, so the single user id is wrapped
            // in a one-element array.
            getModel().setValue(MULCONSIGNOR, new Object[]{RequestContext.get().getUserId()});
            getView().setEnable(false, MULCONSIGNOR);
        }
        // 新增时，页面显示委托人和受托人的类型是列表
        getView().setVisible(true, MULTRUSTEE, MULCONSIGNOR);
        getView().setVisible(false, TRUSTEE, CONSIGNOR);
    }

    @SdkDeprecated
    protected IDataModel fillDefaultValue() {
        IDataModel model = this.getModel();
        // 受托单据范围字段上配置的过滤条件
        QFilter metaDataFilter = getMetaDataFilter("er_entrustreimburse", "entrustedscope");
        // 单据类型的查询条件
        QFilter[] qFilters;
        // The configured filter is optional; when the field has none, only the number prefix
        // restricts the bill types.
        if (metaDataFilter != null) {
            qFilters = new QFilter[]{new QFilter("number", "like","er%"),metaDataFilter};
        } else {
            qFilters = new QFilter[]{new QFilter("number", "like", "er%")};
        }
        DynamicObjectCollection collcetion = QueryServiceHelper.query("er_billtype", "id",
                qFilters);
        // If no bill type matches, an empty key array is set and the scope starts empty.
        Object[] pks = collcetion.stream().map(id -> id.getLong("id")).collect(Collectors.toList()).toArray();
        // 填充受托单据范围为全部
        model.setValue("entrustedscope", pks);
        //填充委托日期起始时间为当前日期
        Date currendate = TimeServiceHelper.getCurrentSystemTime();
        String language = ResManager.getLanguage();
        SimpleDateFormat sdf;
        // The pattern and the literal must match: "MM-dd-yyyy" pairs with "12-31-2099" and
        // "dd.MM.yyyy" with "31.12.2099", so both branches parse to the same day.
        String dateStr="12-31-2099";
        //中文和中文繁体使用MM-dd-yyyy，其他语言使用dd.MM.yyyy
        if ("zh_CN".equals(language) || "zh_TW".equals(language)) {
            sdf = new SimpleDateFormat("MM-dd-yyyy");
        }else {
            sdf = new SimpleDateFormat("dd.MM.yyyy");
            dateStr="31.12.2099";
        }
        try {
            // The start date is set before parsing, so a parse failure leaves the end date unset
            // but keeps the start date; the error is only logged.
            model.setValue("startdate", currendate);
            //默认2099年12月31日为委托日期截止时间
            Date endDate = sdf.parse(dateStr);
            model.setValue("enddate", endDate);
        }catch (ParseException e){
            logger.error(e);
        }
        return model;
    }

    /**
     * Reads the filter configured in the runtime metadata on the field `key` of entity `entityId`
     * and turns it into a QFilter. It returns null when the field is absent, has no filter, or the
     * built filter is null. It assumes any item with that key is a multi-basedata field, since the
     * cast would fail otherwise.
     */
    private QFilter getMetaDataFilter(String entityId, String key) {
        String formId = MetadataDao.getIdByNumber(entityId, MetaCategory.Entity);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Entity);
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        // Matching is on the exact key, and findAny takes any one item if several share it.
        MulBasedataField field = (MulBasedataField) entityItems.stream().filter(e -> e.getKey().equals(key))
                .findAny().orElse(null);
        if (field != null) {
            FilterCondition fc = field.getFilter();
            if (fc != null) {
                FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(entityId), fc, true);
                filterBuilder.buildFilter(true);
                if (filterBuilder.getQFilter() != null) {
                    return filterBuilder.getQFilter();
                }
            }
        }
        return null;
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 编辑时隐藏委托人和受托人的类型是列表
        getView().setVisible(false, MULTRUSTEE, MULCONSIGNOR);
        getView().setVisible(true, TRUSTEE, CONSIGNOR);
        String appId = getView().getFormShowParameter().getAppId();
        if (CommonServiceHelper.isFullApp(appId)){

            setViewStatus();
        }
        // Marks the model unchanged so that the visibility and status changes made while loading
        // do not count as user edits and trigger an unsaved-changes prompt.
        getModel().setDataChanged(false);
    }

    /**
     * Only the consignor may edit a loaded record. For anyone else the form becomes view-only and
     * the save controls are hidden; for the consignor only the consignor field is locked. A record
     * with no consignor is left as it is.
     */
    protected void setViewStatus(){
        DynamicObject consigor = (DynamicObject) getModel().getValue(CONSIGNOR);
        if (consigor!=null){
            // The user id and the consignor key are compared as strings, by converting the key
            // with toString.
            if (!RequestContext.get().getUserId().equals(consigor.getPkValue().toString())){
                getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                getView().setVisible(false,"operatepanel","bar_save");

            }else {
                getView().setEnable(false,CONSIGNOR);
            }

        }
    }

    /**
     * 保存操作，新增时按委托人和受托人的组合分别生成委托关系
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the save operation is intercepted; a failed check cancels it before anything is
        // written.
        if ("save".equals(operateKey)) {
            //委托人和受托人均不能为空
            if(!check()){
                args.setCancel(true);
                return;
            }
            //当前的操作状态
            OperationStatus status = getView().getFormShowParameter().getStatus();
            IDataModel model = getModel();
            // 新增状态
            if (OperationStatus.ADDNEW.equals(status)) {
                DynamicObjectCollection mulconsignor = (DynamicObjectCollection) model.getValue(MULCONSIGNOR);
                DynamicObjectCollection multrustee = (DynamicObjectCollection) model.getValue(MULTRUSTEE);
                // Either list being empty skips the whole branch, so neither records are generated
                // nor the form closed.
                if (!mulconsignor.isEmpty() && !multrustee.isEmpty()) {
                    List<DynamicObject> addNewList=new ArrayList<>();
                    // 受托单据范围
                    DynamicObjectCollection value = (DynamicObjectCollection)
                            model.getValue("entrustedscope");
                    // 申请单据范围（格式：*单据类型；）
                    int i = 0;
                    // One id is reserved for every scope row of every generated record. For
                    // example, 2 consignors × 3 trustees × 4 bill types gives 24 ids, spread over
                    // 6 records with 4 scope rows each.
                    long[] PKids = DBServiceHelper.genLongIds("t_er_entrustreimbursescop",mulconsignor.size() * multrustee.size() * value.size());
                    // Grows into an OR of one consignor-and-trustee condition per pair, used after
                    // the loop to look for any pair already stored.
                    QFilter qFilter = null;
                    for (int m = 0; m < mulconsignor.size(); m++) {
                        DynamicObject consignor = (DynamicObject) mulconsignor.get(m);
                        for (int t = 0; t < multrustee.size(); t++) {
                            DynamicObject trustee = (DynamicObject) multrustee.get(t);
                            // 委托人pk
                            Long consignorid = (Long) consignor.get(2);
                            // 受托人pk
                            Long trusteeid = (Long) trustee.get(2);
                            // A missing key or a pair whose consignor is also the trustee aborts
                            // the whole save with an exception, before anything is persisted.
                            if (null == consignorid || null == trusteeid || trusteeid.equals(consignorid)) {
                                throw new KDBizException(ResManager.loadKDString("委托人和受托人相同，无法保存。", "EnTrustReimburseEdit_9", "fi-er-formplugin", new Object[0]));
                            }
                            QFilter filter = QFilter.of("consignor=? and trustee = ?", new Object[]{consignorid, trusteeid});
                            if (qFilter == null) {
                                qFilter = filter;
                            } else {
                                qFilter = qFilter.or(filter);
                            }
                            // The current pair is written into the model so that the property copy
                            // below carries it, along with the pair's organisations and display
                            // strings, onto this pair's new record.
                            model.setValue(CONSIGNOR, consignorid);
                            model.setValue(TRUSTEE, trusteeid);
                            Map<String, Object> consignorMap = CommonServiceHelper.getUserMap(consignorid);
                            DynamicObject consignordpt = (DynamicObject) consignorMap.get("org");
                            if (null != consignordpt) {
                                model.setValue("consignororg", consignordpt.getLong("id"));
                            }
                            Map<String, Object> trusteerMap = CommonServiceHelper.getUserMap(trusteeid);
                            DynamicObject trusteedpt = (DynamicObject) trusteerMap.get("org");
                            if (null != trusteedpt) {
                                model.setValue("trusteeorg", trusteedpt.getLong("id"));
                            }
                            Date startDate = (Date) model.getValue("startdate");
                            String language = ResManager.getLanguage();
                            SimpleDateFormat sdf;
                            //中文和中文繁体使用yyyy-MM-dd，其他语言使用dd.MM.yyyy
                            if ("zh_CN".equals(language) || "zh_TW".equals(language)) {
                                sdf = new SimpleDateFormat("yyyy-MM-dd");
                            }else {
                                sdf = new SimpleDateFormat("dd.MM.yyyy");
                            }
                            String startDateStr = startDate == null ? "" : sdf.format(startDate);
                            Date endDate = (Date) model.getValue("enddate");
                            String endDateStr = endDate == null ? "" : sdf.format(endDate);
                            model.setValue("rentrustdate", startDateStr + "~" + endDateStr);

                            StringBuilder rentrustedscopeBuilder;
                            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("er_entrustreimburse");
                            DynamicObjectCollection packagetEntrys = newDynamicObject.getDynamicObjectCollection("entrustedscope");
                            rentrustedscopeBuilder = new StringBuilder();
                            // Copies each selected bill type into the new record's own scope
                            // collection. `i` is not reset per record, so scope rows across all
                            // records take consecutive ids from PKids.
                            for (DynamicObject ob : value) {
                                DynamicObject billTypeObject = ob.getDynamicObject("FBaseDataId");
                                // The summary text always uses the zh_CN name, whatever the UI
                                // language, with each name followed by ";".
                                rentrustedscopeBuilder.append(billTypeObject.getLocaleString("name").getLocaleValue_zh_CN()).append(";");
                                DynamicObject newscop = packagetEntrys.addNew();
                                newscop.set("fbasedataid", billTypeObject);
                                newscop.set("fbasedataid_id", billTypeObject.getPkValue());
                                //新增时就要set好pkid 不让字段为空
                                newscop.set("pkid", PKids[i]);
                                i++;
                            }
                            //设置好范围展示区域
                            model.setValue("rentrustedscope", rentrustedscopeBuilder.toString());
                            DataEntityPropertyCollection props = model.getDataEntityType().getProperties();
                            //遍历填充数据到一个新的对象里
                            for (IDataEntityProperty property : props) {
                                String propertyName = property.getName();
                                // `id` is skipped so each new record keeps its own identity, and
                                // `entrustedscope` is skipped because the loop above already built
                                // it with fresh row ids.
                                if (!("id".equals(propertyName) || "entrustedscope".equals(propertyName))) {
                                    newDynamicObject.set(propertyName, model.getValue(propertyName));
                                }
                            }
                            addNewList.add(newDynamicObject);
                        }
                    }
                    // In create mode the standard save is always cancelled; the generated records
                    // are saved through executeOperate instead.
                    args.setCancel(true);
                    if (addNewList.size() > 0) {
                        // A single existing match for any pair blocks the save of every pair; the
                        // form stays open with a notice.
                        DynamicObject object = QueryServiceHelper.queryOne("er_entrustreimburse", "id", new QFilter[]{qFilter});
                        if (object != null) {
                            getView().showTipNotification(ResManager.loadKDString("该委托关系已存在，不可重复。", "EnTrustReimburseEdit_10", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        //全部的排列组合数据都保存到addnewlist中
                        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "er_entrustreimburse"
                                , addNewList.toArray(new DynamicObject[0]), OperateOption.create());
                        if (!saveResult.isSuccess()) {
                            getView().showOperationResult(saveResult);
                            return;
                        }
                    }
                        //不弹列表界面面，直接关闭单据
                        // 添加修改标识，保证关闭窗口不弹框
                        getModel().setDataChanged(false);
                        getView().close();
                    }
            } else {
                // Edit mode: only the derived fields are refreshed, and the save is not cancelled,
                // so the standard save stores them.
                DynamicObject consignor = (DynamicObject) model.getValue(CONSIGNOR);
                DynamicObject trustee = (DynamicObject) model.getValue(TRUSTEE);
                if (Objects.nonNull(consignor) && Objects.nonNull(trustee)) {
                    Long consignorid = (Long) consignor.getPkValue();
                    Long trusteeid = (Long) trustee.getPkValue();
                    Map<String, Object> consignorMap = CommonServiceHelper.getUserMap(consignorid);
                    DynamicObject consignordpt = (DynamicObject) consignorMap.get("org");
                    if (null != consignordpt) {
                        model.setValue("consignororg", consignordpt.getLong("id"));
                    }
                    Map<String, Object> trusteerMap = CommonServiceHelper.getUserMap(trusteeid);
                    DynamicObject trusteedpt = (DynamicObject) trusteerMap.get("org");
                    if (null != trusteedpt) {
                        model.setValue("trusteeorg", trusteedpt.getLong("id"));
                    }
                    Date startDate = (Date) model.getValue("startdate");
                    // Unlike create mode, this always uses "yyyy-MM-dd" whatever the UI language.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String startDateStr = startDate == null ? "" : sdf.format(startDate);
                    Date endDate = (Date) model.getValue("enddate");
                    String endDateStr = endDate == null ? "" : sdf.format(endDate);
                    model.setValue("rentrustdate", startDateStr + "~" + endDateStr);
                    // 受托单据范围
                    DynamicObjectCollection value = (DynamicObjectCollection) model.getValue("entrustedscope");
                    StringBuilder rentrustedscopeBuilder = new StringBuilder();
                    // 申请单据范围（格式：*单据类型；）
                    for (DynamicObject ob : value) {
                        DynamicObject billTypeObject = ob.getDynamicObject("FBaseDataId");
                        rentrustedscopeBuilder.append(billTypeObject.getLocaleString("name").getLocaleValue_zh_CN()).append(";");
                    }
                    model.setValue("rentrustedscope", rentrustedscopeBuilder.toString());
                }
            }
        }
    }

    /**
     * 检查是否选择了委托人和受托人
     * @return 两者均已选择时返回true
     */
    private Boolean check() {
        boolean result = true;
        Object trustee = getModel().getValue(TRUSTEE);
        Object consignor = getModel().getValue(CONSIGNOR);
        Object mulconsignor = getModel().getValue(MULCONSIGNOR);
        Object multrustee = getModel().getValue(MULTRUSTEE);
        if (consignor == null && (mulconsignor == null || ((Collection) mulconsignor).isEmpty())) {
            getView().showErrorNotification(ResManager.loadKDString("委托人不能为空。", "EnTrustReimburseEdit_7", "fi-er-formplugin", new Object[0]));
            result = false;
        }
        if (trustee == null && (multrustee == null || ((Collection) multrustee).isEmpty())) {
            getView().showErrorNotification(ResManager.loadKDString("受托人不能为空。", "EnTrustReimburseEdit_8", "fi-er-formplugin", new Object[0]));
            result = false;
        }

        return result;
    }



}
