/*
 * Hides every service panel on a mobile form except the one picked by the "indexservice" custom
 * parameter, so the page shows a single service's details. The work happens once, after the form
 * creates its data, by reading the parameter from the form's show parameters and switching on its
 * value. Each recognised value hides the other eleven of the twelve panels, and an unrecognised
 * value hides none.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractMobFormPlugin;

public class ShowServiceTelphone extends AbstractMobFormPlugin {
    /**
     * Runs after the framework has created the form's data, so the view and its show parameters
     * are ready. Panel visibility is set once here and is not changed again by this plugin.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The base handling runs first so that the hiding below is applied on top of whatever the
        // parent class sets up.
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The cast assumes the parameter was passed as a String. If it is absent, the value is
        // null, and switching on a null String throws NullPointerException, so the opener must
        // always supply it.
        String customParam = (String)formShowParameter.getCustomParam("indexservice");
        // Each case keeps exactly one panel visible. For example, "didi" hides eleven panels and
        // leaves only "panelfordidi" shown. The first six cases make one setVisible call per
        // panel, and the later ones pass all eleven ids in one array, which gives the same result.
        switch(customParam) {
            // "xiecheng" keeps "panelforxc" visible.
            case "xiecheng":
                this.getView().setVisible(false, new String[]{"panelforzx"});
                this.getView().setVisible(false, new String[]{"panelforno"});
                this.getView().setVisible(false, new String[]{"panelfordidi"});
                this.getView().setVisible(false, new String[]{"panelformeituan"});
                this.getView().setVisible(false, new String[]{"panelforgaode"});
                this.getView().setVisible(false, new String[]{"panelfordtg"});
                this.getView().setVisible(false, new String[]{"panelforali"});
                this.getView().setVisible(false, new String[]{"panelforqicheng"});
                this.getView().setVisible(false, new String[]{"panelformeiya"});
                this.getView().setVisible(false, new String[]{"panelforfj"});
                this.getView().setVisible(false, new String[]{"panelfortripbiz"});
                break;
            // "zhongxing" keeps "panelforzx" visible.
            case "zhongxing":
                this.getView().setVisible(false, new String[]{"panelforxc"});
                this.getView().setVisible(false, new String[]{"panelforno"});
                this.getView().setVisible(false, new String[]{"panelfordidi"});
                this.getView().setVisible(false, new String[]{"panelformeituan"});
                this.getView().setVisible(false, new String[]{"panelforgaode"});
                this.getView().setVisible(false, new String[]{"panelfordtg"});
                this.getView().setVisible(false, new String[]{"panelforali"});
                this.getView().setVisible(false, new String[]{"panelforqicheng"});
                this.getView().setVisible(false, new String[]{"panelformeiya"});
                this.getView().setVisible(false, new String[]{"panelforfj"});
                this.getView().setVisible(false, new String[]{"panelfortripbiz"});
                break;
            // "no1" keeps "panelforno" visible.
            case "no1":
                this.getView().setVisible(false, new String[]{"panelforzx"});
                this.getView().setVisible(false, new String[]{"panelforxc"});
                this.getView().setVisible(false, new String[]{"panelfordidi"});
                this.getView().setVisible(false, new String[]{"panelformeituan"});
                this.getView().setVisible(false, new String[]{"panelforgaode"});
                this.getView().setVisible(false, new String[]{"panelfordtg"});
                this.getView().setVisible(false, new String[]{"panelforali"});
                this.getView().setVisible(false, new String[]{"panelforqicheng"});
                this.getView().setVisible(false, new String[]{"panelformeiya"});
                this.getView().setVisible(false, new String[]{"panelforfj"});
                this.getView().setVisible(false, new String[]{"panelfortripbiz"});
                break;
            case "didi":
                this.getView().setVisible(false, new String[]{"panelforzx"});
                this.getView().setVisible(false, new String[]{"panelforxc"});
                this.getView().setVisible(false, new String[]{"panelforno"});
                this.getView().setVisible(false, new String[]{"panelformeituan"});
                this.getView().setVisible(false, new String[]{"panelforgaode"});
                this.getView().setVisible(false, new String[]{"panelfordtg"});
                this.getView().setVisible(false, new String[]{"panelforali"});
                this.getView().setVisible(false, new String[]{"panelforqicheng"});
                this.getView().setVisible(false, new String[]{"panelformeiya"});
                this.getView().setVisible(false, new String[]{"panelforfj"});
                this.getView().setVisible(false, new String[]{"panelfortripbiz"});
                break;
            // "meituan" keeps "panelformeituan" visible.
            case "meituan":
                this.getView().setVisible(false, new String[]{"panelforzx"});
                this.getView().setVisible(false, new String[]{"panelforxc"});
                this.getView().setVisible(false, new String[]{"panelforno"});
                this.getView().setVisible(false, new String[]{"panelfordidi"});
                this.getView().setVisible(false, new String[]{"panelforgaode"});
                this.getView().setVisible(false, new String[]{"panelfordtg"});
                this.getView().setVisible(false, new String[]{"panelforali"});
                this.getView().setVisible(false, new String[]{"panelforqicheng"});
                this.getView().setVisible(false, new String[]{"panelformeiya"});
                this.getView().setVisible(false, new String[]{"panelforfj"});
                this.getView().setVisible(false, new String[]{"panelfortripbiz"});
                break;
            // "gaode" keeps "panelforgaode" visible.
            case "gaode":
                this.getView().setVisible(false, new String[]{"panelforzx"});
                this.getView().setVisible(false, new String[]{"panelforxc"});
                this.getView().setVisible(false, new String[]{"panelforno"});
                this.getView().setVisible(false, new String[]{"panelfordidi"});
                this.getView().setVisible(false, new String[]{"panelformeituan"});
                this.getView().setVisible(false, new String[]{"panelfordtg"});
                this.getView().setVisible(false, new String[]{"panelforali"});
                this.getView().setVisible(false, new String[]{"panelforqicheng"});
                this.getView().setVisible(false, new String[]{"panelformeiya"});
                this.getView().setVisible(false, new String[]{"panelforfj"});
                this.getView().setVisible(false, new String[]{"panelfortripbiz"});
                break;
            // "tongcheng" has no panel of its own name. The one id left out of this list is
            // "panelfordtg", so that panel is the one that stays shown.
            case "tongcheng":
                this.getView().setVisible(false, new String[]{"panelforzx", "panelforxc", "panelforno", "panelfordidi", "panelformeituan", "panelforgaode", "panelforali", "panelforqicheng", "panelformeiya", "panelforfj", "panelfortripbiz"});
                break;
            // "ali" keeps "panelforali" visible.
            case "ali":
                this.getView().setVisible(false, new String[]{"panelforzx", "panelforxc", "panelforno", "panelfordidi", "panelformeituan", "panelforgaode", "panelfordtg", "panelforqicheng", "panelformeiya", "panelforfj", "panelfortripbiz"});
                break;
            // "qicheng" keeps "panelforqicheng" visible.
            case "qicheng":
                this.getView().setVisible(false, new String[]{"panelforzx", "panelforxc", "panelforno", "panelfordidi", "panelformeituan", "panelforgaode", "panelfordtg", "panelforali", "panelformeiya", "panelforfj", "panelfortripbiz"});
                break;
            // "meiya" keeps "panelformeiya" visible.
            case "meiya":
                this.getView().setVisible(false, new String[]{"panelforzx", "panelforxc", "panelforno", "panelfordidi", "panelformeituan", "panelforgaode", "panelfordtg", "panelforali", "panelforqicheng", "panelforfj", "panelfortripbiz"});
                break;
            // "fj" keeps "panelforfj" visible. The list names the same eleven others as the cases
            // around it, only in a different order.
            case "fj":
                this.getView().setVisible(false, new String[]{"panelforzx", "panelforxc", "panelforno", "panelfordidi", "panelformeituan", "panelforgaode", "panelfordtg", "panelforali", "panelformeiya", "panelforqicheng", "panelfortripbiz"});
                break;
            // "tripbiz" keeps "panelfortripbiz" visible.
            case "tripbiz":
                this.getView().setVisible(false, new String[]{"panelforzx", "panelforxc", "panelforno", "panelfordidi", "panelformeituan", "panelforgaode", "panelfordtg", "panelforali", "panelformeiya", "panelforqicheng", "panelforfj"});
                break;
            // Any other value hides nothing, so all twelve panels stay as the form layout defines
            // them.
            default:
                break;
        }

    }
}
