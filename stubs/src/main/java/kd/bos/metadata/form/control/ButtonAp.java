// Stand-in for the host platform: a button's design-time metadata.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp {
    private Tips ctlTips;
    private String imageKey;

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    /**
     * This stub ignores the radius, as the empty setters below ignore style, image size,
     * alignment, wrapping and colour; the platform's ButtonAp keeps them.
     */
    public void setRadius(String radius) {
    }

    public void setButtonStyle(int buttonStyle) {
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void setImgHeight(String imgHeight) {
    }

    public void setImgWidth(String imgWidth) {
    }

    public void setTextAlign(String textAlign) {
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
    }

    public void setForeColor(String foreColor) {
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> config = super.createControl();
        config.put("type", "button");
        config.put("img", imageKey);
        if (ctlTips != null && ctlTips.getContent() != null) {
            config.put("tips", ctlTips.getContent().getLocaleValue());
        }
        return config;
    }

    @Override
    public Control buildRuntimeControl() {
        Button button = new Button();
        button.setKey(getKey());
        return button;
    }
}
