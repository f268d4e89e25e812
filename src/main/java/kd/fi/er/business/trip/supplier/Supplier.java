package kd.fi.er.business.trip.supplier;

/**
 * The travel suppliers the app integrates with; each one's value is its business-info number (er_biz_info).
 */
public enum Supplier {
    XIECHENG, DIDI, CHAILVYIHAO, TONGCHENG, ALI, ALIQIYEMA, QICHENG, GAODE, MEIYA, MEITUAN, MEITUAN_NEW,
    CHENGXI, FANJIA, TRIPBIZ, ZHONGXING;

    /** The supplier's number in the business information (er_biz_info.number). */
    public String getValue() {
        return name();
    }

    /** Every supplier by its name, with the identifier its settings are kept under (getValue). */
    public static java.util.Map<String, String> getSupplierKeyMap() {
        java.util.Map<String, String> keys = new java.util.LinkedHashMap<>();
        for (Supplier supplier : values()) {
            keys.put(supplier.name(), supplier.getValue());
        }
        return keys;
    }
}
