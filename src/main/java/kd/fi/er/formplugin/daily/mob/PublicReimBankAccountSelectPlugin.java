/*
 * Mobile picker for the payer's bank account on a public reimbursement. On creation,
 * afterCreateNewData reads payerType and payerId from the show parameters and fills the account
 * grid, unless an extension service fills the view itself. The search box rebuilds the same list
 * for the payer on the parent view, filtered by account number or name. A row click builds an
 * AccountInfo from that row and lets an extension attach extra data. It then returns the result to
 * the parent view and closes the picker. Rows are written by fillAccountInfo and read back by
 * loadAccountInfo, so both must use the same field keys.
 */
package kd.fi.er.formplugin.daily.mob;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileSearch;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.expand.ErExpandServiceFacade;

import org.apache.commons.lang3.StringUtils;

/**
 * 对公付款账号选择
 *
 */
public class PublicReimBankAccountSelectPlugin extends AbstractFormPlugin implements RowClickEventListener, MobileSearchTextChangeListener {

    /**
     * Key of the account grid. The row-click source check and every batch row operation depend on
     * it.
     */
    private static String ACCOUNTENTRYENTITY = "accountentryentity";
    /**
     * Panel that is hidden only once at least one account has been loaded.
     */
    private static String DEFAULTFLEXPANELAP = "defaultflexpanelap";

    // 账号选择: entry view id
    private static String VIEW_BANK = "bebank";
    private static String VIEW_ACCOUNT = "account";
    private static String VIEW_BANKNAME = "accountname";
    private static String VIEW_CURRENCY = "currency";
    private static String VIEW_ISDEFAULT = "isdefault";

    /**
     * Display labels: the account label holds the masked number, while "account" keeps the full
     * number that is returned to the parent.
     */
    private static String BANKNAME_LABEL = "bankname_label";
    private static String ACCOUNT_LABEL = "account_label";

    @Override
    public void registerListener(EventObject e) {
        AbstractGrid grid = this.getView().getControl(ACCOUNTENTRYENTITY);
        grid.addRowClickListener(this);
        // The search box may be absent from the layout, so its listener is added only when the
        // control is found.
        MobileSearch search = getControl("mobilesearchap");// 查询框
        if (search != null) {
            search.addMobileSearchTextChangeListener(this);
        }
    }

    @Override
    public void click(MobileSearchTextChangeEvent evt) {
        super.click(evt);
        String text = evt.getText();
        // The payer is read from the parent view's current model, not from this form's show
        // parameters.
        IDataModel pmodel = this.getView().getParentViewNoPlugin().getModel();
        String payerType = (String) pmodel.getValue("payerType");
        Object payerId =  PublicReimbursePayerAcctUtils.getPayerPkId(pmodel, payerType);
        List<AccountInfo> accountInfos = this.getAmountInfo(payerType, payerId);

        // A blank text keeps the full list. Otherwise an account stays if its number or its name
        // contains the text as a case-sensitive substring. For example, "6222" keeps account
        // "62220001" and any account whose name contains "6222".
        if (StringUtils.isNotBlank(text)){
            Predicate<AccountInfo> predicateA = s->(s.getAccount()!=null && s.getAccount().contains(text));
            Predicate<AccountInfo> predicateB = s->(s.getAccountName()!=null && s.getAccountName().contains(text));
            accountInfos = accountInfos.stream().filter(predicateA.or(predicateB)).collect(Collectors.toList());
        }
        // Old rows are cleared first, so an empty result leaves an empty grid. Rows are then
        // created in one batch and filled by list position, which must equal row index.
        getModel().deleteEntryData(ACCOUNTENTRYENTITY);
        if(accountInfos.size()==0){
            return;
        }
        getModel().batchCreateNewEntryRow(ACCOUNTENTRYENTITY,accountInfos.size());
        for(int i=0;i<accountInfos.size();i++){
            this.fillAccountInfo(accountInfos.get(i),i);
        }
        this.getView().updateView(ACCOUNTENTRYENTITY);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String payerType = (String)formShowParameter.getCustomParam("payerType");
        Object payerId = formShowParameter.getCustomParam("payerId");
        this.setThisViweAmountInfo(payerType,payerId);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int rowIndex = evt.getRow();
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only clicks on the account grid are handled.
        if (key.equals(ACCOUNTENTRYENTITY)) {
            AccountInfo accountInfo = this.loadAccountInfo(rowIndex);
            // The extension gets the row index and this model. A null or "-1" result attaches
            // nothing; any other result is cast to a map and attached. A null accountInfo from a
            // negative row is still returned to the parent.
            Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.accountInfoRowClick","accountInfoRowClick", new Object[]{rowIndex,this.getModel()}, new Class<?>[]{Integer.class, IDataModel.class});
            if (accountInfo!=null&&invokeExtService!=null&&!"-1".equals(invokeExtService)){
                    accountInfo.setExtMap((Map<String, Object>) invokeExtService);
            }
            this.getView().returnDataToParent(accountInfo);
            this.getView().close();
        }
    }

