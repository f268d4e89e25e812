package kd.fi.er.common.model.invoice;

/**
 * One business item offered for quick reimbursement (er_quickreimconfig): its name and menu image, the bill group
 * (er_setting_group) whose bill it opens, the business item (er_standard_type) and how the opened bill imports the
 * invoices (its operation), and its place in the list.
 */
public class QuickConfigBo {
    private Long id;
    private String name;
    private Long group;
    private Long bizItem;
    private String menuImg;
    private Integer sortNo;
    private Operation operation = new Operation();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getGroup() {
        return group;
    }

    public void setGroup(Long group) {
        this.group = group;
    }

    public Long getBizItem() {
        return bizItem;
    }

    public void setBizItem(Long bizItem) {
        this.bizItem = bizItem;
    }

    public String getMenuImg() {
        return menuImg;
    }

    public void setMenuImg(String menuImg) {
        this.menuImg = menuImg;
    }

    public Integer getSortNo() {
        return sortNo;
    }

    public void setSortNo(Integer sortNo) {
        this.sortNo = sortNo;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    /**
     * How the opened bill imports the invoices: the plugin that takes them, the plugins it registers, the client
     * kind and the key clicked to start.
     */
    public static class Operation {
        private String effectivePluginPath;
        private String registerPlugins;
        private String clientType;
        private String clickSign;

        public String getEffectivePluginPath() {
            return effectivePluginPath;
        }

        public void setEffectivePluginPath(String effectivePluginPath) {
            this.effectivePluginPath = effectivePluginPath;
        }

        public String getRegisterPlugins() {
            return registerPlugins;
        }

        public void setRegisterPlugins(String registerPlugins) {
            this.registerPlugins = registerPlugins;
        }

        public String getClientType() {
            return clientType;
        }

        public void setClientType(String clientType) {
            this.clientType = clientType;
        }

        public String getClickSign() {
            return clickSign;
        }

        public void setClickSign(String clickSign) {
            this.clickSign = clickSign;
        }
    }
}
