package kd.fi.er.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * The app each kind of expense bill belongs to: the trip bills to the travel app ("tra"), the others to the
 * expense app ("er").
 */
public enum BillAppEnum {
    TRA("tra", Arrays.asList("er_tripreqbill", "er_tripreqbill_inter", "er_tripreimbursebill", "er_trip_recordbill",
            "er_reimctlapplybill", "er_mealapplication_bill")),
    ER("er", Arrays.asList("er_dailyapplybill", "er_dailyreimbursebill", "er_publicreimbursebill", "er_dailyloanbill",
            "er_repaymentbill", "er_prepaybill", "er_applypaybill", "er_applyprojectbill", "er_contractbill",
            "er_expense_recordbill"));

    private final String appKey;
    private final List<String> entities;

    BillAppEnum(String appKey, List<String> entities) {
        this.appKey = appKey;
        this.entities = entities;
    }

    public String getAppKey() {
        return appKey;
    }

    /** The app of a bill entity; the expense app for any bill not listed. */
    public static String getAppKeyByEntityId(String entityId) {
        for (BillAppEnum app : values()) {
            if (app.entities.contains(entityId)) {
                return app.appKey;
            }
        }
        return ER.appKey;
    }
}
