package kd.fi.er.business.pub;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared rules of the public (corporate) expense bills.
 */
public class PublicBillUtil {

    /** A bill's header payee type (billpayertype) as the payee type of its payee rows (payertype). */
    public static final Map<String, String> PAYERTYPE;

    static {
        Map<String, String> types = new HashMap<>();
        types.put("bd_supplier", "bd_supplier");
        types.put("bd_customer", "bd_customer");
        types.put("bos_user", "er_payeer");
        types.put("bos_org", "bos_org");
        types.put("cas_othercontactunit", "cas_othercontactunit");
        PAYERTYPE = Collections.unmodifiableMap(types);
    }
}
