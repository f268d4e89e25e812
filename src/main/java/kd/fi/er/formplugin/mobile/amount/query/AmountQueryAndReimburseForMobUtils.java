package kd.fi.er.formplugin.mobile.amount.query;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Helpers of the mobile amount query and reimbursement pages.
 */
public class AmountQueryAndReimburseForMobUtils {

    /** Removes every row of an entry of the bill; a bill without that entry is left as it is. */
    public static void clearEntry(IDataModel model, String entryKey) {
        if (model.getDataEntityType().getProperty(entryKey) != null) {
            model.deleteEntryData(entryKey);
        }
    }
}
