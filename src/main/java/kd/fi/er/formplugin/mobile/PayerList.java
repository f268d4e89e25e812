/*
 * Mobile list of payee records for the current user. Outside lookup mode, beforeBindData limits
 * the list to records created by, paid to, or linked to the user or to a different applier, and
 * appends an enable condition; afterBindData then switches between the list and an empty-state
 * placeholder. beforeClick blocks deletion by anyone but the creator, and click toggles the
 * default flag through changePayerDefault or opens the add form, whose close refreshes the list.
 * The custom ListDataProvider fills payerDeptMap for each loaded page, and packageData reads it to
 * format the department and company columns, so data loading must precede packaging.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;

/**
 * 收款信息列表页面
 */

public class PayerList extends BaseTemplateList implements ClickListener {
    private static final Log logger = LogFactory.getLog(PayerList.class);
    /**
     * Keyed by payer primary key; the pair's key feeds the payerdept column and its value the
     * payercompany column. It is filled per page by the list provider and lives as long as this
     * plugin instance.
     */
    private Map<Long, Pair<String, String>> payerDeptMap = new HashMap<>();

    /**
     * 注册监听事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btn_edit", "btn_delete", "btn_addbank", "btn_notdefault", "btn_default", "btn_edit", "labelap_addbankcard");
    }

    /**
     * 页面初始化
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The default filter applies only outside lookup mode; in lookup mode the list keeps
        // whatever filter the caller set.
        if (formShowParameter instanceof MobileListShowParameter && !((MobileListShowParameter) formShowParameter).isLookUp()) {
            // 默认条件
            Long userId = CommonServiceHelper.getCurrentUserID();
            BillList list = (BillList) this.getControl("billlistap");
            QFilter qFilter = new QFilter("creator", "=", userId);
            qFilter = qFilter.or("payer", "=", userId);
            // The three conditions match records the user created, is the payer of, or is listed
            // in userid for.
            qFilter = qFilter.or("userid.FBASEDATAID", "=", userId);

            Object applierId = formShowParameter.getCustomParam("applierId");
            // Applier conditions are added only when applierId differs from the current user, for
            // example applier 20 with user 10; applierId must parse as a long.
            if (applierId != null && userId.compareTo(Long.valueOf(applierId.toString())) != 0) {
                qFilter = qFilter.or("creator", "=", applierId);
                qFilter = qFilter.or("payer", "=", applierId);
                qFilter = qFilter.or("userid.FBASEDATAID", "=", applierId);
            }
            // The enable condition is appended last to the combined filter.
            qFilter = qFilter.and("enable", "=", "1");
            list.setFilter(qFilter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection allRowCollection = list.getCurrentListAllRowCollection();
        //是否有收款信息
        boolean visiableFlag = (allRowCollection != null) && allRowCollection.size() > 0;
        this.getView().setVisible(visiableFlag, "billlistap", "mobfiltersortap", "btn_addbank");
        this.getView().setVisible(!visiableFlag, "nocardflex");

    }

    /**
     * 点击前校验
     *
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        Long currentId = CommonServiceHelper.getCurrentUserID();
        BillList list = (BillList) this.getControl("billlistap");
        switch (key) {
            case "btn_delete":// 删除按钮
                // Uses the first selected row, whose primary key is cast to long.
                long editId = (long) list.getSelectedRows().get(0).getPrimaryKeyValue();
                DynamicObject payerInfo = BusinessDataServiceHelper.loadSingleFromCache(editId, "er_payeer",
                        "creator.id");
                // 判断是否创建人
                String creator = payerInfo.getString("creator_id");
                // The creator id and the current user id are compared as strings.
                if (!creator.equals(currentId.toString())) {
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("当前登录用户非该收款信息的创建者，请联系创建人或管理员。", "PayerList_0", "fi-er-formplugin"));
                    // Cancelling here stops the delete from going ahead after the error notice.
                    evt.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * 点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {

        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        Map<String, Object> paramMap = new HashMap<>();
        Long currentUserId = CommonServiceHelper.getCurrentUserID();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        BillList list = (BillList) this.getControl("billlistap");
        long curPayInfoPkID;
        switch (key) {
            case "btn_default":// 已默认按钮，点击取消默认
                curPayInfoPkID = (long) list.getSelectedRows().get(0).getPrimaryKeyValue();
                // Unsetting the default goes through the same checks as setting it.
                changePayerDefault(currentUserId, false, curPayInfoPkID);
                list.refresh();
                break;
            case "btn_notdefault":// 非默认按钮，点击设为默认
                curPayInfoPkID = (long) list.getSelectedRows().get(0).getPrimaryKeyValue();
                DynamicObject payerInfo = BusinessDataServiceHelper.loadSingleFromCache(curPayInfoPkID, "er_payeer",
                        "creator.id,payer");
                // Reads the payer id before the change so other defaults of that payer can be
                // updated afterwards.
                Long psyerId = payerInfo.getLong("payer_id");
                // Other default records of the payer are changed only when the flag was actually
                // saved.
                if (changePayerDefault(currentUserId, true, curPayInfoPkID)) {
                    PayeeServiceHelper.changeIsDefaultPayers(psyerId, curPayInfoPkID);
                }
                list.refresh();
                break;
            case "btn_addbank":
            case "labelap_addbankcard":// 增加收款信息按钮
                paramMap.put("formId", "er_payeer_mob");
                paramMap.put("formName", ResManager.loadKDString("收款信息", "PayerList_1", "fi-er-formplugin"));
                paramMap.put("formType", "8");
                Map<String, Object> mapCustomParam = new HashMap<>();
                mapCustomParam.put("MUTEX_OPER_KEY", "add");
                // isloopup is forwarded to the add form only when the caller passed the string
                // "true".
                if (customParams.size() > 0) {
                    String isloopup = (String) customParams.get("isloopup");
                    if ("true".equals(isloopup))
                        mapCustomParam.put("isloopup", "true");
                }
                paramMap.put("customParam", mapCustomParam);
                // needCallBack makes the add form report back, so closedCallBack refreshes the
                // list when er_payeer_mob closes.
                paramMap.put("needCallBack", true);
                ShowPageUtils.showPage(paramMap, this);
                break;
            default:
                break;
        }
    }

    /**
     * 修改收款信息是否默认
     *
     * @param currentUserId       当前用户id
     * @param isDefault           是否默认
     * @param payerInfoPrivatryId 收款信息id
     * @return 是否修改成功
     */
    private boolean changePayerDefault(Long currentUserId, Boolean isDefault, Long payerInfoPrivatryId) {
        DynamicObject payeeob = BusinessDataServiceHelper.loadSingleFromCache(payerInfoPrivatryId, "er_payeer",
                "id,creator,payer,isdefault,isemployee");
        // Non-employee records are refused before any ownership check, both when setting and when
        // unsetting the default.
        if (!payeeob.getBoolean("isemployee")) {
            getView().showErrorNotification(ResManager.loadKDString("非职员的收款信息不能设置成默认。", "PayerList_4", "fi-er-formplugin"));
            return false;
        }
        Long creatorId = payeeob.getLong("creator_id");
        Long payerId = payeeob.getLong("payer_id");
        // Holds only when the current user is the creator but not the payer. Example: creator 10,
        // payer 20, current user 10 means payer 20's other default records (this one excluded) are
        // checked, and any hit refuses the change; a payer editing their own record skips this.
        if ((creatorId.equals(currentUserId) || payerId.equals(currentUserId)) && !payerId.equals(currentUserId)) {
            List<DynamicObject> defaultAccts = PayeeServiceHelper.getOtherDefaultAccountByPayerID(payerId, payerInfoPrivatryId, false);
            if (!defaultAccts.isEmpty()) {
                getView().showErrorNotification(
                        ResManager.loadKDString("收款人已存在默认收款信息，无法再设置。", "PayeeEdit_2", "fi-er-formplugin"));
                return false;
            }
        }
        // A user who is neither creator nor payer is refused.
        if (!currentUserId.equals(creatorId) && !currentUserId.equals(payerId)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("只有本人或本人维护的账号才能进行修改。", "PayerList_3", "fi-er-formplugin"));
            return false;
        }
        payeeob.set("isdefault", isDefault);
        // Saves only the changed flag on the loaded object; returning true lets the caller update
        // the payer's other records.
        SaveServiceHelper.update(payeeob);
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("er_payeer_mob".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            BillList list = (BillList) this.getControl("billlistap");
            list.refresh();
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // super loads the page; department data from every page accumulates in
                // payerDeptMap.
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows == null)
                    return null;
                PayeeServiceHelper.getPayerDeptMap(rows, PayerList.this.payerDeptMap);
                return rows;
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        try {
            if (e.getSource() instanceof ColumnDesc) {
                ColumnDesc columnDesc = (ColumnDesc) e.getSource();
                if ("payerdept".equals(columnDesc.getFieldKey()) ) {
                    DynamicObject payer = e.getRowData().getDynamicObject("payer");
                    // Looks up by the row's payer primary key; a missing pair leaves the column's
                    // default formatting.
                    Pair<String, String> pair = payerDeptMap.get(ErCommonUtils.getPk(payer));
                    if (pair != null) {
                        e.setFormatValue(pair.getKey());
                    }
                }
                if ("payercompany".equals(columnDesc.getFieldKey()) ) {
                    DynamicObject payer = e.getRowData().getDynamicObject("payer");
                    Pair<String, String> pair = payerDeptMap.get(ErCommonUtils.getPk(payer));
                    if (pair != null) {
                        e.setFormatValue(pair.getValue());
                    }
                }
            }
        } catch (Exception e1) {
            // Failures are logged at info level and swallowed, so one bad row does not stop the
            // list rendering.
            logger.info("PayeeListPlugin.packageData error",  e1);
        }
    }
}
