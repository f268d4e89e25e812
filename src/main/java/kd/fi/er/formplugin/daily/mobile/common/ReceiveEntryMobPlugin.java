/*
 * Mobile bill plugin that drives the receiving-account card entry (accountentry): its buttons add
 * rows, open a sub-form per row and switch the cards into or out of delete mode. Delete mode is
 * kept in the page cache under is_deleting, so afterBindData can restore it after a rebind. A row
 * click opens the sub-form only after tryAcquireShowLock passes a distributed lock keyed by user
 * and page and a timestamp check in the page cache. closedCallBack clears that timestamp when the
 * sub-form returns, then recomputes amounts, totals and the on-account flag, between before and
 * after extension hooks. Property, row and operation events keep visibility, the amount label and
 * limit information in step with the data.
 */
package kd.fi.er.formplugin.daily.mobile.common;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Submit;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.businessutil.ShowMobSubViewUtil;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.factory.MultiAccFactory;
import kd.fi.er.business.handler.MultiAccountEntryHandler;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.AbstractReceiveEntryPlugin;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 移动端单据收款信息分录插件
 */
public class ReceiveEntryMobPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(ReceiveEntryMobPlugin.class);

    /**
     * Page-cache key holding "true" or "false" for whether the per-row delete icons are shown.
     */
    private static final String IS_DELETING = "is_deleting";

    private static final String BTN_ACCOUNT_ADD = "btn_account_add";
    private static final String ACCOUNTFLEXHEAD = "accountflexhead";

    // cache key: 记录当前子表单视图是否已打开(使用时间戳，支持超时自动复位)
    private static final String SHOW_FORM_LOCK_CACHE_KEY = "er_receive_showform_opening";
    // 打开方锁key前缀
    private static final String SHOW_FORM_DLOCK_PREFIX = "fi_er_receive_showform_";
    // 防重标志超时时间(5秒)
    private static final long SHOW_FORM_LOCK_TIMEOUT = 5000L;
    // 打开方锁最大等待时间(500ms)，超时则快速失败返回
    private static final long SHOW_FORM_DLOCK_WAIT = 500L;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these four keys are routed to click, and row clicks on the accountentry grid
        // go to entryRowClick.
        this.addClickListeners("btn_account_add", "lab_delete", "lab_done", "mulaccountbtn");
        AbstractGrid accountGrid = this.getView().getControl("accountentry");
        accountGrid.addRowClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch(key) {
            case "btn_account_add":
                // With no rows yet, a blank row is created and the sub-form is opened on row 0, so
                // the pay-by-head limit below is never applied to the first row.
                if (getModel().getEntryRowCount("accountentry") == 0) {
                    getModel().createNewEntryRow("accountentry");
                    openSecondView(0);
                    break;
                }
                // 按单头收款的单据只允许录入一条收款信息
                Boolean isPayByHead = (Boolean) getModel().getValue("ispaybyhead");
                // New rows are refused only when the bill is flagged pay-by-head and its type
                // supports it, and the message names the localized display name of the ispaybyhead
                // field.
                if (Boolean.TRUE.equals(isPayByHead) && isSupportPayByHeadBill()) {
                    String payByHeadPropName = getModel().getDataEntity().getDynamicObjectType()
                            .getProperty("ispaybyhead").getDisplayName().getLocaleValue();
                    getView().showTipNotification(String.format(ResManager.loadKDString(
                            "%s单据只允许录入一条收款信息。", "AbstractPayByHeadSubmitValidator_0", "fi-er-opplugin", new Object[0]),
                            payByHeadPropName));
                    break;
                }
                // Unlike the empty case, no row is created here, and -1 is handed to
                // showAccountPage instead of a row index.
                openSecondView(-1);
                break;
            case "lab_delete":
                // lab_delete turns delete mode on and lab_done turns it off, and both go through
                // the same visibility rule.
                accountDeletePageRule(true);
                break;
            case "lab_done":
                accountDeletePageRule(false);
                break;
            case "mulaccountbtn":
                // The handler is chosen by the form id, and when none is registered the click does
                // nothing.
                MultiAccountEntryHandler handler = MultiAccFactory.getMultiAccHandler(getView().getFormShowParameter().getFormId());
                if (handler == null) {
                    return;
                }
                handler.generateAccountEntry(getView());
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        final String billType = getModel().getDataEntity().getDynamicObjectType().getName();// 单据标识
        // 账户分录
        if ("accountentry".equalsIgnoreCase(e.getEntryProp().getName())) {
            // 非预付款单据设置默认币别
            if (!ErEntityTypeUtils.isPrePayBill(billType)) {
                PayeeServiceHelper.defualtCurrencySetting(e, getModel(), getView());
            }
            RowDataEntity[] newRowDataEntities = e.getRowDataEntities();
            // 存在分录费用承担公司时，带入表头费用承担公司
            if (newRowDataEntities != null && getModel().getProperty("acccostcompany") != null) {
                Object cotCompany = getModel().getValue("costcompany");
                IntStream.range(0, newRowDataEntities.length).forEach((idx) -> {
                    getModel().setValue("acccostcompany", cotCompany, newRowDataEntities[idx].getRowIndex());
                });
            }
            // 设置收款信息区域显示隐藏
            accountPageRules();
            // 账户分录控制删除按钮显示
            accountDeletePageRule(false);
        }
    }

    /**
     * Shows lab_done or lab_delete to match the requested mode, then for daily or public
     * reimbursements with withholding rows hides both and forces the mode off. The resulting mode
     * is cached and applied to every row's delete icon. Example: a request for true on a daily
     * reimbursement with two withholding rows hides both labels, caches false and hides each icon.
     */
    private void accountDeletePageRule(boolean delete) {
        // 收款信息的删除按钮(完成，删除)
        if (delete) {
            // 点击删除按钮，显示完成，隐藏删除按钮
            this.getView().setVisible(true, new String[]{"lab_done"});
            this.getView().setVisible(false, new String[]{"lab_delete"});
        } else {
            // 点击完成按钮，显示删除，隐藏完成按钮
            this.getView().setVisible(false, new String[]{"lab_done"});
            this.getView().setVisible(true, new String[]{"lab_delete"});
        }
        // 日常/对公报销单，且存在 withholdingentry 分录
        if (ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId()) || ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) {
            if (this.getModel().getEntryRowCount("withholdingentry") > 0) {
                // 完成、删除按钮不显示
                this.getView().setVisible(Boolean.FALSE, new String[]{"lab_done"});
                this.getView().setVisible(false, new String[]{"lab_delete"});
                delete = Boolean.FALSE;
            }
        }
        changeDeteleAcctStatus(delete);
        CardEntry accountCard = (CardEntry) this.getControl("accountentry");
        int accountEntrySize = getModel().getEntryRowCount("accountentry");
        // Only rows present now are updated, which is why afterAddRow and closedCallBack call this
        // again after rows change.
        for (int rowIndex = 0; rowIndex < accountEntrySize; ++rowIndex) {
            accountCard.setChildVisible(delete, rowIndex, new String[]{"imageaccount_delete"});
        }

    }

    private boolean isDeleting() {
        IPageCache pageCache = this.getPageCache();
        String status = pageCache.get(IS_DELETING);
        // A missing cache entry parses as false, so a fresh page starts outside delete mode.
        return Boolean.parseBoolean(status);
    }

    private void changeDeteleAcctStatus(boolean status) {
        IPageCache pageCache = this.getPageCache();
        pageCache.put(IS_DELETING, String.valueOf(status));
    }

    /**
     * 尝试获取展示子表单的重复打开拦截标志
     * <p>
     * 1. 在打开子表单前,尝试获取 DLock 并检查 cache 防重标志
     * 2. 若拿锁失败/已有打开中标志(未超时),直接返回,不打开新子表单
     * 3. 拿锁成功后写入防重标志,在 closedCallBack 里清除
     * 4. 防重标志带时间戳(默认5秒),超时后自动复位,避免异常情况下永久锁定
     * <p>
     * @return true 允许打开; false 拦截本次打开
     */
    private boolean tryAcquireShowLock() {
        // The key joins the current user id and the page id, so only repeated opens from the same
        // user on the same page compete for it.
        String dlockKey = SHOW_FORM_DLOCK_PREFIX + RequestContext.get().getCurrUserId()
                + "_" + this.getView().getPageId();
        // try-with-resources releases the distributed lock on every exit, whether the method
        // returns or throws.
        try (DLock dLock = DLock.create(dlockKey)) {
            if (!dLock.tryLock(SHOW_FORM_DLOCK_WAIT)) {
                // 拿锁失败,说明已有另一方在打开子表单,直接丢弃本次请求
                return false;
            }
            long now = System.currentTimeMillis();
            String flag = this.getPageCache().get(SHOW_FORM_LOCK_CACHE_KEY);
            // The flag holds the time in milliseconds of the last allowed open. Example: a flag of
            // 10000 with now at 14000 gives 4000, which is within 5000, so the open is refused;
            // with now at 16000 the gap is 6000, so a warning is logged and the flag is
            // overwritten.
            if (StringUtils.isNotBlank(flag)) {
                long lockTime = Long.parseLong(flag);
                // 防重标志未超时,认为已有视图在打开,丢弃本次请求
                if (now - lockTime <= SHOW_FORM_LOCK_TIMEOUT) {
                    return false;
                }
                // 防重标志已超时,认为上一次 closedCallBack 未能清除,强制复位并放行本次打开
                logger.warn("[ReceiveEntryMobPlugin] 检测到子表单防重标志僵死(已持有{}ms)，自动放行并重置",
                        now - lockTime);
            }
            // 写入防重标志,由 closedCallBack 清除
            this.getPageCache().put(SHOW_FORM_LOCK_CACHE_KEY, String.valueOf(now));
            return true;
        } catch (Exception e) {
            // 拿锁/缓存操作异常不能阻塞正常业务,降级放行
            logger.error("[ReceiveEntryMobPlugin] tryAcquireShowLock 异常，降级放行", e);
            // Any failure here, including a flag that does not parse as a number, lets the open go
            // ahead.
            return true;
        }
    }

    /**
     * 释放子表单打开防重标志
     */
    private void releaseShowLock() {
        // Removing the key makes the next tryAcquireShowLock see a blank flag and allow the open.
        this.getPageCache().remove(SHOW_FORM_LOCK_CACHE_KEY);
    }

    /**
     * 带防重保护的 openSecondView 包装
     * 若打开子表单抛异常,释放防重标志避免永久锁定
     */
    private void openSecondViewSafely(int rowIndex) {
        try {
            openSecondView(rowIndex);
        } catch (Exception e) {
            releaseShowLock();
            logger.error("[ReceiveEntryMobPlugin] openSecondViewSafely failed, lock released", e);
            // The failure is rethrown after the flag is cleared, so the caller still sees it, and
            // openSecondView declares no checked exception, so only unchecked ones can reach this
            // point.
            throw e;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry source = (CardEntry) evt.getSource();
        // Only cards of accountentry are handled, and clicks on any other card entry are ignored.
        if ("accountentry".equals(source.getEntryKey())) {
            // 重复请求,丢弃
            if (!tryAcquireShowLock()) {
                return;
            }
            // 使用 Safely 版本,异常时释放防重标志
            this.openSecondViewSafely(evt.getRow());
        }
    }

    /**
     * Overridable id of the receiving sub-form, and closedCallBack matches it against the action
     * id to know which sub-form closed.
     */
    protected String getReceiveEntryFormId() {
        return ShowMobSubViewUtil.getReceiveEntryFormId(this.getView());
    }

    protected void openSecondView(int rowIndex) {
        // This plugin is passed as the callback target, so closing the sub-form reaches
        // closedCallBack, and subclasses may replace how the page is opened.
        ShowMobSubViewUtil.showAccountPage(getView(), rowIndex, null, this);
    }

    protected void doParamMap(Map<String, Object> paramMap) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // 收款信息子表单关闭时清除防重标志
        if (getReceiveEntryFormId().equalsIgnoreCase(event.getActionId())) {
            releaseShowLock();
        }
        Object[] parma = {getView(), event.getReturnData()};
        Boolean boo = Boolean.TRUE;
        // The before-close extension gets the action id and the view with the returned data, and a
        // non-null first result decides whether the built-in recalculation below runs. An empty or
        // null result keeps it on.
        List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_BEFORECLOSEDCALLBACK,
            new Object[] {ReceiveEntryMobPlugin.class, event.getActionId(), Boolean.FALSE, parma });
        // 前置扩展，返回值决定是否继续处理
        if (!result.isEmpty() && result.get(0) != null) {
            boo = (Boolean)result.get(0);
        }
        // 收款信息子表单关闭后，重新计算金额并刷新分录
        if (getReceiveEntryFormId().equalsIgnoreCase(event.getActionId()) && boo) {
            // Amounts of every account row are recalculated from receiveamount, orireceiveamount,
            // accexchangerate and currency before the label total is refreshed.
            AmountChangeUtil.handleDiiff(getModel(), "accountentry", "receiveamount", "orireceiveamount", "accexchangerate", "currency");
            this.setReceiveAmtLabel();
            // 汇总核定金额和收款金额
            if ("er_applypayrecentry_mb".equals(event.getActionId())) {
                IDataModel model = getModel();
                List<DynamicObject> accountentrys = model.getDataEntity(true).getDynamicObjectCollection("accountentry");
                BigDecimal accapprovecurramountTotal = AmountChangeUtil.sumAmountBy(accountentrys,
                        "accapprovecurramount");
                model.setValue("approveamount", accapprovecurramountTotal);
                this.getModel().setValue("approveamount", accapprovecurramountTotal);

                BigDecimal receiveamountTotal = AmountChangeUtil.sumAmountBy(accountentrys, "receiveamount");
                model.setValue("loanamount", receiveamountTotal);
            }
            this.getView().updateView("accountentry");
            // After the sub-form returns, the cards leave delete mode.
            accountDeletePageRule(false);
            // 对公报销单重新计算是否挂账
            if ("er_pubreimrecentry_mb".equals(event.getActionId())) {
                this.setIsOnAccount();
            }
        }
        // 后置扩展
        ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_AFTERCLOSEDCALLBACK, new Object[] {ReceiveEntryMobPlugin.class, event.getActionId(), Boolean.FALSE, parma });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置收款信息区域显示隐藏
        accountPageRules();
        // 按缓存的删除状态设置删除、完成按钮
        accountDeletePageRule(this.isDeleting());
        // 收款金额汇总
        this.setReceiveAmtLabel();
        // 付款人额度检查初始化
        PayeeServiceHelper.viewStorageLimits(getView());
    }

    /**
     * Decides visibility from row counts. Example: with no expense rows, the header, cards and add
     * button are all hidden. With three expense rows and no account rows, only the add button
     * shows and delete mode is reset. With two account rows, all three show.
     */
    private void accountPageRules() {
        // 日常/对公报销单，且存在 withholdingentry 分录，不允许新增收款信息
        if (ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId()) || ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) {
            if (this.getModel().getEntryRowCount("withholdingentry") > 0) {
                this.getView().setVisible(Boolean.FALSE, new String[]{BTN_ACCOUNT_ADD});
                return;
            }
        }
        // 根据费用分录和账户分录行数决定是否显示隐藏
        int accountEntrySize = getModel().getEntryRowCount("accountentry");
        int expenseEntrySize = getExpenseEntrySize();
        // 费用分录不存在，不显示相关界面元素
        if (expenseEntrySize == 0) {
            this.getView().setVisible(false, ACCOUNTFLEXHEAD, "accountentry", BTN_ACCOUNT_ADD);
        } else if (accountEntrySize > 0) {// 存在账户分录时全部显示
            this.getView().setVisible(true, ACCOUNTFLEXHEAD, "accountentry", BTN_ACCOUNT_ADD);
        } else {
            this.getView().setVisible(true, BTN_ACCOUNT_ADD);
            this.getView().setVisible(false, ACCOUNTFLEXHEAD, "accountentry");
            accountDeletePageRule(false);
        }
    }

    protected int getExpenseEntrySize() {
        String entityId = this.getView().getEntityId();
        // Trip bills, and any bill whose model has a tripentry field, count trip rows, and all
        // other bills count expenseentryentity rows.
        if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isTripReqBill(entityId)
                || getModel().getProperty("tripentry") != null) {
            return getModel().getEntryRowCount("tripentry");
        }// 否则取费用分录行数
        return getModel().getEntryRowCount("expenseentryentity");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();// 修改的字段名称
        // Only the first change in the change set is read, both for its value and for its row
        // index.
        Object propValue = e.getChangeSet()[0].getNewValue();// 修改后得到的实体属性值
        switch(name) {
            case "applier":
                // 报销人-》账户分录
                if (propValue != null) {
                    CoreBaseBillServiceHelper.changeAccountEntry(getModel(), (Long) ((DynamicObject)propValue).getPkValue());
                }
                // 取核销类型，不存在时默认为 1
                Object checkType = getModel().getProperty("writeofftype") != null ?  getModel().getValue("writeofftype") : null;
                // The write-off type defaults to "1" both when the field does not exist and when
                // its value is null.
                String loanType = checkType == null ? "1" : checkType.toString();
                BigDecimal encashAmount = this.getEncashedAmount(getModel().getDataEntity());
                AmountChangeUtil.refreshReceiveAmount(getView(),getModel(),encashAmount,loanType);
                this.accountPageRules();
                break;
            case "receiveamount":
                // 收款金额变化，刷新收款金额标签
                this.setReceiveAmtLabel();
                break;
            case "payer":
                AbstractReceiveEntryPlugin.payerChange(this.getView(), e.getChangeSet()[0].getRowIndex(), (DynamicObject)propValue);
                break;
            case "accountcurrency":
                Map<String, Object> exchangeRateMap = AmountChangeUtil.refreshEnrtyExchangeRate(getModel(), getView(), (DynamicObject) propValue, getModel().getDataEntity(), 3);
                // A missing quoteType in the returned map defaults to "0", and it is written at
                // the changed row only if the model has an accquotetype field.
                String accQuoteType = (String) ObjectUtils.defaultIfNull((String) exchangeRateMap.get("quoteType"), "0");
                if (getModel().getProperty("accquotetype") != null) {
                    getModel().setValue("accquotetype",accQuoteType,e.getChangeSet()[0].getRowIndex());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 按单据类型获取用于刷新收款金额的金额
     * @param elem dataEntity
     */
    private BigDecimal getEncashedAmount(DynamicObject elem) {
        String entityId = this.getView().getEntityId();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            // 报销单取付款金额
            return elem.getBigDecimal("payamount");
        } else if (ErEntityTypeUtils.isDailyLoanBill(entityId)) {
            // 借款单取核定金额
            return elem.getBigDecimal("approveamount");
        } else if (ErEntityTypeUtils.isTripReqBill(entityId) || ErEntityTypeUtils.isTripReimburseBill(entityId)){
            // 差旅单据取 encashamount
            return elem.getBigDecimal("encashamount");
        }
        return BigDecimal.ZERO;
    }

    /**
     * 设置收款金额汇总标签
     */
    protected void setReceiveAmtLabel() {
        // The header currency is passed so the summed receiveamount of the account rows is shown
        // in label_account_amount in that currency.
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");// 币别
        CommonViewControlUtil.setAmountToLabel(getModel(), getView(), "accountentry", "receiveamount",
                "label_account_amount", currency);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Deleting an account row reruns visibility, recalculates amounts and refreshes the label,
        // and for public reimbursements also recomputes the on-account flag.
        if ("accountentry".equals(e.getEntryProp().getName())) {
            accountPageRules();
            AmountChangeUtil.handleDiiff(getModel(), "accountentry", "receiveamount", "orireceiveamount", "accexchangerate", "currency");
            this.setReceiveAmtLabel();
            String entityName = getModel().getDataEntity().getDataEntityType().getName();
            // 对公报销单重新计算是否挂账
            if (ErEntityTypeUtils.isPublicReimburseBill(entityName)) {
                this.setIsOnAccount();
            }
        }
        // Deleting an expense row only refreshes the amount label.
        if("expenseentryentity".equalsIgnoreCase(e.getEntryProp().getName())){
            this.setReceiveAmtLabel();
        }
    }

    /**
     * 计算是否挂账标识
     */
    private void setIsOnAccount() {
        DynamicObjectCollection accountEntry = this.getModel().getEntryEntity("accountentry");
        // orireceiveamount is summed as doubles. A zero total always gives false, and otherwise
        // the flag is true when any row is not paid now. Example: rows of 100 paid now and 50 not
        // paid now give true, while two rows of 0 give false.
        double receiveAmountSum = accountEntry.stream().mapToDouble(account -> {
            return account.getBigDecimal("orireceiveamount").doubleValue();
        }).sum();
        boolean isOnAccount;
        if (receiveAmountSum == 0.0D) {
            isOnAccount = false;
        } else {
            isOnAccount = accountEntry.stream().anyMatch(r -> {
                return !r.getBoolean("ispaynow");
            });
        }
        this.getModel().setValue("isonaccount", isOnAccount);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After unsubmit, visibility is recomputed and delete mode is turned off.
        if ("unsubmit".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.accountPageRules();
            this.accountDeletePageRule(false);
        }
    }

    /**
     * 提交、审核前清除付款人额度信息
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Submit and Audit operations clear the limit information, and other operations keep
        // it.
        if (args.getSource() instanceof Submit || args.getSource() instanceof Audit) {
            PayeeServiceHelper.clearLimitInfo(getModel());
        }
    }

    /**
     * 复制单据后清除付款人额度信息
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied bill starts without the source bill's limit information.
        PayeeServiceHelper.clearLimitInfo(getModel());
    }

    /**
     * 当前单据类型是否支持按单头收款
     */
    private boolean isSupportPayByHeadBill() {
        String entityType = getModel().getDataEntityType().getName();
        EntityTypeEnum typeEnum = ErEntityTypeUtils.getEntityType(entityType);
        // A bill type that cannot be resolved never supports pay-by-head.
        if (typeEnum == null) {
            return false;
        }
        switch(typeEnum) {
            case DAILYLOANBILL: // 日常借款单
            case DAILYREIMBURSEBILL: // 日常费用报销单
            case PUBLICREIMBURSEBILL: // 对公报销单
            case PREPAYBILL: // 预付款单
            case TRIPREIMBURSEBILL:// 差旅报销单
            case TRIPREIMBURSE_CARDGRID:// 差旅报销单(卡片)
                return true;
            case TRIPREQBILL: // 差旅申请单
                // Trip requests support it only when isloan is true, so a null value counts as
                // false.
                return Boolean.TRUE.equals(getModel().getValue("isloan"));
            default:
                return false;
        }
    }
}
