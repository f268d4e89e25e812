// Stand-in for the host platform: the runner that plays the platform's part. It reads a run file, opens the
// registered form, list or convert rule with its plugins as the platform does, fires the run's events and
// prints what a person would see, the bill's values and the store's changes.
package host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.MessageBoxResult;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public final class Host {
    private final JSONObject run;
    private final StringBuilder out = new StringBuilder();

    private Host(JSONObject run) {
        this.run = run;
    }

    public static void main(String[] args) throws Exception {
        System.out.print(run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)));
    }

    /** Runs one job from its run file's JSON and returns what it printed. */
    public static String run(String json) {
        Host host = new Host(JSON.parseObject(json));
        host.start();
        return host.out.toString();
    }

    private void start() {
        Store.use(new Store(run.getJSONObject("db") == null ? new JSONObject() : run.getJSONObject("db")));
        AppCache.clear();
        JSONObject appCache = run.getJSONObject("appcache");
        if (appCache != null) {
            for (String app : appCache.keySet()) {
                AppCache.all(app).putAll(appCache.getJSONObject(app));
            }
        }
        DispatchServiceHelper.answers().clear();
        putAll(DispatchServiceHelper.answers(), run.getJSONObject("services"));
        SystemParamServiceHelper.params().clear();
        putAll(SystemParamServiceHelper.params(), run.getJSONObject("sysparams"));
        RequestContext context = new RequestContext();
        JSONObject user = run.getJSONObject("user");
        if (user != null) {
            context.setCurrUserId(user.getLongValue("id"));
            context.setUserName(user.getString("name"));
        }
        context.setOrgId(run.getLongValue("org"));
        RequestContext.set(context);

        String formId = run.getString("form");
        JSONObject meta = Meta.file(formId);
        String kind = run.getString("kind");
        if (kind == null) {
            kind = meta != null && meta.getString("kind") != null ? meta.getString("kind") : "form";
        }
        if ("convert".equals(kind)) {
            convert(formId);
        } else {
            open(formId, kind, meta == null ? new JSONObject() : meta);
        }
        out.append("== store\n");
        for (String change : Store.current().changes()) {
            out.append(change).append('\n');
        }
        if (appCache != null) {
            out.append("== appcache\n");
            for (String app : appCache.keySet()) {
                out.append(app).append(": ").append(AppCache.all(app)).append('\n');
            }
        }
    }

    private static void putAll(Map<String, Object> target, JSONObject values) {
        if (values != null) {
            target.putAll(values);
        }
    }

    private void open(String formId, String kind, JSONObject meta) {
        boolean list = kind.endsWith("list");
        FormShowParameter param = list ? new ListShowParameter() : new FormShowParameter();
        param.setFormId(formId);
        param.setPageId(formId + "-page");
        param.setAppId(run.getString("app") != null ? run.getString("app") : meta.getString("app"));
        if (run.getString("status") != null) {
            param.setStatus(OperationStatus.valueOf(run.getString("status")));
        }
        putAll(param.getCustomParams(), run.getJSONObject("params"));
        String entity = Meta.entityOf(formId);
        if (list) {
            entity = meta.getString("billForm");
            ((ListShowParameter) param).setBillFormId(entity);
        }
        FormDataModel model = new FormDataModel(Meta.type(entity));
        Map<String, String> controls = new HashMap<>();
        Object declared = meta.get("controls");
        if (declared instanceof JSONArray) {
            for (Object key : (JSONArray) declared) {
                controls.put(key.toString(), "Control");
            }
        } else if (declared instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) declared).entrySet()) {
                controls.put(e.getKey(), e.getValue().toString());
            }
        }
        FormView view;
        switch (kind) {
            case "bill":
                view = new BillView(param, model, controls);
                break;
            case "mobile":
                view = new MobileFormView(param, model, controls);
                break;
            case "mobilebill":
                view = new MobileBillView(param, model, controls);
                break;
            case "list":
                view = new ListView((ListShowParameter) param, model, controls);
                break;
            case "mobilelist":
                view = new MobileListView((ListShowParameter) param, model, controls);
                break;
            default:
                view = new FormView(param, model, controls);
        }
        for (String plugin : Meta.plugins(formId)) {
            view.addPlugin((AbstractFormPlugin) newInstance(plugin));
        }
        EventObject e = new EventObject(view);
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(e));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(param);
        view.fire(p -> p.preOpenForm(preOpen));
        out.append("== view ").append(formId).append('\n');
        if (preOpen.isCancel()) {
            out.append("open refused: ").append(preOpen.getCancelMessage()).append('\n');
            return;
        }
        List<QFilter> listFilters = new ArrayList<>();
        if (list) {
            listFilters = openList(view, meta);
        } else if (run.get("pkId") != null) {
            model.setDataEntity(Store.current().load(entity, new QFilter("id", "=", run.get("pkId")).toArray()).get(0));
            view.fire(p -> p.afterLoadData(e));
        } else {
            BizDataEventArgs bizData = new BizDataEventArgs();
            view.fire(p -> p.createNewData(bizData));
            if (bizData.getDataEntity() != null) {
                model.setDataEntity((DynamicObject) bizData.getDataEntity());
            }
            model.beginInit();
            fill(model, run.getJSONObject("data"));
            model.endInit();
            view.fire(p -> p.afterCreateNewData(e));
        }
        view.fire(p -> p.beforeBindData(e));
        view.fire(p -> p.afterBindData(e));
        JSONArray events = run.getJSONArray("events");
        for (int i = 0; events != null && i < events.size(); i++) {
            fire(view, events.getJSONArray(i));
        }
        print(view);
        if (list) {
            out.append("== list ").append(entity).append('\n');
            for (DynamicObject row : Store.current().load(entity, listFilters.toArray(new QFilter[0]))) {
                out.append(show(row)).append('\n');
            }
        } else {
            printEntity(model.getDataEntity());
        }
    }

    /** A list's filter panel and query filters, as the plugins leave them. */
    private List<QFilter> openList(FormView view, JSONObject meta) {
        List<FilterColumn> columns = new ArrayList<>();
        JSONArray filterFields = meta.getJSONArray("filters");
        for (int i = 0; filterFields != null && i < filterFields.size(); i++) {
            columns.add(new CommonFilterColumn(filterFields.getString(i)));
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(columns);
        fireList(view, p -> p.filterContainerInit(init));
        List<QFilter> filters = new ArrayList<>();
        for (FilterColumn column : columns) {
            if (column.getDefaultValue() != null && !"".equals(column.getDefaultValue())) {
                filters.add(new QFilter(column.getFieldName(), "=", column.getDefaultValue()));
                out.append("filter ").append(column.getFieldName()).append(" = ").append(column.getDefaultValue()).append('\n');
            }
        }
        SetFilterEvent setFilter = new SetFilterEvent(view, filters);
        fireList(view, p -> p.setFilter(setFilter));
        return setFilter.getQFilters();
    }

    private static void fireList(FormView view, java.util.function.Consumer<AbstractListPlugin> event) {
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** Sets a bill's starting values: header fields, and entries as lists of rows. */
    private static void fill(FormDataModel model, JSONObject data) {
        if (data == null) {
            return;
        }
        for (String key : data.keySet()) {
            Object value = data.get(key);
            if (value instanceof JSONArray && model.getDataEntityType().getProperty(key) instanceof DynamicCollectionProperty) {
                JSONArray rows = (JSONArray) value;
                for (int i = 0; i < rows.size(); i++) {
                    int row = model.createNewEntryRow(key);
                    for (Map.Entry<String, Object> cell : rows.getJSONObject(i).entrySet()) {
                        model.setValue(cell.getKey(), cell.getValue(), row);
                    }
                }
            } else {
                model.setValue(key, value);
            }
        }
    }

    private void fire(FormView view, JSONArray event) {
        String type = event.getString(0);
        switch (type) {
            case "setValue":
                view.getModel().setValue(event.getString(1), event.get(2), event.size() > 3 ? event.getIntValue(3) : -1);
                break;
            case "click":
                Control control = view.getControl(event.getString(1));
                if (control == null) {
                    view.record("no control " + event.getString(1));
                } else {
                    control.click();
                }
                break;
            case "itemClick":
                String itemKey = event.getString(1);
                String opKey = event.size() > 2 ? event.getString(2) : null;
                List<ItemClickListener> listeners = new ArrayList<>();
                for (AbstractFormPlugin p : view.getPlugIns()) {
                    listeners.add(p);
                }
                BeforeItemClickEvent before = new BeforeItemClickEvent(view, itemKey, opKey);
                listeners.forEach(l -> l.beforeItemClick(before));
                if (!before.isCancel()) {
                    ItemClickEvent click = new ItemClickEvent(view, itemKey, opKey);
                    listeners.forEach(l -> l.itemClick(click));
                    if (opKey != null) {
                        view.invokeOperation(opKey);
                    }
                }
                break;
            case "operate":
                view.invokeOperation(event.getString(1));
                break;
            case "addRow":
                view.getModel().createNewEntryRow(event.getString(1));
                break;
            case "deleteRow":
                view.getModel().deleteEntryRow(event.getString(1), event.getIntValue(2));
                break;
            case "confirm":
                MessageBoxClosedEvent closed = new MessageBoxClosedEvent(view, event.getString(1),
                        MessageBoxResult.valueOf(event.getString(2)));
                view.fire(p -> p.confirmCallBack(closed));
                break;
            case "closed":
                ClosedCallBackEvent callBack = new ClosedCallBackEvent(view, event.getString(1), event.get(2));
                view.fire(p -> p.closedCallBack(callBack));
                break;
            case "custom":
                CustomEventArgs custom = new CustomEventArgs(view, event.getString(1), event.getString(2),
                        event.size() > 3 ? event.getString(3) : null);
                view.fire(p -> p.customEvent(custom));
                break;
            case "close":
                view.close();
                break;
            default:
                throw new IllegalArgumentException("unknown event " + type);
        }
    }

    /** Pushes source bills down through a convert rule (metadata/botp/<source>-<target>.json). */
    private void convert(String ruleId) {
        String id = run.getString("rule") != null ? run.getString("rule") : ruleId;
        JSONObject rule = Meta.file("botp/" + id);
        MainEntityType source = Meta.type(rule.getString("source"));
        MainEntityType target = Meta.type(rule.getString("target"));
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (Object name : rule.getJSONArray("plugins")) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) newInstance(name.toString());
            plugin.setContext(source, target);
            plugins.add(plugin);
        }
        out.append("== convert ").append(id).append('\n');
        for (Object e : run.getJSONArray("events")) {
            JSONArray event = (JSONArray) e;
            if (!"push".equals(event.getString(0))) {
                throw new IllegalArgumentException("unknown convert event " + event.getString(0));
            }
            List<DynamicObject> sources = Store.current().load(source.getName(),
                    new QFilter("id", "in", event.getJSONArray(1)).toArray());
            ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
            for (int i = 0; i < sources.size(); i++) {
                targets.add(target.getName(), new ExtendedDataEntity(map(sources.get(i), target, rule), i));
            }
            AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(targets);
            plugins.forEach(p -> p.afterFieldMapping(mapped));
            for (ExtendedDataEntity t : targets.FindByEntityKey(target.getName())) {
                printEntity(t.getDataEntity());
            }
        }
    }

    /** The rule's field mapping: "fields" target <- source path, "entries" target entry <- source entry. */
    private static DynamicObject map(DynamicObject src, MainEntityType target, JSONObject rule) {
        DynamicObject tgt = new DynamicObject(target);
        copy(src, tgt, rule.getJSONObject("fields"));
        JSONObject entries = rule.getJSONObject("entries");
        for (String key : entries == null ? new JSONObject().keySet() : entries.keySet()) {
            JSONObject entryRule = entries.getJSONObject(key);
            for (Object srcRow : Store.path(src, entryRule.getString("source"))) {
                copy((DynamicObject) srcRow, tgt.getDynamicObjectCollection(key).addNew(), entryRule.getJSONObject("fields"));
            }
        }
        return tgt;
    }

    private static void copy(DynamicObject src, DynamicObject tgt, JSONObject fields) {
        for (String key : fields == null ? new JSONObject().keySet() : fields.keySet()) {
            List<Object> v = Store.path(src, fields.getString(key));
            Object value = v.isEmpty() ? null : v.get(0);
            IDataEntityProperty p = tgt.getDynamicObjectType().getProperty(key);
            tgt.set(key, p instanceof BasedataProp ? ((BasedataProp) p).load(value) : value);
        }
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot create plugin " + className, ex);
        }
    }

    private void print(FormView view) {
        for (String line : view.getRecord()) {
            out.append(line).append('\n');
        }
        for (Map.Entry<String, Map<String, Object>> c : view.getControlState().entrySet()) {
            out.append("control ").append(c.getKey()).append(": ").append(c.getValue()).append('\n');
        }
    }

    private void printEntity(DynamicObject obj) {
        out.append("== data ").append(obj.getDynamicObjectType().getName()).append('\n');
        out.append(show(obj)).append('\n');
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    out.append(p.getName()).append('[').append(i).append("] ").append(show(rows.get(i))).append('\n');
                }
            }
        }
    }

    /** An entity's set values on one line (empty, zero and false values left out). */
    static String show(DynamicObject obj) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v == null || v instanceof DynamicObjectCollection || "".equals(v) || Boolean.FALSE.equals(v)
                    || (v instanceof Number && Values.toDecimal(v).signum() == 0)) {
                continue;
            }
            sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append('=').append(Values.show(v));
        }
        return sb.toString();
    }
}
