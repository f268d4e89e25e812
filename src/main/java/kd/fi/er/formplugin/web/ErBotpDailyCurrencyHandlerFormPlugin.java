/*
 * After a bill is created by push or copy, re-applies the exchange rates and amounts already on
 * the expense rows, so that the form's change handling runs for them. Each touched value is first
 * set to a temporary different value and then back to its original, so the row ends unchanged but
 * the field has been changed twice. The changed flag is then cleared so the form does not count
 * these steps as user edits.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Container;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

public class ErBotpDailyCurrencyHandlerFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Only pushed or copied bills are touched; a bill opened or created in any other way is
        // left as it is.
        if (getModel().getDataEntity().getDataEntityState().isPushChanged()
                || Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("iscopy"))) {
            Boolean isCurrency = (Boolean) getModel().getValue("iscurrency");
            if (isCurrency) {
                DynamicObject currency = (DynamicObject) getModel().getValue("currency");
                String entityId = getView().getEntityId();
                if (ErEntityTypeUtils.isDailyReimburseBill(entityId)
                        || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                    int expEntryRowCount = getModel().getEntryRowCount("expenseentryentity");
                    for (int index = 0; index < expEntryRowCount; ++index) {
                        DynamicObject entryCurrency = (DynamicObject) getModel().getValue("entrycurrency", index);
                        BigDecimal exchangerate = (BigDecimal) getModel().getValue("exchangerate", index);
                        // Only rows whose currency differs from the header currency and whose rate
                        // is not exactly 1 are re-applied.
                        if (!Objects.equals(ErCommonUtils.getPk(currency), ErCommonUtils.getPk(entryCurrency))
                                && exchangerate.compareTo(BigDecimal.ONE) != 0) {
                            String expquotetype = (String) getModel().getValue("expquotetype", index);
                            // 先设置临时汇率再还原原汇率
                            if ("1".equals(expquotetype)) {
                                getModel().setValue("exchangerate",
                                        exchangerate.multiply(new BigDecimal(2)).setScale(exchangerate.scale(), RoundingMode.HALF_UP),
                                        index);
                            } else {
                                getModel().setValue("exchangerate", exchangerate.divide(new BigDecimal(2), exchangerate.scale(), 4), index);
                            }
                            getModel().setValue("exchangerate", exchangerate, index);
                        }
                    }
                }

                getModel().setDataChanged(false);
            }
            // If the expense entry has no wbsrcbilltype property the method returns here, which
            // also skips the withholding step, the page-cache removal and the final flag reset
            // below.
            if (getModel().getEntryEntity("expenseentryentity").getDynamicObjectType().getProperties()
                    .get("wbsrcbilltype") == null) return;
            int expEntryRowCount = getModel().getEntryRowCount("expenseentryentity");
            for (int index = 0; index < expEntryRowCount; ++index) {
                String srcBillType = (String) getModel().getValue("wbsrcbilltype", index);
                if (ErEntityTypeUtils.isTripRecordBill(srcBillType) || ErEntityTypeUtils.isExpenseRecordBill(srcBillType)) {
                    BigDecimal exchangerate = (BigDecimal) getModel().getValue("exchangerate", index);
                    // Adding 1 guarantees a temporary value different from the rate before it is
                    // restored, for rows sourced from trip or expense record bills.
                    getModel().setValue("exchangerate", BigDecimal.ONE.add(exchangerate), index);
                    getModel().setValue("exchangerate", exchangerate, index);
                }
            }

            // The presence of the isdrawwithholding page-cache key suppresses the expense-amount
            // re-application. The key is removed further down, so it affects a single bind.
            boolean isdrawwithholding = getPageCache().get("isdrawwithholding") != null;
            if (getModel().getDataEntity().getDataEntityState().isPushChanged() && !isdrawwithholding) {
                if (getModel().getEntryRowCount("withholdingentry") > 0){
                    DynamicObjectCollection expense = getModel().getDataEntity(true).
                            getDynamicObjectCollection("expenseentryentity");
                    // 先设置临时金额再还原原金额
                    for (int i = 0; i < expense.size(); i++) {
                        BigDecimal expenseamount = (BigDecimal) getModel().getValue("expenseamount",i);
                        // -1 serves as the temporary amount, so the restore to the real amount is
                        // a genuine change.
                        getModel().setValue("expenseamount",new BigDecimal(-1),i);
                        getModel().setValue("expenseamount",expenseamount,i);
                    }
                    Container withholdingentry = (Container) getControl("whadvconap");
                    if(withholdingentry!= null){
                        // Expands the withholding panel so the withholding rows are visible after
                        // the push.
                        withholdingentry.setCollapse(Boolean.FALSE);
                    }
                }
            }
            getPageCache().remove("isdrawwithholding");
            getModel().setDataChanged(false);
        }

    }

}
