/*
 * Immutable description of what triggered an invoice selection: the entity, the trigger key and
 * type, the selection form to open, an action id, and optionally a toolbar key and an import mode.
 * The two shorter constructors chain to the full one, so any value they omit is left null.
 * HandlerRegistry uses instances as map keys, so two actions with the same values are equal, and
 * passes the matched one into each handler it builds.
 */
package kd.fi.er.formplugin.invoicecloud.v3.model;

import java.util.Objects;

import kd.fi.er.formplugin.invoicecloud.v3.writer.ImportMode;

public class FireAction {
    /**
     * 主体
     */
    private final String entityId;
    /**
     * 触发标识，一般是按钮key或者是事件key
     */
    private final String fireKey;
    /**
     * 触发类型
     */
    private final FireTypeEnum fireType;
    /**
     * 调用发票拉取选单模板，两地可能不一致
     */
    private final String selectFormId;
    /**
     * 动作id,区分同一个解析器，不同方式
     */
    private final String actionId;
    /**
     * 菜单动作
     */
    private final String toolbarKey;
    /**
     * 导入模式
     */
    private final ImportMode importMode;

    public FireAction(String entityId, String fireKey, FireTypeEnum fireType, String selectFormId, String actionId) {
        // Five-argument form, used for the click-style registrations; toolbarKey and importMode
        // stay null, so getToolbarKey and getImportMode return null for these instances.
        this(entityId, fireKey, fireType, selectFormId, actionId, null, null);
    }

    public FireAction(String entityId, String fireKey, FireTypeEnum fireType, String selectFormId, String actionId, String toolbarKey) {
        this(entityId, fireKey, fireType, selectFormId, actionId, toolbarKey, null);
    }

    /**
     * All seven fields are final and assigned only here, so an instance never changes after
     * construction; no argument is checked for null.
     */
    public FireAction(String entityId, String fireKey, FireTypeEnum fireType, String selectFormId, String actionId, String toolbarKey, ImportMode importMode) {
        this.entityId = entityId;
        this.fireKey = fireKey;
        this.fireType = fireType;
        this.selectFormId = selectFormId;
        this.actionId = actionId;
        this.toolbarKey = toolbarKey;
        this.importMode = importMode;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getFireKey() {
        return fireKey;
    }

    public FireTypeEnum getFireType() {
        return fireType;
    }

    public String getSelectFormId() {
        return selectFormId;
    }

    public String getActionId() {
        return actionId;
    }

    public String getToolbarKey() {
        return toolbarKey;
    }

    public ImportMode getImportMode() {
        return importMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FireAction)) {
            return false;
        }
        FireAction that = (FireAction) o;
        return Objects.equals(entityId, that.entityId) && Objects.equals(fireKey, that.fireKey)
                && fireType == that.fireType && Objects.equals(selectFormId, that.selectFormId)
                && Objects.equals(actionId, that.actionId) && Objects.equals(toolbarKey, that.toolbarKey)
                && importMode == that.importMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityId, fireKey, fireType, selectFormId, actionId, toolbarKey, importMode);
    }
}
