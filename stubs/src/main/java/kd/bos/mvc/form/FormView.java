// Stand-in for the host platform: an open form; it records what a person would see and fires the plugins' events.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import host.Store;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {
    protected final FormShowParameter showParameter;
    protected final FormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> controlTypes;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<ItemClickListener>> itemClickListeners = new HashMap<>();
    private final Map<String, Map<String, Object>> controlState = new TreeMap<>();
    private final List<String> record = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private IFormView parentView;
    private boolean closed;

    public FormView(FormShowParameter showParameter, FormDataModel model, Map<String, String> controlTypes) {
        this.showParameter = showParameter;
        this.model = model;
        this.controlTypes = controlTypes;
        model.setView(this);
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugIns() {
        return plugins;
    }

    /** Fires one event on every plugin of the form, in their registered order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public void record(String line) {
        record.add(line);
    }

    public List<String> getRecord() {
        return record;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public void setControlState(String key, String property, Object value) {
        controlState.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(property, value);
    }

    public Map<String, Map<String, Object>> getControlState() {
        return controlState;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public void addItemClickListener(String key, ItemClickListener listener) {
        itemClickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    public List<ItemClickListener> getItemClickListeners(String key) {
        return itemClickListeners.getOrDefault(key, new ArrayList<>());
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** A control the form's layout holds (its registered controls, fields and entries); null otherwise. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null && (controlTypes.containsKey(key) || model.getProperty(key) != null)) {
            c = newControl(controlTypes.getOrDefault(key, "Control"));
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    private static Control newControl(String type) {
        String[] packages = {"", "kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field."};
        for (String p : packages) {
            try {
                return (Control) Class.forName(p + type).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError e) {
                // not in this package
            }
        }
        throw new IllegalArgumentException("unknown control type " + type);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            setControlState(key, "visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            setControlState(key, "enable", enable);
        }
    }

    @Override
    public void showMessage(String message) {
        record("message: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        record("show form: " + parameter);
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (!e.isCancel()) {
            closed = true;
            record("closed");
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        record("returned: " + data);
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    /** Runs an operation as the platform does: before-event, the operation on the store unless cancelled, after-event. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            record("operation " + operateKey + " cancelled");
            return result;
        }
        Object pk = model.getDataEntity().getPkValue();
        switch (operateKey) {
            case "save":
            case "submit":
            case "audit":
                if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
                    if (model.getDataEntity().containsProperty("billstatus")) {
                        model.getDataEntity().set("billstatus", "submit".equals(operateKey) ? "B" : "C");
                    }
                }
                pk = Store.current().save(model.getDataEntity());
                break;
            case "delete":
                Store.current().delete(getEntityId(), pk);
                break;
            default:
                break;
        }
        result.getSuccessPkIds().add(pk);
        record("operation " + operateKey + " done");
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    private static final class PageCache implements IPageCache {
        private final Map<String, String> values = new LinkedHashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void put(Map<String, String> map) {
            values.putAll(map);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public Map<String, String> getAll() {
            return values;
        }
    }
}
