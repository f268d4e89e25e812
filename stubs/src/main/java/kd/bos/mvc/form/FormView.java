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
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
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
    private int sentRecord;
    private static final Map<Store, Map<String, IFormView>> OPEN_PAGES = new java.util.WeakHashMap<>();

    public FormView(FormShowParameter showParameter, FormDataModel model, Map<String, String> controlTypes) {
        this.showParameter = showParameter;
        this.model = model;
        this.controlTypes = controlTypes;
        model.setView(this);
        if (showParameter.getPageId() != null) {
            OPEN_PAGES.computeIfAbsent(Store.current(), k -> new HashMap<>()).put(showParameter.getPageId(), this);
        }
    }

    /** The open page of the run's session with that page id (null when none). */
    public static IFormView openPageOf(String pageId) {
        Map<String, IFormView> pages = OPEN_PAGES.get(Store.current());
        return pages == null ? null : pages.get(pageId);
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    /**
     * A new request from the client: the platform makes the form's plugins and controls afresh (the data, page
     * cache and what was shown stay), so the plugins register their listeners again.
     */
    public void renewPlugins() {
        controls.clear();
        itemClickListeners.clear();
        List<AbstractFormPlugin> old = new ArrayList<>(plugins);
        plugins.clear();
        for (AbstractFormPlugin p : old) {
            AbstractFormPlugin renewed = p;
            try {
                renewed = p.getClass().getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // a runner's own plugin without a plain constructor is kept as it is
            }
            addPlugin(renewed);
        }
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
        // the plugins may supply the control (one added at run time)
        kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key, c);
        fire(p -> p.onGetControl(args));
        return (T) args.getControl();
    }

    /** Indexes controls built at run time, so the view finds them by key. */
    public void createControlIndex(List<Control> items) {
        for (Control item : items) {
            item.setView(this);
            controls.put(item.getKey(), item);
        }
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
    public void showMessage(String message, String detail, kd.bos.form.MessageTypes type) {
        record("message: " + message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    @Override
    public void showProgressLoading(kd.bos.dataentity.entity.LocaleString message, int seconds) {
        record("loading: " + (message == null ? "" : message.getLocaleValue()));
    }

    @Override
    public void hideLoading() {
        record("loading hidden");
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
    public void showOperationResult(kd.bos.entity.operate.result.OperationResult result) {
        StringBuilder text = new StringBuilder("operation result: " + (result.isSuccess() ? "success" : "failed"));
        for (kd.bos.entity.operate.result.IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            text.append("; ").append(info.getMessage());
        }
        record(text.toString());
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            // the platform gives the shown form its page id
            parameter.setPageId(parameter.getFormId() + "-" + (shownForms.size() + 1));
        }
        // Only forms shown in a container open here as pages of the session; forms of any other
        // show type are just recorded, while the platform opens them as well.
        if (parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
            openEmbedded(parameter);
        }
        shownForms.add(parameter);
        record("show form: " + parameter);
    }

    @Override
    public void updateView() {
        record("update view");
    }

    /**
     * Empty in this stub, so nothing is recorded; the platform's view sends that control's current
     * value to the client.
     */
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
        returnedToParent = data;
        record("returned: " + data);
    }

    private Object returnedToParent;

    /** What the page gave back to the page it was opened from (null when nothing). */
    public Object getReturnedToParent() {
        return returnedToParent;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    /** Runs an operation as the platform does: before-event, the operation on the store unless cancelled, after-event. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, kd.bos.dataentity.OperateOption.create());
    }

    /**
     * The operation the form's registration declares under "operations" ("deleteentry:<entry>" deletes the
     * entry's current row), else a plain one; save, submit, audit and delete act on the store.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        com.alibaba.fastjson.JSONObject meta = host.Meta.file(showParameter.getFormId());
        String declared = meta == null || meta.getJSONObject("operations") == null ? null
                : meta.getJSONObject("operations").getString(operateKey);
        FormOperate operate = "save".equals(operateKey) ? new Save()
                : "submit".equals(operateKey) ? new kd.bos.entity.operate.Submit()
                : "audit".equals(operateKey) ? new kd.bos.entity.operate.Audit()
                : declared != null && declared.startsWith("deleteentry:")
                ? new kd.bos.form.operate.formop.DeleteEntry(operateKey, declared.substring("deleteentry:".length()))
                : declared != null && declared.startsWith("newentry:")
                ? new kd.bos.form.operate.formop.NewEntry(operateKey, declared.substring("newentry:".length()))
                : declared != null && declared.startsWith("copyentryrow:")
                ? new kd.bos.form.operate.formop.CopyEntryRow(operateKey, declared.substring("copyentryrow:".length()))
                : "push".equals(declared) ? new kd.bos.form.operate.botp.Push(operateKey)
                : new FormOperate(operateKey);
        operate.setOption(option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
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
                // The bill goes straight to the store; the platform would first run the
                // operation's validators and operation plugins, which this stub skips.
                pk = Store.current().save(model.getDataEntity());
                break;
            case "delete":
                if (this instanceof kd.bos.mvc.list.AbstractListView) {
                    ((kd.bos.mvc.list.AbstractListView) this).deleteSelected();
                } else {
                    Store.current().delete(getEntityId(), pk);
                }
                break;
            default:
                if (operate instanceof kd.bos.form.operate.formop.NewEntry) {
                    model.createNewEntryRow(((kd.bos.form.operate.formop.NewEntry) operate).getEntryKey());
                }
                if (operate instanceof kd.bos.form.operate.formop.CopyEntryRow) {
                    String entry = declared.substring("copyentryrow:".length());
                    int row = model.getEntryCurrentRowIndex(entry);
                    if (row >= 0 && row < model.getEntryRowCount(entry)) {
                        kd.bos.dataentity.entity.DynamicObject from = model.getEntryRowEntity(entry, row);
                        int copy = model.createNewEntryRow(entry);
                        for (java.util.Map.Entry<String, Object> v : from.values().entrySet()) {
                            if (!"id".equals(v.getKey()) && !"seq".equals(v.getKey())
                                    && !(v.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
                                model.setValue(v.getKey(), v.getValue(), copy);
                            }
                        }
                    }
                }
                if (operate instanceof kd.bos.form.operate.formop.DeleteEntry) {
                    String entry = ((kd.bos.form.operate.formop.DeleteEntry) operate).getEntryKey();
                    int row = model.getEntryCurrentRowIndex(entry);
                    if (row >= 0 && row < model.getEntryRowCount(entry)) {
                        model.deleteEntryRow(entry, row);
                    }
                }
                break;
        }
        result.getSuccessPkIds().add(pk);
        record("operation " + operateKey + " done");
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** What the page has done so far, as a person sees it (its recorded lines). */
    @Override
    public Object getActionResult() {
        return new ArrayList<>(record);
    }

    /** The page open under this id in the current run, or null. */
    public static IFormView openPage(String pageId) {
        Map<String, IFormView> pages = OPEN_PAGES.get(Store.current());
        return pages == null || pageId == null ? null : pages.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        Map<String, IFormView> pages = OPEN_PAGES.get(Store.current());
        return pages == null || pageId == null ? null : pages.get(pageId);
    }

    /** Records the other page's actions not yet delivered, as "page <id>: <action>". */
    @Override
    public void sendFormAction(IFormView view) {
        if (view instanceof FormView && view != this) {
            FormView other = (FormView) view;
            for (; other.sentRecord < other.record.size(); other.sentRecord++) {
                record("page " + other.getPageId() + ": " + other.record.get(other.sentRecord));
            }
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        record("confirm: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        record("confirm: " + message + " [" + listener.getCallBackId() + "]");
    }

    @Override
    public void showConfirm(String title, String detail, MessageBoxOptions options, kd.bos.form.ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        record("confirm: " + title + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")")
                + " [" + listener.getCallBackId() + "]");
    }

    private final List<String> clientCallBacks = new ArrayList<>();

    /** The client callbacks asked for and not yet made. */
    public List<String> getClientCallBacks() {
        return clientCallBacks;
    }

    /** The client calls back: each callback asked for reaches every plugin, until none is left. */
    public void fireClientCallBacks() {
        for (int guard = 0; !clientCallBacks.isEmpty() && guard < 100; guard++) {
            String name = clientCallBacks.remove(0);
            kd.bos.form.events.ClientCallBackEvent e = new kd.bos.form.events.ClientCallBackEvent(this, name);
            fire(p -> p.clientCallBack(e));
        }
    }

    /** The controls the plugins asked for, by key. */
    public Map<String, Control> getControls() {
        return controls;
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

    private Object returnData;

    @Override
    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            setControlState(key + "[" + row + "]", "enable", enable);
        }
    }

    /** A form shown inside this page opens at once as a page of the session, with its registered layout. */
    private void openEmbedded(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        parameter.setParentFormId(showParameter.getFormId());
        com.alibaba.fastjson.JSONObject meta = host.Meta.file(parameter.getFormId());
        Map<String, String> types = new HashMap<>();
        Object declared = meta == null ? null : meta.get("controls");
        if (declared instanceof com.alibaba.fastjson.JSONObject) {
            for (Map.Entry<String, Object> e : ((com.alibaba.fastjson.JSONObject) declared).entrySet()) {
                types.put(e.getKey(), e.getValue().toString());
            }
        }
        FormView child = new FormView(parameter, new FormDataModel(host.Meta.type(host.Meta.entityOf(parameter.getFormId()))), types);
        child.setParentView(this);
    }

    private final Map<String, String> confirmCustomValues = new HashMap<>();

    @Override
    public void showConfirm(String title, String detail, MessageBoxOptions options, kd.bos.form.ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        confirmCustomValues.put(listener.getCallBackId(), customValue);
        showConfirm(title, detail, options, type, listener);
    }

    /** The custom value the last confirmation of that callback was shown with. */
    public String getConfirmCustomValue(String callBackId) {
        return confirmCustomValues.get(callBackId);
    }
}
