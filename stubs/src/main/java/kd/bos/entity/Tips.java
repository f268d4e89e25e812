// Stand-in for the host platform: a control's tip (shown on hover or click).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Only content reads back; toString joins type, trigger and content.
 */
public class Tips {
    private String triggerType;
    private LocaleString content;
    private boolean showIcon;
    private String type;
    private boolean isConfirm;

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIsConfirm(boolean isConfirm) {
        this.isConfirm = isConfirm;
    }

    @Override
    public String toString() {
        return type + " on " + triggerType + ": " + content;
    }
}
