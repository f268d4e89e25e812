/*
 * After field mapping, fills the expense entry currency of each converted target bill from its
 * header currency. Only entries whose entrycurrency is still empty are changed. Bills without a
 * header currency or without an expenseentryentity collection are skipped.
 */
package kd.fi.er.formplugin.botp.tripbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

/**
 * 差旅申请下推到借款单币别设置带出
 */
public class TripReqInterToDailyLoanBotpPlugin extends AbstractConvertPlugIn {

    public TripReqInterToDailyLoanBotpPlugin() {
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        // No targets of the main entity means nothing to fill.
        if (billDataEntitys == null) {
            return;
        }
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            DynamicObject headCurrency = targetBill.getDynamicObject("currency");
            if (headCurrency == null) {
                continue;
            }
            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("expenseentryentity");
            if (entries == null) {
                continue;
            }
            for (DynamicObject entry : entries) {
                // Only a blank currency is filled. An entry already set to another currency keeps
                // it, while blank entries on a bill whose header currency is C all become C.
                if (entry.getDynamicObject("entrycurrency") == null) {
                    entry.set("entrycurrency", headCurrency);
                }
            }
        }
    }
}
