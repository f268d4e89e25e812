/*
 * Holds the key of an event being raised and a cancel flag. The key is set at construction and can
 * be replaced later, while cancel starts false until setCancel changes it.
 */
package kd.fi.er.formplugin.invoicecloud.v3.model;

/**
 * BeforeOpenForm 事件模型
 */
public class BeforeOpenFormEvent {
    /** 是否已取消 */
    private boolean cancel;

    /** 事件键值 */
    private String eventKey;

    /**
     * 构造函数
     */
    public BeforeOpenFormEvent(String eventKey) {
        this.eventKey = eventKey;
    }

    /**
     * 获取是否已取消
     */
    public boolean isCancel() {
        // Returns false if setCancel was never called on this instance.
        return cancel;
    }

    /**
     * 设置是否已取消
     */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * 获取事件键值
     */
    public String getEventKey() {
        return eventKey;
    }

    /**
     * 设置事件键值
     */
    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }
}
