package kd.fi.er.formplugin.invoicecloud.mergerule;

import kd.bos.dataentity.resource.ResManager;

/**
 * The comparisons a user-defined rule supports: each with its id in the filter grid, the words that describe it
 * and the script expression that tests it. Values reach getJs already quoted and comma-joined ('a','b').
 */
public enum CompareTypeEnum {
    EQUAL("EQ", "等于", "CompareTypeEnum_0") {
        @Override
        public String getJs(String varName, String value) {
            return varName + " == " + value;
        }
    },
    NOT_EQUAL("NE", "不等于", "CompareTypeEnum_1") {
        @Override
        public String getJs(String varName, String value) {
            return varName + " != " + value;
        }
    },
    IN("IN", "包含", "CompareTypeEnum_2") {
        @Override
        public String getJs(String varName, String value) {
            return "[" + value + "].indexOf(" + varName + ") >= 0";
        }
    },
    NOT_IN("NIN", "不包含", "CompareTypeEnum_3") {
        @Override
        public String getJs(String varName, String value) {
            return "[" + value + "].indexOf(" + varName + ") < 0";
        }
    };

    private final String id;
    private final String name;
    private final String resourceId;

    CompareTypeEnum(String id, String name, String resourceId) {
        this.id = id;
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getId() {
        return id;
    }

    /** The words shown for the comparison in a rule's description. */
    public String getShowName() {
        return ResManager.loadKDString(name, resourceId, "fi-er-formplugin", new Object[0]);
    }

    /** The script expression testing the variable against the (quoted) value or values. */
    public abstract String getJs(String varName, String value);

    /** The comparison of this id, or null when it is not supported. */
    public static CompareTypeEnum of(String id) {
        for (CompareTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }

    public static boolean containById(String id) {
        return of(id) != null;
    }
}
