package kd.fi.er.common;

/**
 * The expense app's bill kinds, each with the entity numbers (PC first, then its variants) that carry it.
 */
public enum EntityTypeEnum {
    DAILYREIMBURSEBILL("er_dailyreimbursebill", "er_dailyreimbursebill_mob"),
    PUBLICREIMBURSEBILL("er_publicreimbursebill", "er_publicreimbursebill_mob"),
    DAILYLOANBILL("er_dailyloanbill", "er_dailyloanbill_mob"),
    PREPAYBILL("er_prepaybill", "er_prepaybill_mob"),
    TRIPREIMBURSEBILL("er_tripreimbursebill", "er_tripreimbursebill_mob", "er_tripreimbursebill_ssc"),
    TRIPREIMBURSE_CARDGRID("er_tripreimburse_cardgrid", "er_tripreimburse_cardgrid_mob"),
    TRIPREQBILL("er_tripreqbill", "er_tripreqbill_mob", "er_tripreqbill_ssc");

    private final String[] entityIds;

    EntityTypeEnum(String... entityIds) {
        this.entityIds = entityIds;
    }

    public String[] getEntityIds() {
        return entityIds;
    }
}
