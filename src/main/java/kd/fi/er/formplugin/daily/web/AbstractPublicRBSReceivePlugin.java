/*
 * Manages the payee section of expense bills: choosing a payee, recording its type, clearing the
 * other payee fields and filling default bank account details on the focused receiving row. When a
 * supplier, customer, organisation, payee or contact-unit field changes, propertyChanged calls
 * setAccountInfoByPayer. That method picks a default account through a chain of setDefaultInfo
 * variants that depend on cost-company and bank-account control settings. Clicking the payer name
 * or payer account button opens a basedata lookup or a bank-account list; closedCallBack then
 * fills the row from the chosen account. Typing a name that does not match the selected payee
 * turns the row into an "other" payee and clears the linked data. beforeDoOperation stops a second
 * receiving row when the bill is paid by head.
 */
package kd.fi.er.formplugin.daily.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.servicehelper.ListConstructorHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.common.PayerTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base for bill-specific plugins; "payername" and "payeraccount" must exist on the form,
 * while most other fields are checked with getProperty before they are written.
 */
public abstract class AbstractPublicRBSReceivePlugin
        extends AbstractBillPlugIn
        implements RowClickEventListener {

    /**
     * Payee type codes that clearOtherPayer may blank; the contact-unit and other types are not
     * listed, so that loop never clears them.
     */
    private static String[] payerTypeArray =
            {
                    PayerTypeEnum.PAYER.getType()
                    , PayerTypeEnum.CASORG.getType()
                    , PayerTypeEnum.CUSTOMER.getType()
                    , PayerTypeEnum.SUPPLIER.getType()};

    /**
     * Both text controls are used without a null check, so a form lacking either one fails here;
     * the listeners route their button clicks to click().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit payerName = this.getControl("payername");
        TextEdit payerAccount = this.getControl("payeraccount");
        payerName.addButtonClickListener(this);
        payerAccount.addButtonClickListener(this);
    }

    /**
     * Reads the payee type from whichever account row has focus, so selectPayer and
     * selectAccountByPayer act on the row the user is working on.
     */
    protected String getPayerType() {
        EntryGrid entry = this.getControl("accountentry");
        int rowIndex = entry.getEntryState().getFocusRow();
        return (String) this.getModel().getValue("payertype", rowIndex);
    }

    /**
     * Only runs for bill types that support pay-by-head; it intercepts adding a receiving row
     * (matched by a bill-specific operation key) and copying a row of "accountentry".
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!isSupportPayByHeadBill()) {
            return;
        }
        Object source = args.getSource();
        if (source instanceof NewEntry) {
            NewEntry newEntry = (NewEntry) source;
            String accountEntryKey = getNewAccountEntryOperateKey();
            // Compared case-insensitively; when getNewAccountEntryOperateKey returns null no
            // NewEntry is ever checked.
            if (accountEntryKey != null && accountEntryKey.equalsIgnoreCase(newEntry.getOperateKey())) {
                checkAndCancelForPayByHead(args);
            }
        } else if (source instanceof CopyEntryRow) {
            CopyEntryRow copyEntryRow = (CopyEntryRow) source;
            // A copy operation without an "entryId" parameter is treated as targeting
            // "accountentry", so it is checked too.
            String entryId = "accountentry";
            if (copyEntryRow.getParameter().containsKey("entryId")) {
                entryId = String.valueOf(copyEntryRow.getParameter().get("entryId"));
            }
            if (!"accountentry".equals(entryId)) {
                return;
            }
            checkAndCancelForPayByHead(args);
        }
    }

    /**
     * 执行操作前对关键字段进行校验
     */
    private void checkAndCancelForPayByHead(BeforeDoOperationEventArgs args) {
        // A null flag counts as false. Example: with ispaybyhead true and one existing row, the
        // count 1 is not below 1, so the new or copied row is cancelled; with zero rows the first
        // row is allowed.
        Boolean isPayByHead = (Boolean) getModel().getValue("ispaybyhead");
        if (!Boolean.TRUE.equals(isPayByHead) || getModel().getEntryRowCount("accountentry") < 1) {
            return;
        }
        args.setCancel(true);
        // The message names the flag by its display name in the current locale, so it follows
        // however the field is labelled on the form.
        String payByHeadPropName = getModel()
                .getDataEntity().getDynamicObjectType().getProperty("ispaybyhead")
                .getDisplayName().getLocaleValue();
        getView().showTipNotification(String.format(
                ResManager.loadKDString("%s单据只允许录入一条收款信息。",
                        "AbstractPayByHeadSubmitValidator_0",
                        "fi-er-opplugin"), payByHeadPropName));
    }

    /**
     * Maps the bill type to the operation key its form uses to add a receiving row; bill types not
     * listed yield null.
     */
    private String getNewAccountEntryOperateKey() {
        String entityType = getModel().getDataEntityType().getName();
        EntityTypeEnum typeEnum = ErEntityTypeUtils.getEntityType(entityType);
        if (typeEnum == null) {
            return null;
        }
        switch (typeEnum) {
            case DAILYREIMBURSEBILL:
            case PUBLICREIMBURSEBILL:
                return "newreceiveentry";
            case DAILYLOANBILL:
            case PREPAYBILL:
                return "newentry";
            case TRIPREQBILL:
            case TRIPREIMBURSEBILL:
            case TRIPREIMBURSE_CARDGRID:
                return "newaccount";
            default:
                return null;
        }
    }

    /**
     * The trip request bill qualifies only while its "isloan" flag is true; enum constants not
     * listed fall through to false.
     */
    private boolean isSupportPayByHeadBill() {
        String entityType = getModel().getDataEntityType().getName();
        EntityTypeEnum typeEnum = ErEntityTypeUtils.getEntityType(entityType);
        if (typeEnum == null) {
            return false;
        }
        switch (typeEnum) {
            case DAILYREIMBURSEBILL:
            case PUBLICREIMBURSEBILL:
            case DAILYLOANBILL:
            case PREPAYBILL:
            case TRIPREIMBURSEBILL:
            case TRIPREIMBURSE_CARDGRID:
                return true;
            case TRIPREQBILL:
                return Boolean.TRUE.equals(getModel().getValue("isloan"));
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the first change in the set is handled, and its row index drives every branch
        // below.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        Object newValue = changeData.getNewValue();
        IFormView view = this.getView();

        switch (fieldKey) {
            // 输入后带出账户信息
            case "supplier":
            case "customer":
            case "casorg":
            case "payer":
            case "othercontactunit":
                // Picking any payee entity records the matching type and fills the default account
                // for that row.
                setAccountInfoByPayer(fieldKey, rowIndex);
                break;
            case "payertype":
                PublicReimbursePayerAcctUtils.clearOldPayer(
                        view, rowIndex, (String) newValue);
                break;
            case "payername":
                String payerName = (String) newValue;
                payerNameChangeAction(payerName, rowIndex);
                break;
            case "payeraccount":
                String payeraccount = (String) newValue;
                // Strips all whitespace, for example "6222 0001" becomes "62220001"; if the write
                // raises this event again, the value is already stripped and stays the same.
                if (payeraccount != null) {
                    model.setValue("payeraccount",
                            payeraccount.replaceAll("\\s", ""), rowIndex);
                }
                break;
            case "paymode":
                // Returning here has the same effect as break, because nothing follows the switch.
                if (newValue == null) {
                    return;
                }
                String settlementtype = ((DynamicObject) newValue).getString("settlementtype");
                if ("0".equals(settlementtype)) {// 支付方式改为现金时， 清空账号信息
                    PublicReimbursePayerAcctUtils.setValueDIY(
                            model, "payeraccount02", null, rowIndex);
                    PublicReimbursePayerAcctUtils.setValueDIY(
                            model, "payeraccount01", null, rowIndex);
                    PublicReimbursePayerAcctUtils.setValueDIY(
                            model, "payeraccount", null, rowIndex);
                    PublicReimbursePayerAcctUtils.setValueDIY(
                            model, "payerbank", null, rowIndex);
                    PublicReimbursePayerAcctUtils.setValueDIY(
                            model, "payeraccountname", null, rowIndex);
                }
                break;
        }
    }

    /**
     * Maps a payee type code to its field key, ignoring case; the contact-unit type, the other
     * type, null and unknown codes all give "".
     */
    public String getFieldNameByPayerType(String payerType) {
        if (StringUtils.equalsIgnoreCase(PayerTypeEnum.SUPPLIER.getType(), payerType)) {
            return "supplier";
        } else if (StringUtils.equalsIgnoreCase(PayerTypeEnum.CUSTOMER.getType(), payerType)) {
            return "customer";
        } else if (StringUtils.equalsIgnoreCase(PayerTypeEnum.CASORG.getType(), payerType)) {
            return "casorg";
        } else if (StringUtils.equalsIgnoreCase(PayerTypeEnum.PAYER.getType(), payerType)) {
            return "payer";
        } else {
            return "";
        }
    }

    /**
     * Handles a typed payee name. Unless the row is left untouched, the method ends by writing the
     * name back shortened to 100 characters. If the name no longer matches the selected payee, the
     * row becomes an "other" payee and the linked payee, account and bank fields are cleared.
     */
    private void payerNameChangeAction(String payerName, int rowIndex) {
        IDataModel thisModel = this.getModel();
        // 判断收款人类型是否有值
        Object payerType = PublicReimbursePayerAcctUtils.getValueDIY(
                thisModel, "payertype", rowIndex);
        // Without a payee type there is nothing to compare the name against, so the change is left
        // as typed.
        if (payerType == null) {
            return;
        }
        // 付款单收款人类型为用户时，不需要处理
        String formId = thisModel.getDataEntityType().getName();
        // Prepay bills whose header payee type is "bos_user" keep PAYER rows untouched.
        if (ErEntityTypeUtils.isPrePayBill(formId)
                && "bos_user".equals(thisModel.getValue("billpayertype"))
                && PayerTypeEnum.PAYER.getType().equals(payerType.toString())) {
            return;
        }
        // An unrecognised type code gives null, and the name is then neither checked nor written
        // back.
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType.toString());
        if (payerTypeEnum != null) {
            // 按收款人类型处理
            DynamicObject payer = null;
            switch (payerTypeEnum) {
                case SUPPLIER:
                    payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(thisModel, "supplier", rowIndex);
                    break;
                case CUSTOMER:
                    payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(thisModel, "customer", rowIndex);
                    break;
                case CASORG:
                    payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(thisModel, "casorg", rowIndex);
                    break;
                case PAYER:
                    payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(thisModel, "payer", rowIndex);
                    break;
                case OTHERCONTACTUNIT:
                    payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(thisModel, "othercontactunit", rowIndex);
                    break;
                // For an "other" payee the typed name is also the account name. Returning here
                // skips the write-back of the shortened name at the end.
                case OTHER: // 收款人类型为其他的情况，记住填写的收款人名称
                    PublicReimbursePayerAcctUtils.setValueDIY(
                            thisModel, "payeraccountname", payerName, rowIndex);
                    PayeeServiceHelper.clearLimitInfo(this.getModel());
                    return;
            }

            // 收款人类型中的收款人是否为手动输入的收款人
            boolean isOther = false;

            DynamicObject payMode = (DynamicObject) thisModel.getValue("paymode", rowIndex);
            String settlementtype = null;
            if (payMode != null) {
                settlementtype = payMode.getString("settlementtype");
            }

            // Since the OTHER case already returned, this amounts to "no payee entity selected",
            // which counts as a manually typed payee.
            if (payer == null && !payerTypeEnum.getType().equals(PayerTypeEnum.OTHER.getType())) {
                isOther = true;
            }
            if (payer != null) {// 如果付款人有值，判断和收款人名称是否一致
                String payerStr;
                // For the payee type the comparison uses the "outpayer" field. Its account name is
                // copied unless the settlement type is "0", the cash case in the existing
                // comments.
                if (payerTypeEnum == PayerTypeEnum.PAYER) {
                    payerStr = payer.getString("outpayer");
                    if (null == settlementtype || !"0".equals(settlementtype)) {
                        PublicReimbursePayerAcctUtils.setValueDIY(
                                thisModel, "payeraccountname",
                                payer.get("payeraccountname"), rowIndex);
                    }
                } else {
                    // Other entities compare by their localised name, cut to 100 characters in the
                    // same way the name is stored.
                    payerStr = payer.getLocaleString("name") == null
                            ? null : StringUtils.abbreviate(
                            payer.getLocaleString("name").getLocaleValue(), 100);
                }
                // Comparison trims and ignores case, so " Acme " against "acme" keeps the selected
                // payee and its account data.
                if (!StringUtils.equalsIgnoreCase(StringUtils.trim(payerStr), StringUtils.trim(payerName))) {
                    isOther = true;
                }
            }
            // Example: supplier "Acme Ltd" is selected and the user types "Acme Co". The type
            // becomes OTHER, payeraccountname becomes "Acme Co", and supplier, customer, casorg,
            // account, bank and payer are cleared. An empty name clears payeraccountname too.
            if (isOther) { // 收款人类型中的收款人是否为手动输入的收款人
                boolean isClear = false;
                if (!StringUtils.isEmpty(payerName)) { // 收款人类型中的收款人为 手动输入的收款人，设置收款人类型为其他；
                    PublicReimbursePayerAcctUtils.setValueDIY(
                            thisModel, "payertype",
                            PayerTypeEnum.OTHER.getType(), rowIndex);

                    // 当支付方式为现金时，不允许输入收款账号信息。
                    if (null != settlementtype && "0".equals(settlementtype)) {
                        isClear = true;
                    } else {
                        PublicReimbursePayerAcctUtils.setValueDIY(
                                thisModel, "payeraccountname", payerName, rowIndex);
                    }
                } else { // 清空收款信息
                    isClear = true;
                }

                // The clearing writes are made inside an init bracket, so they do not run this
                // class's change handling again; the views are refreshed explicitly afterwards.
                thisModel.beginInit();
                // 清空带出的信息
                IDataEntityProperty property = thisModel.getProperty("supplier");
                if (property != null) {
                    PublicReimbursePayerAcctUtils.setValueDIY(
                            thisModel, "supplier", null, rowIndex);
                }
                property = thisModel.getProperty("customer");
                if (property != null) {
                    PublicReimbursePayerAcctUtils.setValueDIY(
                            thisModel, "customer", null, rowIndex);
                }
                property = thisModel.getProperty("casorg");
                if (property != null) {
                    PublicReimbursePayerAcctUtils.setValueDIY(
                            thisModel, "casorg", null, rowIndex);
                }

                // The contact-unit payee is only cleared in that mode; otherwise it keeps its
                // value.
                if (ErCommonUtils.isXkModeType()) {
                    property = thisModel.getProperty("othercontactunit");
                    if (property != null) {
                        PublicReimbursePayerAcctUtils.setValueDIY(
                                thisModel, "othercontactunit", null, rowIndex);
                    }
                }

                property = thisModel.getProperty("payeraccount");
                if (property != null) {
                    PublicReimbursePayerAcctUtils.setValueDIY(
                            thisModel, "payeraccount", null, rowIndex);
                }

                property = thisModel.getProperty("payeraccountname");
                // Unless isClear is set, the account name just written from the typed name is
                // kept.
                if (property != null && isClear) {
                    PublicReimbursePayerAcctUtils.setValueDIY(
                            thisModel, "payeraccountname", null, rowIndex);
                }

                property = thisModel.getProperty("payerbank");
                if (property != null) {
                    PublicReimbursePayerAcctUtils.setValueDIY(
                            thisModel, "payerbank", null, rowIndex);
                }

                // Unlike the fields above, "payer" is written without checking that the property
                // exists.
                PublicReimbursePayerAcctUtils.setValueDIY(thisModel,
                        "payer", null, rowIndex);

                thisModel.endInit();

                // Values written during init are not pushed to the client, hence these explicit
                // refreshes.
                this.getView().updateView("supplier", rowIndex);
                this.getView().updateView("customer", rowIndex);
                this.getView().updateView("casorg", rowIndex);
                this.getView().updateView("payeraccount", rowIndex);
                this.getView().updateView("payeraccountname", rowIndex);
                this.getView().updateView("payerbank", rowIndex);
                this.getView().updateView("payer", rowIndex);
            }
            // abbreviate cuts longer names to 97 characters plus "...", fitting 100. With a
            // receiving entry, only that entry is put in init and the cell is refreshed; otherwise
            // the whole model is used and no refresh is sent.
            if (thisModel.getProperty("accountentry") != null
                    && thisModel.getEntryEntity("accountentry") != null) {
                thisModel.getEntryEntity("accountentry").beginInit();
                PublicReimbursePayerAcctUtils.setValueDIY(
                        thisModel, "payername",
                        StringUtils.abbreviate(payerName, 100), rowIndex);
                thisModel.getEntryEntity("accountentry").endInit();
                getView().updateView("payername", rowIndex);
            } else {
                thisModel.beginInit();
                PublicReimbursePayerAcctUtils.setValueDIY(
                        thisModel, "payername",
                        StringUtils.abbreviate(payerName, 100), rowIndex);
                thisModel.endInit();
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String keyName = control.getKey();
        // Only the two text buttons registered in registerListener are handled; other keys fall
        // through.
        switch (keyName) {
            case "payername":
                // 点击付款人时
                selectPayer();
                break;
            case "payeraccount":
                selectAccountByPayer();
                break;
        }
    }

    /**
     * Opens the lookup for the payee type on the focused row by calling click() on the matching
     * basedata field. The chosen value then arrives through propertyChanged, which calls
     * setAccountInfoByPayer.
     */
    private void selectPayer() {
        String payerType = getPayerType();
        if (StringUtils.isBlank(payerType)) {
            getView().showTipNotification(ResManager.loadKDString("请选择收款人类型。", "AbstractPublicRBSReceivePlugin_0", "fi-er-formplugin", new Object[0]));
            return;
        }
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
        if (payerTypeEnum != null) {
            BasedataEdit basedataEdit = null;
            switch (payerTypeEnum) {
                case SUPPLIER: {
                    basedataEdit = this.getControl("supplier");
                    if (basedataEdit != null) {
                        // The supplier lookup receives the bill's entity name as "originFormId" in
                        // its custom parameters.
                        basedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
                            formShowParameter.getCustomParams().put("originFormId", this.getModel().getDataEntityType().getName());
                        });
                    }
                    break;
                }
                case CUSTOMER: {
                    basedataEdit = this.getControl("customer");
                    break;
                }
                case CASORG: {
                    basedataEdit = this.getControl("casorg");
                    break;
                }
                case PAYER: {
                    basedataEdit = this.getControl("payer");
                    basedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                        // Defaults to "0", so no currency filter is added when the bill has no
                        // company.
                        String isgetaccountcurrency = "0";
                        if (this.getModel().getValue("company") != null) {
                            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
                        }
                        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        // When the company setting returns "1", payee records whose currency
                        // equals 0 are left out of the list.
                        if ("1".equals(isgetaccountcurrency)) {
                            int i = 0;
                            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("currency", "!=", i));
                        }
                    });
                    break;
                }
                case OTHERCONTACTUNIT: {
                    // 现金出纳单位F7查询
                    basedataEdit = this.getControl("othercontactunit");
                    break;
                }
                // An "other" payee has no lookup; its name is typed freely.
                case OTHER: {
                    return;
                }
            }
            if (basedataEdit != null) {
                basedataEdit.click();
            }
        }
    }

    /**
     * Opens the bank-account list for the payee already chosen. The value is read without a row
     * index, and the list's close callback fills the account fields.
     */
    private void selectAccountByPayer() {
        String payerType = getPayerType();
        if (StringUtils.isBlank(payerType)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择收款人类型。",
                            "AbstractPublicRBSReceivePlugin_0",
                            "fi-er-formplugin", new Object[0]));
            return;
        }

        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
        if (payerTypeEnum != null) {
            DynamicObject payer = null;
            switch (payerTypeEnum) {
                case SUPPLIER:
                    payer = (DynamicObject) this.getModel().getValue("supplier");
                    break;
                case CUSTOMER:
                    payer = (DynamicObject) this.getModel().getValue("customer");
                    break;
                case CASORG:
                    payer = (DynamicObject) this.getModel().getValue("casorg");
                    break;
                case PAYER: {

                    // With that extension enabled, the account button does nothing for the payee
                    // type.
                    if (ErStdConfig.isSupportHisuoExt()) {
                        return;
                    }

                    payer = (DynamicObject) this.getModel().getValue("payer");
                    break;
                }
                case OTHERCONTACTUNIT: {
                    payer = (DynamicObject) this.getModel().getValue("othercontactunit");
                    break;
                }
                case OTHER:
                    return;
            }
            // An account can only be chosen after a payee, because the list is built from the
            // payee's primary key.
            if (payer == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请先选择收款人。",
                                "AbstractPublicRBSReceivePlugin_1",
                                "fi-er-formplugin", new Object[0]));
                return;
            }

            if (payer != null) {
                showBankInfo(payerType, (Long) payer.getPkValue());
            }

        }
    }

    /**
     * 根据收款人带出账户
     */
    protected void setAccountInfoByPayer(String payerKindName, Integer rowIndex) {
        // Called from propertyChanged for each payee field. It records the type, clears the
        // competing payees, sets the display name, then routes to the default-account rule for
        // that type.
        IDataModel thismodel = this.getModel();
        String payerType = null;
        switch (payerKindName) {
            case "supplier":
                payerType = PayerTypeEnum.SUPPLIER.getType();
                break;
            case "customer":
                payerType = PayerTypeEnum.CUSTOMER.getType();
                break;
            case "casorg":
                payerType = PayerTypeEnum.CASORG.getType();
                break;
            case "payer":
                payerType = PayerTypeEnum.PAYER.getType();
                break;
            case "othercontactunit":
                payerType = PayerTypeEnum.OTHERCONTACTUNIT.getType();
                break;
        }
        // The five keys from propertyChanged always map to a type, so this only occurs for other
        // keys passed by a subclass. The message shows a 1-based row: row index 0 prints as 1.
        if (payerType == null) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("收款信息第%s行收款人类型为空。", "AbstractPublicRBSReceivePlugin_2", "fi-er-formplugin", new Object[0]), rowIndex = rowIndex + 1));
            return;
        }
        IPageCache thisPageCache = this.getPageCache();
        // The last chosen type is also kept in the page cache under "payertype".
        thisPageCache.put("payertype", payerType);
        // Init bracket keeps the type write and clearOtherPayer from firing the "payertype" branch
        // of propertyChanged, which would clear the payee just chosen.
        thismodel.beginInit();
        PublicReimbursePayerAcctUtils.setValueDIY(thismodel, "payertype", payerType, rowIndex);
        PublicReimbursePayerAcctUtils.updateViewDIY(this.getView(), "payertype", rowIndex);
        clearOtherPayer(payerType, rowIndex);
        thismodel.endInit();
        DynamicObject payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(thismodel, payerKindName, rowIndex);
        // A cleared payee field also clears the displayed name.
        if (payer == null) {
            PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payername", null, rowIndex);
            return;
        }
        Object payerId = payer.getPkValue();
        if (payerId == null) {
            PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payername", null, rowIndex);
            return;
        }
        Integer finalRowIndex = rowIndex;
        // Reads the localised name of the chosen payee, cut to 100 characters. It gives "" when
        // the record has no "name" property or no value, which triggers the error below.
        String payerName = (String) Optional.of(thismodel).map(model -> PublicReimbursePayerAcctUtils.getValueDIY(model, payerKindName, finalRowIndex)).map(obj -> (DynamicObject) obj).filter(dynamicObj -> dynamicObj.containsProperty("name")).map(dynamicObj -> dynamicObj.getLocaleString("name")).map(ILocaleString::getLocaleValue).map(value -> StringUtils.abbreviate(value, 100)).orElse("");
        if (StringUtils.isBlank(payerName)) {
            getView().showErrorNotification(ResManager.loadKDString("请联系管理员检查该收款人信息是否正确维护。", "AbstractPublicRBSReceivePlugin_4", "fi-er-formplugin", new Object[0]));
            payerName = null;
        }
        PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payername", payerName, rowIndex);

        // The cost company decides where the account comes from for supplier, customer and
        // organisation payees; it stays null when the header field is empty.
        Long costCompanyId = null;
        if (getModel().getValue("costcompany") != null) {
            costCompanyId = (Long) ((DynamicObject) getModel().getValue("costcompany")).getPkValue();
        }

        // Suppliers and customers go through the internal-company check and organisations through
        // the organisation rule. Payees and contact units take their own default account directly.
        switch (payerType) {
            case "bd_supplier":
                setDefaultInfo(payerType, payerId, thismodel, rowIndex, costCompanyId);
                break;
            case "bd_customer":
                setDefaultInfo(payerType, payerId, thismodel, rowIndex, costCompanyId);
                break;
            case "bos_org":
                setDefaultCasOrgBankInfo(payerType, payerId, thismodel, rowIndex, costCompanyId);
                break;
            case "er_payeer":
                // 默认账户填充
                setDefaultInfo(payerType, payerId, thismodel, rowIndex);
                break;
            case "cas_othercontactunit":
                // 默认账户填充
                setDefaultInfo(payerType, payerId, thismodel, rowIndex);
                break;
        }
    }

    /**
     * Outside that mode, the bank-account control setting decides. Values 1 and 3 fill only when
     * the cost company's internal account source is "1" or "3", values 2 and 4 always fill, and
     * any other value leaves the account empty.
     */
    private void setDefaultCasOrgBankInfo(String payerType, Object payerId, IDataModel thismodel, Integer rowIndex, Long costCompanyId) {
        if (ErCommonUtils.isXkModeType()) {
            setDefaultInfo(payerType, payerId, thismodel, rowIndex);
        } else {
            switch (ListConstructorHelper.bankAccountValueControl()) {
                case 1:
                case 3:
                    if (ListConstructorHelper.getInternalaccsource(costCompanyId).equals("1") || ListConstructorHelper.getInternalaccsource(costCompanyId).equals("3"))
                        setDefaultInfo(payerType, payerId, thismodel, rowIndex);
                    break;
                case 2:
                case 4:
                    setDefaultInfo(payerType, payerId, thismodel, rowIndex);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Suppliers and customers not linked to an internal company (or in that mode) use their own
     * default account. Otherwise, control values 1 and 2 defer to the cost company's source, 3 and
     * 4 use the payee's own account, and others fill nothing.
     */
    private void setDefaultInfo(String payerType, Object payerId, IDataModel thismodel, Integer rowIndex, Long costCompanyId) {

        Long internalcompanyid = ListConstructorHelper.queryInternalCompanyId(payerId, payerType);
        if (internalcompanyid == null || ErCommonUtils.isXkModeType()) {
            setDefaultInfo(payerType, payerId, thismodel, rowIndex);

        } else {
            switch (ListConstructorHelper.bankAccountValueControl()) {
                case 1:
                case 2:
                    setDefaultInfoByCasParam(payerType, payerId, thismodel, rowIndex, costCompanyId, internalcompanyid);
                    break;
                case 3:
                case 4:
                    setDefaultInfo(payerType, payerId, thismodel, rowIndex);
                    break;
                default:
                    break;
            }
        }
    }

    private void setDefaultInfoByCasParam(String payerType, Object payerId, IDataModel thismodel, Integer rowIndex, Long costCompanyId, Long internalcompanyid) {
        // Source "1" takes the account of the linked internal company as an organisation, not the
        // supplier's own. Example: a supplier linked to internal company 100 is filled as
        // "bos_org" with id 100. Sources "2" and "3" use the payee itself, others fill nothing.
        switch (ListConstructorHelper.getInternalaccsource(costCompanyId)) {
            case "1":
                setDefaultInfo("bos_org", internalcompanyid, thismodel, rowIndex);
                break;
            case "2":
            case "3":
                setDefaultInfo(payerType, payerId, thismodel, rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 设置默认收款信息
     */
    private void setDefaultInfo(String payerType, Object payerId, IDataModel thismodel, Integer rowIndex) {
        // payerId must be a Long, or the cast fails; the returned account details are written into
        // the row by fillBankInfo.
        AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getPayerDefaultInfo(payerType, (Long) payerId);
        PublicReimbursePayerAcctUtils.fillBankInfo(thismodel, accountInfo, rowIndex);
    }

    /**
     * 弹出收款人信息
     */
    private void showBankInfo(String payerEntityType, Long payerId) {

        // The cost company scopes the supplier, customer and organisation account lists; payee and
        // contact-unit lists ignore it.
        Long costCompanyId = null;
        if (getModel().getValue("costcompany") != null) {
            costCompanyId = (Long) ((DynamicObject) getModel().getValue("costcompany")).getPkValue();
        }
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerEntityType);
        FormShowParameter lsp = null;
        // payerTypeEnum must not be null here; callers pass a type already resolved. The "other"
        // type leaves lsp null, so nothing opens unless an extension supplies a form.
        switch (payerTypeEnum) {
            case SUPPLIER: {
                lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payerId, costCompanyId);
                break;
            }
            case CUSTOMER:
                lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payerId, costCompanyId);
                break;
            case CASORG:
                lsp = ListConstructorHelper.getCasOrgBankInfoShowParameter(payerId, costCompanyId);
                break;
            case PAYER:
                lsp = ListConstructorHelper.getPayerBankInfoShowParameter(payerId);
                break;
            case OTHERCONTACTUNIT:
                lsp = ListConstructorHelper.getOtherContactUnitBankInfoShowParameter(payerId);
                break;
        }

        // 增加扩展
        Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.receiveBankInfoF7", "receiveBankInfoF7", new Object[]{payerEntityType, payerId, this.getModel()}, new Class[]{String.class, Long.class, BillModel.class});
        if (invokeExtService != null && !"-1".equals(invokeExtService)) {
            lsp = (ListShowParameter) invokeExtService;
        }
        if (lsp != null) {
            // The callback action id defaults to the payee type code, which closedCallBack uses to
            // choose how to read the selection; a form may override it with "callBackType".
            String callBackType = (String) lsp.getCustomParam("callBackType");
            if (callBackType == null) {
                callBackType = payerTypeEnum.getType();
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackType);
            lsp.setCloseCallBack(closeCallBack);
            getView().showForm(lsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data means the list was closed without a choice, so the row keeps its
        // values.
        if (returnData != null) {
            EntryGrid entry = this.getControl("accountentry");
            int rowIndex;
            // Targets the focused receiving row, or -1 when the form has no "accountentry" grid.
            if (entry != null) {
                rowIndex = entry.getEntryState().getFocusRow();
            } else {
                rowIndex = -1;
            }
            switch (actionId) {
                case "bd_supplier":
                case "bd_customer":
                case "bos_org":
                case "er_payeer":
                case "cas_othercontactunit": {
                    ListSelectedRowCollection rowInfo = null;
                    rowInfo = (ListSelectedRowCollection) returnData;
                    Object entryKey;
                    // Only the first selected row is used. Organisation and payee lists return the
                    // account record's own key, while the others return the key of the bank entry
                    // row inside the selected record.
                    if (!PayerTypeEnum.CASORG.getType().equals(actionId) && !PayerTypeEnum.PAYER.getType().equals(actionId))
                        entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                    else
                        entryKey = rowInfo.getPrimaryKeyValues()[0];
                    fillBankInfo(actionId, entryKey, rowIndex);
                    break;
                }
                // Free-choice forms return a map with "entity" and "id". Bank-account records are
                // filled as organisation accounts, and unlisted entities are ignored. A map
                // without "entity" fails on the equals call.
                case "bd_freechoice":
                case "er_freechoice": {
                    Map returnMap = (Map) returnData;
                    String entity = (String) returnMap.get("entity");
                    if (entity.equals("bd_accountbanks")) {
                        fillBankInfo("bos_org", returnMap.get("id"), rowIndex);
                    } else if (entity.equals("bd_supplier")) {
                        fillBankInfo("bd_supplier", returnMap.get("id"), rowIndex);
                    } else if (entity.equals("bd_customer")) {
                        fillBankInfo("bd_customer", returnMap.get("id"), rowIndex);
                    }
                }
            }
        }
    }

    /**
     * Looks up the account by type and key, writes it into the row, then lets an extension adjust
     * the row with the same arguments. entryKey must be a Long.
     */
    private void fillBankInfo(String actionId, Object entryKey, Integer rowIndex) {
        AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getBankInfo(actionId, (Long) entryKey);
        PublicReimbursePayerAcctUtils.fillBankInfo(this.getModel(), accountInfo, rowIndex);
        ErExpandServiceFacade.get().invokeExtService("ext.service.er.fillbankInfoPC", "fillbankInfoPC", new Object[]{actionId, (Long) entryKey, this.getModel(), rowIndex}, new Class[]{String.class, Long.class, IDataModel.class, Integer.class});
    }

    /**
     * 其他收款人置空
     */
    private void clearOtherPayer(String payerType, int rowIndex) {
        // Collects every listed type except the one kept; for example, keeping the supplier type
        // clears customer, casorg and payer on the row. Because the array holds only four types,
        // the contact-unit and other branches below are never reached from this loop.
        List<String> payerTypeList = new ArrayList<>(); // 其他的收款人类型
        for (String payerTypeTemp : AbstractPublicRBSReceivePlugin.payerTypeArray) {
            if (!StringUtils.equalsIgnoreCase(payerType, payerTypeTemp)) {
                payerTypeList.add(payerTypeTemp);
            }
        }
        for (String payerTypeTemp : payerTypeList) {
            PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerTypeTemp);
            IDataEntityProperty property = null;
            switch (payerTypeEnum) {
                case SUPPLIER:
                    property = this.getModel().getProperty("supplier");
                    if (property != null) {
                        PublicReimbursePayerAcctUtils.setValueDIY(
                                this.getModel(), "supplier", null, rowIndex);
                    }
                    break;
                case CUSTOMER:
                    property = this.getModel().getProperty("customer");
                    if (property != null) {
                        PublicReimbursePayerAcctUtils.setValueDIY(
                                this.getModel(), "customer", null, rowIndex);
                    }
                    break;
                case CASORG:
                    property = this.getModel().getProperty("casorg");
                    if (property != null) {
                        PublicReimbursePayerAcctUtils.setValueDIY(
                                this.getModel(), "casorg", null, rowIndex);
                    }
                    break;
                case PAYER:
                    PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payer", null, rowIndex);
                    break;
                case OTHERCONTACTUNIT:
                    PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "othercontactunit", null, rowIndex);
                    break;

                case OTHER:
                    return;
            }
        }
    }

}
