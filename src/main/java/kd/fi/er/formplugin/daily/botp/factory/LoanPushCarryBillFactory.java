/*
 * Maps an apply bill entity name to the handler that gathers its open expense balances and builds
 * write-off rows; any other name yields null.
 */
package kd.fi.er.formplugin.daily.botp.factory;

public class LoanPushCarryBillFactory {
    public static LoanPushCarryBillHandler getHandler(String billType) {
        switch (billType) {
            case "er_dailyapplybill": // 日常费用申请单
                return new LoanPushReimCarryDailyApplyHandler();
            case "ocmem_marketcost_apply": // 市场费用申请单
                return new LoanPushReimCarryMarketApplyHandler();
            default:
                return null;
        }

    }

}
