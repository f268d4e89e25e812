/*
 * Returns the key of the clicked button to the opening form and closes, so the opener's close
 * callback can act on it; only btn_change is registered for clicks.
 */
package kd.fi.er.formplugin.bill.travel;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
* 出差单更多操作按钮
*/
public class TripReqInterBtnmoreMobPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_change");
    }

    @Override
    public void click(EventObject evt) {
        final Object control = evt.getSource();
        if (control instanceof Button) {
            Button button = (Button)control;
            // The key is added to this form's own custom params, so the returned map also carries
            // whatever the opener passed in.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            customParams.put("buttonKey", button.getKey());
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }
    }

}
