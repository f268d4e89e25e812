package kd.fi.er.business.invoicecloud.kingdee.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.common.invoice.model.taxtype.WhDetailType;

/**
 * A company's international tax settings (a row of er_worldconfig): whether withholding tax is used.
 */
public class WorldConfigBo {
    private final DynamicObject config;

    public WorldConfigBo(DynamicObject config) {
        this.config = config;
    }

    public boolean enableWithholdingTax() {
        return config.getBoolean("enablewithholdingtax");
    }

    /** How withholding tax is worked out on the given bill: from its expense rows. */
    public WhDetailType getCalWithholdingTaxType(DynamicObject bill) {
        return WhDetailType.EXPENSE;
    }
}
