/*
 * Dialog that requests an enterprise registration invitation when OK is clicked. The enterprise
 * name, email and fund signing way from the form go into a map keyed by dotted request paths,
 * together with the view, and are sent through TripCommonUtil.invoke using the
 * ALIQYM_REGISTERINVITE mapping code. The same map is read back for a "data" entry after the call.
 * The dialog closes unless that response reports a msg other than "Success", in which case sub_msg
 * is shown and the dialog stays open.
 */
package kd.fi.er.formplugin.trip.base;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;

public class ErQYMRegisterinviteEdit extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ErQYMRegisterinviteEdit.class);
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();

        if (key.equals(BTN_OK)) {
            IDataModel model = this.getModel();

            DynamicObject dataEntity = model.getDataEntity(true);

            IFormView view = this.getView();

            String enterprise_name = dataEntity.getString("enterprise_name");
            String enterprise_email = dataEntity.getString("enterprise_email");
            String sign_fund_way = dataEntity.getString("sign_fund_way");


            // Each key is a dotted path into the request body; the view goes in too, in the same
            // map.
            Map<String, Object> params = new HashMap<>(8);

            params.put("biz_content.base_info.enterprise_name", enterprise_name);
            params.put("biz_content.identity", enterprise_email);
            params.put("biz_content.sign_fund_way", sign_fund_way);
            params.put("view", view);


            // The first three arguments are passed as null; only the mapping code and the map
            // select and shape the call.
            TripCommonUtil.invoke(null, null, null, TripMappingNumber.ALIQYM_REGISTERINVITE.getCode(), params);


            JSONObject data = (JSONObject) params.get("data");
            // When "data" or the response node is absent, nothing is checked and the dialog closes
            // just as on success.
            if(null != data && null != data.get("alipay_commerce_ec_enterprise_registerinvite_create_response")) {
                JSONObject alipay_commerce_ec_enterprise_registerinvite_create_response =
                        data.getJSONObject("alipay_commerce_ec_enterprise_registerinvite_create_response");
                if(!alipay_commerce_ec_enterprise_registerinvite_create_response.getString("msg").equals("Success")){
                    this.getView().showMessage(alipay_commerce_ec_enterprise_registerinvite_create_response.getString("sub_msg"));
                    return;
                }
            }

            this.getView().close();
        }
    }

}
