package kd.fi.er.formplugin.trip.checking.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * One request to fetch a travel supplier's monthly checking bills: the supplier, the fetch dialog's model and view,
 * the parameters that go with each call, and the supplier service it falls back on.
 */
public class CheckBillSyncRequest {
    private String provider;
    private IDataModel model;
    private IFormView formView;
    private Map<String, Object> extraParams = new HashMap<>();
    private String serviceName;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public Map<String, Object> getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(Map<String, Object> extraParams) {
        this.extraParams = extraParams;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
