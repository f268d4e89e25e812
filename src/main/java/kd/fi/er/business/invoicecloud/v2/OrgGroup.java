package kd.fi.er.business.invoicecloud.v2;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The organizations and suppliers an import's invoices name (buyer, seller, invoicing party), by name.
 */
public class OrgGroup {

    private final Map<String, Long> orgIds = new LinkedHashMap<>();
    private final Map<String, Long> supplierIds = new LinkedHashMap<>();

    public OrgGroup(DynamicObjectCollection orgs, DynamicObjectCollection suppliers) {
        if (orgs != null) {
            for (DynamicObject org : orgs) {
                orgIds.putIfAbsent(org.getString("name"), org.getLong("id"));
            }
        }
        if (suppliers != null) {
            for (DynamicObject supplier : suppliers) {
                supplierIds.putIfAbsent(supplier.getString("name"), supplier.getLong("id"));
            }
        }
    }

    /** The id of the organization of that name, or null. */
    public Long getOrgId(String name) {
        return name == null ? null : orgIds.get(name);
    }

    /** The id of the supplier of that name, or null. */
    public Long getSupplierId(String name) {
        return name == null ? null : supplierIds.get(name);
    }
}