    /**
     * 设置本页视图的默认账号信息
     */
    private void  setThisViweAmountInfo(String payerType,Object payerId){
        // Nothing is loaded unless both the payer type and the payer id are present.
        if (payerId==null||StringUtils.isEmpty(payerType)){
            return;
        }
        Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.accountSelectMob",
                "accountSelectMob", new Object[]{getView(),payerType,Long.valueOf(String.valueOf(payerId))}, new Class<?>[]{IFormView.class,String.class,Long.class});
        // Any result other than null or "-1" means the extension service has handled the view, so
        // the standard loading is skipped.
        if (invokeExtService!=null&&!"-1".equals(invokeExtService)){
            return;
        }
        List<AccountInfo> accountInfos = this.getAmountInfo(payerType, payerId);
        if (accountInfos==null||accountInfos.size()==0){
            return;
        }
        // With no accounts the method returns earlier, so the default panel stays visible and the
        // grid stays empty.
        this.getView().setVisible(false,DEFAULTFLEXPANELAP);
        getModel().batchCreateNewEntryRow(ACCOUNTENTRYENTITY,accountInfos.size());
        for(int i=0;i<accountInfos.size();i++){
            this.fillAccountInfo(accountInfos.get(i),i);
        }
    }

    /**
     * Protected so a subclass can supply another account source. payerId is converted to Long
     * through its string form, so it must hold a numeric value; a null or non-numeric value throws
     * NumberFormatException.
     */
    protected  List<AccountInfo> getAmountInfo(String payerType, Object payerId){
        return PublicReimbursePayerAcctUtils.getAccountInfoByPayerId(payerType, Long.valueOf(String.valueOf(payerId)));
    }

    /**
     * 填充数据到表格里面
     */
    private void fillAccountInfo(AccountInfo accountInfo, Integer rowIndex){
        // The row at rowIndex must already exist, as created by batchCreateNewEntryRow in both
        // callers.
        IDataModel model = this.getModel();
        String accountName = accountInfo.getAccountName();
        String account = accountInfo.getAccount();
        model.setValue(VIEW_BANK,accountInfo.getBeBank(),rowIndex);
        model.setValue(VIEW_BANKNAME,accountName,rowIndex);
        model.setValue(VIEW_ACCOUNT,account,rowIndex);
        model.setValue(VIEW_ISDEFAULT,accountInfo.isDefault(),rowIndex);
        model.setValue(VIEW_BANK,accountInfo.getBeBank(),rowIndex);
        model.setValue(VIEW_CURRENCY,accountInfo.getCurrency(),rowIndex);
        model.setValue(BANKNAME_LABEL,accountName,rowIndex);
        // The label receives the masked form of the account from getHideMidPayerAccount.
        model.setValue(ACCOUNT_LABEL, PublicReimbursePayerAcctUtils.getHideMidPayerAccount(account),rowIndex);
    }

    private AccountInfo loadAccountInfo(int rowIndex){
        // A negative row index, for example when no row is selected, yields null.
        if (rowIndex<0){
            return null;
        }
        AccountInfo accountInfo = new AccountInfo();
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The payer id is taken from the "payerId" custom parameter the opener set, not from a grid cell.
        Long payerId = (Long)formShowParameter.getCustomParam("payerId");
        accountInfo.setPayerId(payerId);
        accountInfo.setAccount((String)model.getValue(VIEW_ACCOUNT,rowIndex));
        accountInfo.setAccountName((String)model.getValue(VIEW_BANKNAME,rowIndex));
        accountInfo.setBeBank(model.getValue(VIEW_BANK,rowIndex));
        accountInfo.setCurrency(model.getValue(VIEW_CURRENCY,rowIndex));
        accountInfo.setDefault((Boolean)model.getValue(VIEW_ISDEFAULT,rowIndex));
        return accountInfo;
    }
}
