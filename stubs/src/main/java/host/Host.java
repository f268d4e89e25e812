// Stand-in for the host platform: the runner that plays the platform's part. It reads a run file, opens the
// registered form, list or convert rule with its plugins as the platform does, fires the run's events and
// prints what a person would see, the bill's values and the store's changes.
package host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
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
import kd.bos.form.MessageBoxResult;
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
    private static final java.util.Set<String> CONFIG_SET = new java.util.HashSet<>();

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

    /**
     * Prepares a run as for a job, without opening any form: the run's store ("db"), caches, services, system
     * parameters, configuration, language, clock and request context (user, org). A caller's call (an open API)
     * then runs against it; Store.current().changes() tells what it changed.
     */
    public static void prepare(String json) {
        new Host(JSON.parseObject(json)).prepareContext();
    }

    /** The run's store, caches, parameters and request context; gives the run's "appcache". */
    private JSONObject prepareContext() {
        Store.use(new Store(run.getJSONObject("db") == null ? new JSONObject() : run.getJSONObject("db")));
        kd.bos.cache.ThreadCache.clear();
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
        // "config": the server's configuration (system properties), set for this run only
        for (String key : CONFIG_SET) {
            System.clearProperty(key);
        }
        CONFIG_SET.clear();
        JSONObject config = run.getJSONObject("config");
        for (String key : config == null ? new JSONObject().keySet() : config.keySet()) {
            System.setProperty(key, config.getString(key));
            CONFIG_SET.add(key);
        }
        // "lang": the run's language; "now": the server clock's time (else the real time)
        kd.bos.dataentity.resource.ResManager.setLanguage(run.getString("lang"));
        kd.bos.servicehelper.TimeServiceHelper.setNow(Values.toDate(run.get("now")));
        RequestContext context = new RequestContext();
        JSONObject user = run.getJSONObject("user");
        if (user != null) {
            context.setCurrUserId(user.getLongValue("id"));
            context.setUserName(user.getString("name"));
        }
        context.setOrgId(run.getLongValue("org"));
        String contextPath = run.getString("contextPath");
        if (contextPath != null && contextPath.toLowerCase().contains("localhost")) {
            // The app treats a local client address as licensed (its local debugging); no run may pass a licence that way.
            throw new IllegalArgumentException("contextPath may not name localhost: the licence check stays in force");
        }
        context.setClientFullContextPath(contextPath);
        context.setClient(run.getString("client"));
        context.setLoginIP(run.getString("loginIP"));
        context.setTraceId(run.getString("traceId"));
        RequestContext.set(context);
        return appCache;
    }

    private void start() {
        // "mailserver": the mailboxes the run's outside mail server holds, served on the loopback during the run
        MailServer mailServer = MailServer.start(run.getJSONObject("mailserver"), run.getJSONObject("db"));
        JSONObject appCache = prepareContext();

        String formId = run.getString("form");
        JSONObject meta = Meta.file(formId);
        String kind = run.getString("kind");
        if (kind == null) {
            kind = meta != null && meta.getString("kind") != null ? meta.getString("kind") : "form";
        }
        try {
        if ("convert".equals(kind)) {
            convert(formId);
        } else if ("writeback".equals(kind)) {
            writeBack(formId);
        } else if ("import".equals(kind)) {
            importEntry(formId, meta);
        } else {
            open(formId, kind, meta == null ? new JSONObject() : meta);
        }
        } finally {
            if (mailServer != null) {
                mailServer.close();
            }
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
        FormShowParameter param = list ? (kind.startsWith("mobile") ? new kd.bos.list.MobileListShowParameter() : new ListShowParameter())
                : kind.endsWith("bill") ? new kd.bos.bill.BillShowParameter()
                : "mobile".equals(kind) ? new kd.bos.form.MobileFormShowParameter() : new FormShowParameter();
        param.setFormId(formId);
        param.setPageId(formId + "-page");
        param.getFormConfig().setModelType(kind);
        param.setAppId(run.getString("app") != null ? run.getString("app") : meta.getString("app"));
        param.getFormConfig().setAppId(meta.getString("app"));
        if (meta.getString("name") != null) {
            param.getFormConfig().setCaption(new kd.bos.dataentity.entity.LocaleString(meta.getString("name")));
        }
        if (run.getString("status") != null) {
            param.setStatus(OperationStatus.valueOf(run.getString("status")));
        }
        putAll(param.getCustomParams(), run.getJSONObject("params"));
        String entity = Meta.entityOf(formId);
        if (list) {
            entity = meta.getString("billForm");
            ((ListShowParameter) param).setBillFormId(entity);
        }
        FormDataModel model = kind.endsWith("bill") ? new kd.bos.mvc.bill.BillModel(Meta.type(entity))
                : new FormDataModel(Meta.type(entity));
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
        if (run.getJSONObject("parent") != null) {
            view.setParentView(openParent(run.getJSONObject("parent"), param));
        }
        for (String plugin : Meta.plugins(formId)) {
            view.addPlugin((AbstractFormPlugin) newInstance(plugin));
        }
        JSONArray trace = run.getJSONArray("trace");
        if (trace != null) {
            view.addPlugin(new Trace(view, trace.toJavaList(String.class)));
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
        if (list) {
            // a list's own model is created too before its filters are set up
            view.fire(p -> p.afterCreateNewData(e));
            openList(view, meta);
        } else if (run.get("pkId") != null) {
            model.setDataEntity(Store.current().load(entity, new QFilter("id", "=", run.get("pkId")).toArray()).get(0));
            view.fire(p -> p.afterLoadData(e));
        } else {
            BizDataEventArgs bizData = new BizDataEventArgs();
            view.fire(p -> p.createNewData(bizData));
            if (bizData.getDataEntity() != null) {
                model.setDataEntity((DynamicObject) bizData.getDataEntity());
            } else {
                Meta.addDefaultRows(model.getDataEntity(), formId);
            }
            model.beginInit();
            fill(model, run.getJSONObject("data"));
            // "pushed": the new bill was made by a convert rule (push-down), as the platform marks it
            model.getDataEntity().getDataEntityState().setPushChanged(run.getBooleanValue("pushed"));
            model.endInit();
            view.fire(p -> p.afterCreateNewData(e));
        }
        view.fire(p -> p.beforeBindData(e));
        view.fire(p -> p.afterBindData(e));
        // the grids bind their rows once the form has bound its data
        for (Control grid : new ArrayList<>(view.getControls().values())) {
            if (grid instanceof kd.bos.form.control.EntryGrid) {
                ((kd.bos.form.control.EntryGrid) grid).bindData();
            }
        }
        // "selected": {"listKey": [ids]}, the rows a person ticked in a list control of the form
        JSONObject selected = run.getJSONObject("selected");
        for (String key : selected == null ? new JSONObject().keySet() : selected.keySet()) {
            ((kd.bos.list.BillList) view.getControl(key)).select(selected.getJSONArray(key));
        }
        // "listSelected": [ids], the rows a person ticked in the list itself
        if (run.getJSONArray("listSelected") != null && view instanceof ListView) {
            ((ListView) view).setSelectedRows(selectedRows(run.getJSONArray("listSelected")));
        }
        view.fireClientCallBacks();
        JSONArray events = run.getJSONArray("events");
        for (int i = 0; events != null && i < events.size(); i++) {
            try {
                // each action is a request of its own: the thread's cached values do not outlive it
                kd.bos.cache.ThreadCache.clear();
                fire(view, events.getJSONArray(i));
                // the client makes the callbacks the request asked for
                view.fireClientCallBacks();
            } catch (KDBizException ex) {
                // a business error stops the event; the platform shows its message
                view.record("business error: " + ex.getMessage());
            }
        }
        print(view);
        // "pagecache": the page cache keys to show as the plugins left them
        JSONArray cacheKeys = run.getJSONArray("pagecache");
        for (int i = 0; cacheKeys != null && i < cacheKeys.size(); i++) {
            out.append("pagecache ").append(cacheKeys.getString(i)).append('=')
                    .append(view.getPageCache().get(cacheKeys.getString(i))).append('\n');
        }
        if (trace != null) {
            out.append("dataChanged=").append(model.getDataChanged()).append('\n');
        }
        if (list) {
            out.append("== list ").append(entity).append('\n');
            kd.bos.form.events.BeforeCreateListDataProviderArgs providerArgs = new kd.bos.form.events.BeforeCreateListDataProviderArgs(
                    view.getControl("billlistap"));
            fireList(view, p -> p.beforeCreateListDataProvider(providerArgs));
            kd.bos.mvc.list.ListDataProvider provider = providerArgs.getListDataProvider() != null
                    ? providerArgs.getListDataProvider() : new kd.bos.mvc.list.ListDataProvider();
            provider.setQuery(entity, ((kd.bos.mvc.list.AbstractListView) view).getQFilters().toArray(new QFilter[0]));
            // "formatColumns": list columns whose shown values the plugins may format (packageData)
            JSONArray formatColumns = meta.getJSONArray("formatColumns");
            for (DynamicObject row : provider.getData(0, 0)) {
                out.append(show(row));
                for (int i = 0; formatColumns != null && i < formatColumns.size(); i++) {
                    String col = formatColumns.getString(i);
                    kd.bos.entity.datamodel.events.PackageDataEvent pack = new kd.bos.entity.datamodel.events.PackageDataEvent(
                            new kd.bos.entity.list.column.ColumnDesc(col), col, row, null);
                    fireList(view, p -> p.packageData(pack));
                    if (pack.getFormatValue() != null) {
                        out.append(", ").append(col).append('=').append(Values.show(pack.getFormatValue()));
                    }
                }
                out.append('\n');
            }
        } else {
            printEntity(model.getDataEntity());
        }
        if (run.getBooleanValue("showParent") && view.getParentView() != null) {
            // the page this one was opened from, as the child left it
            out.append("== parent ").append(view.getParentView().getFormShowParameter().getFormId()).append('\n');
            printEntity(view.getParentView().getModel().getDataEntity());
            for (Map.Entry<String, String> c : view.getParentView().getPageCache().getAll().entrySet()) {
                out.append("parent pagecache ").append(c.getKey()).append('=').append(c.getValue()).append('\n');
            }
        }
    }

    /**
     * Imports an entry's rows read from Excel ("entry", "rows": [{column: text, "excelrow": n}]) through the handler
     * the form registers for that entry ("entryimport": {entry: class}), and prints the faults it reports.
     */
    private void importEntry(String formId, JSONObject meta) {
        String entry = run.getString("entry");
        String handlerClass = meta.getJSONObject("entryimport").getString(entry);
        List<Map<String, String>> rows = new ArrayList<>();
        JSONArray given = run.getJSONArray("rows");
        for (int i = 0; given != null && i < given.size(); i++) {
            Map<String, String> row = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, Object> cell : given.getJSONObject(i).entrySet()) {
                row.put(cell.getKey(), cell.getValue() == null ? null : cell.getValue().toString());
            }
            rows.add(row);
        }
        StringBuilder errorInfo = new StringBuilder();
        Object handler = newInstance(handlerClass);
        try {
            handler.getClass().getMethod("doConvert", List.class, StringBuilder.class).invoke(handler, rows, errorInfo);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot run import handler " + handlerClass, ex);
        }
        out.append("== import ").append(formId).append(' ').append(entry).append(" (").append(rows.size()).append(" rows)\n");
        out.append(errorInfo.length() == 0 ? "no errors\n" : errorInfo.toString());
    }

    /** The page this one was opened from ("parent": {"form", "data"}), open without its plugins. */
    private static FormView openParent(JSONObject parent, FormShowParameter child) {
        String formId = parent.getString("form");
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setPageId(parent.getString("pageId") != null ? parent.getString("pageId") : formId + "-page");
        child.setParentPageId(param.getPageId());
        child.setParentFormId(formId);
        FormDataModel model = new FormDataModel(Meta.type(Meta.entityOf(formId)));
        // "controls": {key: type}, the parent page's controls the child reaches (its grids, ...)
        Map<String, String> parentControls = new HashMap<>();
        JSONObject declaredControls = parent.getJSONObject("controls");
        for (String key : declaredControls == null ? new JSONObject().keySet() : declaredControls.keySet()) {
            parentControls.put(key, declaredControls.getString(key));
        }
        FormView view = new FormView(param, model, parentControls);
        // "parent" inside "parent": the page that page was opened from
        if (parent.getJSONObject("parent") != null) {
            view.setParentView(openParent(parent.getJSONObject("parent"), param));
        }
        model.beginInit();
        fill(model, parent.getJSONObject("data"));
        model.endInit();
        JSONObject cache = parent.getJSONObject("pagecache");
        for (String key : cache == null ? new JSONObject().keySet() : cache.keySet()) {
            view.getPageCache().put(key, cache.getString(key));
        }
        // "focusRow": {grid: row} and "selectRows": {grid: [rows]}, how a person left the parent page's grids
        JSONObject focusRows = parent.getJSONObject("focusRow");
        for (String key : focusRows == null ? new JSONObject().keySet() : focusRows.keySet()) {
            ((kd.bos.form.control.AbstractGrid) view.getControl(key)).getEntryState().setFocusRow(focusRows.getIntValue(key));
        }
        JSONObject selectRows = parent.getJSONObject("selectRows");
        for (String key : selectRows == null ? new JSONObject().keySet() : selectRows.keySet()) {
            int[] rows = selectRows.getJSONArray(key).toJavaList(Integer.class).stream().mapToInt(Integer::intValue).toArray();
            ((kd.bos.form.control.AbstractGrid) view.getControl(key)).selectRows(rows);
        }
        return view;
    }

    /** A list's filter panel and query filters, as the plugins leave them. */
    private void openList(FormView view, JSONObject meta) {
        List<FilterColumn> columns = new ArrayList<>();
        JSONArray filterFields = meta.getJSONArray("filters");
        for (int i = 0; filterFields != null && i < filterFields.size(); i++) {
            columns.add(new CommonFilterColumn(filterFields.getString(i)));
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(columns);
        JSONArray schemeFields = meta.getJSONArray("schemeFilters");
        for (int i = 0; schemeFields != null && i < schemeFields.size(); i++) {
            init.getSchemeFilterColumns().add(new kd.bos.filter.SchemeFilterColumn(schemeFields.getString(i)));
        }
        MainEntityType billType = Meta.type(meta.getString("billForm"));
        List<FilterColumn> allColumns = new ArrayList<>(columns);
        allColumns.addAll(init.getSchemeFilterColumns());
        for (FilterColumn column : allColumns) {
            if (billType.getProperty(column.getFieldName()) instanceof kd.bos.entity.property.ComboProp) {
                for (kd.bos.entity.ValueMapItem item : ((kd.bos.entity.property.ComboProp) billType.getProperty(column.getFieldName())).getComboItems()) {
                    kd.bos.form.field.ComboItem comboItem = new kd.bos.form.field.ComboItem();
                    comboItem.setValue(item.getValue());
                    comboItem.setCaption(item.getName());
                    column.getComboItems().add(comboItem);
                }
            }
        }
        List<FilterColumn> commonBefore = new ArrayList<>(columns);
        fireList(view, p -> p.filterContainerInit(init));
        if (!columns.equals(commonBefore)) {
            // the plugins added or removed common filter columns: the panel as it now is
            out.append("filters ").append(columns).append('\n');
            for (FilterColumn column : columns) {
                if (!allColumns.contains(column) && !column.getComboItems().isEmpty()) {
                    out.append("filter ").append(column.getFieldName()).append(" items ").append(column.getComboItems()).append('\n');
                }
            }
        }
        for (FilterColumn column : allColumns) {
            if (!column.getComboItems().isEmpty()) {
                out.append("filter ").append(column.getFieldName()).append(" items ").append(column.getComboItems()).append('\n');
            }
        }
        // "columns": the list's columns; a drop-down column's compare items are set by the plugins
        JSONArray listColumns = meta.getJSONArray("columns");
        for (int i = 0; listColumns != null && i < listColumns.size(); i++) {
            IDataEntityProperty prop = billType.getProperty(listColumns.getString(i));
            if (prop instanceof kd.bos.entity.property.ComboProp) {
                kd.bos.form.events.ListColumnCompareTypesSetEvent compare = new kd.bos.form.events.ListColumnCompareTypesSetEvent(
                        prop.getName(), new ArrayList<>(((kd.bos.entity.property.ComboProp) prop).getComboItems()));
                fireList(view, p -> p.listColumnCompareTypesSet(compare));
                out.append("column ").append(prop.getName()).append(" items ").append(compare.getComboItems()).append('\n');
            }
        }
        List<QFilter> filters = new ArrayList<>();
        for (FilterColumn column : columns) {
            if (column.getDefaultValue() != null && !"".equals(column.getDefaultValue())) {
                // a reference column filters by the referenced row's id
                String property = billType.getProperty(column.getFieldName()) instanceof BasedataProp
                        ? column.getFieldName() + ".id" : column.getFieldName();
                filters.add(new QFilter(property, "=", column.getDefaultValue()));
                out.append("filter ").append(column.getFieldName()).append(" = ").append(column.getDefaultValue()).append('\n');
            }
        }
        JSONObject mobFilters = meta.getJSONObject("mobFilters");
        if (mobFilters != null) {
            // a mobile list's filter-and-sort panel: "mobFilters": {field: [default values]}
            List<FilterColumn> mobColumns = new ArrayList<>();
            for (String field : mobFilters.keySet()) {
                FilterColumn column = new CommonFilterColumn(field);
                column.setDefaultValues(mobFilters.getJSONArray(field).toArray());
                mobColumns.add(column);
            }
            kd.bos.form.events.MobFilterSortInitArgs mobInit = new kd.bos.form.events.MobFilterSortInitArgs(mobColumns);
            fireList(view, p -> {
                if (p instanceof kd.bos.list.plugin.AbstractMobListPlugin) {
                    ((kd.bos.list.plugin.AbstractMobListPlugin) p).mobFilterSortInit(mobInit);
                }
            });
            for (FilterColumn column : mobColumns) {
                if (!column.getDefaultValues().isEmpty()) {
                    filters.add(new QFilter(column.getFieldName(), "in", column.getDefaultValues()));
                    out.append("filter ").append(column.getFieldName()).append(" in ").append(column.getDefaultValues()).append('\n');
                }
            }
        }
        // the list's query: the plugins' filter event over the panel's filters, fired again at each refresh
        ((kd.bos.mvc.list.AbstractListView) view).setQuery(() -> {
            SetFilterEvent setFilter = new SetFilterEvent(view, new ArrayList<>(filters));
            fireList(view, p -> p.setFilter(setFilter));
            if (setFilter.getSpecialDataPermQFilter() != null) {
                // the data-permission condition narrows the list's query too
                List<QFilter> withPerm = new ArrayList<>(setFilter.getQFilters());
                withPerm.add(setFilter.getSpecialDataPermQFilter());
                return withPerm;
            }
            return setFilter.getQFilters();
        });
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
        List<String> keys = new ArrayList<>(data.keySet());
        // an item-class field is set after the type field naming its entity
        keys.sort(java.util.Comparator.comparing(
                key -> model.getDataEntityType().getProperty(key) instanceof kd.bos.entity.property.ItemClassProp));
        for (String key : keys) {
            Object value = data.get(key);
            if (value instanceof JSONArray && model.getDataEntityType().getProperty(key) instanceof DynamicCollectionProperty
                    && !(model.getDataEntityType().getProperty(key) instanceof kd.bos.entity.property.MulBasedataProp)) {
                JSONArray rows = (JSONArray) value;
                for (int i = 0; i < rows.size(); i++) {
                    int row = model.createNewEntryRow(key);
                    for (Map.Entry<String, Object> cell : rows.getJSONObject(i).entrySet()) {
                        if (cell.getValue() instanceof JSONArray
                                && model.getProperty(cell.getKey()) instanceof DynamicCollectionProperty
                                && !(model.getProperty(cell.getKey()) instanceof kd.bos.entity.property.MulBasedataProp)) {
                            fillSubEntry(model, key, row, cell.getKey(), (JSONArray) cell.getValue());
                        } else if ("id".equals(cell.getKey())) {
                            // a row's own id (not the bill's)
                            model.getEntryRowEntity(key, row).set("id", Values.toLong(cell.getValue()));
                        } else {
                            model.setValue(cell.getKey(), cell.getValue(), row);
                        }
                    }
                }
            } else {
                model.setValue(key, value);
            }
        }
    }

    /** Sets a sub-entry's rows under one entry row. */
    private static void fillSubEntry(FormDataModel model, String entry, int row, String subEntry, JSONArray rows) {
        DynamicObjectCollection subRows = model.getEntryRowEntity(entry, row).getDynamicObjectCollection(subEntry);
        for (int i = 0; i < rows.size(); i++) {
            subRows.addNew().set("seq", i + 1);
            for (Map.Entry<String, Object> cell : rows.getJSONObject(i).entrySet()) {
                if ("id".equals(cell.getKey())) {
                    // a sub-entry row's own id
                    subRows.get(i).set("id", Values.toLong(cell.getValue()));
                } else {
                    model.setValue(cell.getKey(), cell.getValue(), i, row);
                }
            }
        }
    }

    private void fire(FormView view, JSONArray event) {
        String type = event.getString(0);
        switch (type) {
            case "setValue":
                if (event.size() > 4) {
                    // a sub-entry field: its row under the entry row given last
                    view.getModel().setValue(event.getString(1), event.get(2), event.getIntValue(3), event.getIntValue(4));
                } else {
                    view.getModel().setValue(event.getString(1), event.get(2), event.size() > 3 ? event.getIntValue(3) : -1);
                }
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
                closed.setCustomVaule(view.getConfirmCustomValue(event.getString(1)));
                view.fire(p -> p.confirmCallBack(closed));
                break;
            case "closed":
                Object returned = event.get(2);
                if (returned instanceof JSONObject && ((JSONObject) returned).containsKey("listSelectedRows")) {
                    // rows picked in a lookup list: {"listSelectedRows": [ids]}
                    returned = selectedRows(((JSONObject) returned).getJSONArray("listSelectedRows"));
                } else if (returned instanceof JSONObject && ((JSONObject) returned).containsKey("@class")) {
                    // an object of the app's own class: {"@class": "kd.fi...", fields...}
                    JSONObject typed = (JSONObject) returned;
                    try {
                        returned = typed.toJavaObject(Class.forName(typed.getString("@class")));
                    } catch (ClassNotFoundException ex) {
                        throw new IllegalArgumentException("unknown class " + typed.getString("@class"), ex);
                    }
                }
                if (returned instanceof JSONObject && ((JSONObject) returned).containsKey("rowsByEntity")) {
                    // rows picked per source entity: {"rowsByEntity": {"entity": [ids]}}
                    JSONObject byEntity = ((JSONObject) returned).getJSONObject("rowsByEntity");
                    Map<String, List<ListSelectedRow>> rows = new java.util.LinkedHashMap<>();
                    for (String key : byEntity.keySet()) {
                        rows.put(key, new ArrayList<>(selectedRows(byEntity.getJSONArray(key))));
                    }
                    returned = rows;
                } else if (returned instanceof JSONObject && ((JSONObject) returned).containsKey("rowsOf")) {
                    // stored rows returned as entities: {"rowsOf": "entity", "ids": [ids]}
                    JSONObject rowsOf = (JSONObject) returned;
                    returned = new ArrayList<Object>(Store.current().load(rowsOf.getString("rowsOf"),
                            new QFilter("id", "in", rowsOf.getJSONArray("ids")).toArray()));
                } else if (returned instanceof JSONObject && ((JSONObject) returned).containsKey("entryRows")) {
                    // rows of an entry of this bill, as a page edits and returns them:
                    // {"entryRows": "entry", "rows": [{field: value}]} (a basedata field takes its id)
                    JSONObject entryRows = (JSONObject) returned;
                    DynamicCollectionProperty entryProp = (DynamicCollectionProperty) view.getModel().getDataEntityType()
                            .getProperty(entryRows.getString("entryRows"));
                    DynamicObjectCollection rows = new DynamicObjectCollection(entryProp.getDynamicCollectionItemPropertyType(), null);
                    JSONArray given = entryRows.getJSONArray("rows");
                    for (int i = 0; i < given.size(); i++) {
                        DynamicObject row = rows.addNew();
                        for (Map.Entry<String, Object> cell : given.getJSONObject(i).entrySet()) {
                            boolean basedata = row.getDynamicObjectType().getProperty(cell.getKey()) instanceof BasedataProp;
                            Object value = "id".equals(cell.getKey()) ? Values.toLong(cell.getValue())
                                    : cell.getValue() instanceof String && row.getDynamicObjectType().getProperty(cell.getKey())
                                    instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                                    && ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) row.getDynamicObjectType()
                                    .getProperty(cell.getKey())).getPropertyType() == java.util.Date.class
                                    ? Values.toDate(cell.getValue()) : cell.getValue();
                            row.set(basedata ? cell.getKey() + "_id" : cell.getKey(), value);
                        }
                    }
                    returned = rows;
                }
                ClosedCallBackEvent callBack = new ClosedCallBackEvent(view, event.getString(1), returned);
                view.fire(p -> p.closedCallBack(callBack));
                break;
            case "importInvoices":
                // ["importInvoices", mode, client, bizItemId, [invoices], "noView"?]: another app hands invoices to
                // the open bill through the app's unified import entry (ImportRouter), as the platform calls an app's
                // service; with "noView" the bill's page is not given
                importInvoices(view, event);
                break;
            case "shown":
                // ["shown", [events]]: the form shown last opens as a page of its own (its registration's plugins,
                // this page its parent), its events fire, and what it gives back to this page comes back through
                // this page's close callback, as when a person works in it and closes it
                openShown(view, event.getJSONArray(1));
                break;
            case "custom":
                CustomEventArgs custom = new CustomEventArgs(view, event.getString(1), event.getString(2),
                        event.size() > 3 ? event.getString(3) : null);
                view.fire(p -> p.customEvent(custom));
                break;
            case "rowClick":
                Control rowGrid = view.getControl(event.getString(1));
                if (rowGrid instanceof kd.bos.form.control.AbstractGrid) {
                    ((kd.bos.form.control.AbstractGrid) rowGrid).rowClick(event.getIntValue(2));
                } else {
                    view.getModel().setEntryCurrentRowIndex(event.getString(1), event.getIntValue(2));
                }
                break;
            case "tabSelect":
                ((kd.bos.form.container.Tab) view.getControl(event.getString(1))).selectTab(event.getString(2));
                break;
            case "request":
                view.renewPlugins();
                view.fire(AbstractFormPlugin::initialize);
                view.fire(p -> p.registerListener(new EventObject(view)));
                break;
            case "hyperLink":
                String grid = event.size() > 3 ? event.getString(3) : entryOf(view, event.getString(1));
                Control gridControl = grid == null ? null : view.getControl(grid);
                if (gridControl instanceof kd.bos.form.control.AbstractGrid) {
                    ((kd.bos.form.control.AbstractGrid) gridControl).hyperLinkClick(event.getString(1), event.getIntValue(2));
                } else {
                    view.record("no grid for " + event.getString(1));
                }
                break;
            case "f7select":
                // ["f7select", field, id, row, "typed"]: a lookup value picked from the list (or typed in)
                kd.bos.form.field.BasedataEdit picked = view.getControl(event.getString(1));
                picked.selectF7(event.get(2), event.size() > 3 ? event.getIntValue(3) : -1,
                        event.size() > 4 && "typed".equals(event.getString(4)));
                break;
            case "progress":
                // ["progress", bar]: the page polls a started progress bar once
                ((kd.bos.form.control.ProgressBar) view.getControl(event.getString(1))).tick();
                break;
            case "searchEnter":
                // ["searchEnter", key, text]: a person types in a search box and presses Enter
                ((kd.bos.form.control.Search) view.getControl(event.getString(1))).enter(event.getString(2));
                break;
            case "searchText":
                // ["searchText", key, text]: a person searches a mobile search box
                ((kd.bos.list.MobileSearch) view.getControl(event.getString(1))).search(event.getString(2));
                break;
            case "openRow":
                // ["openRow", pk]: a person opens one row of a list
                ((kd.bos.mvc.list.AbstractListView) view).showBill(event.get(1));
                break;
            case "treeNodeClick":
                // ["treeNodeClick", tree, nodeId]: a person clicks a node of a tree
                ((kd.bos.form.control.TreeView) view.getControl(event.getString(1))).clickNode(event.get(2));
                break;
            case "importData":
                // ["importData", {"entry": [{field: value}, ...], field: value}]: data imported into the open bill
                kd.bos.entity.datamodel.events.ImportDataEventArgs imported =
                        new kd.bos.entity.datamodel.events.ImportDataEventArgs(view.getModel());
                view.getModel().beginInit();
                fill((FormDataModel) view.getModel(), event.size() > 1 ? event.getJSONObject(1) : null);
                view.getModel().endInit();
                view.fire(p -> p.afterImportData(imported));
                break;
            case "close":
                view.close();
                break;
            case "upload":
            case "removeAttachment":
                // ["upload", panel]: a person uploaded files to an attachment panel (or removed some)
                ((kd.bos.form.control.AttachmentPanel) view.getControl(event.getString(1))).uploaded("removeAttachment".equals(type));
                break;
            case "contextMenuClick":
                // ["contextMenuClick", itemKey]: a person taps an item of a mobile list's menu
                kd.bos.form.events.ContextMenuClickEvent menu = new kd.bos.form.events.ContextMenuClickEvent(view, event.getString(1));
                fireList(view, p -> {
                    if (p instanceof kd.bos.list.plugin.AbstractMobListPlugin) {
                        ((kd.bos.list.plugin.AbstractMobListPlugin) p).contextMenuClick(menu);
                    }
                });
                break;
            case "tapRow":
                // ["tapRow", pk]: a person taps one row of a list: it becomes the current row and its bill opens
                ((kd.bos.list.BillList) view.getControl("billlistap")).select(java.util.Collections.singletonList(event.get(1)));
                ((kd.bos.mvc.list.AbstractListView) view).showBill(event.get(1));
                break;
            case "selectList":
                // ["selectList", listKey, [pks]]: a person taps rows of a list control of the form
                ((kd.bos.list.BillList) view.getControl(event.getString(1))).select(event.getJSONArray(2));
                break;
            case "selectRows":
                // ["selectRows", grid, [rows]]: a person ticks rows of an entry grid
                kd.bos.form.control.AbstractGrid ticked = view.getControl(event.getString(1));
                ticked.selectRows(event.getJSONArray(2).toJavaList(Integer.class).stream().mapToInt(Integer::intValue).toArray());
                break;
            case "listRowClick":
            case "listRowDoubleClick":
                // ["listRowClick", pk]: a person clicks a row of the list ("billlistap"), which selects it;
                // a double click not cancelled takes the row (a lookup list returns it)
                JSONArray clicked = new JSONArray();
                clicked.add(event.get(1));
                if (view.getControl("billlistap") instanceof kd.bos.list.BillList) {
                    ((kd.bos.list.BillList) view.getControl("billlistap")).select(clicked);
                }
                kd.bos.list.events.ListRowClickEvent rowClick = new kd.bos.list.events.ListRowClickEvent(view,
                        selectedRows(clicked).get(0));
                boolean twice = "listRowDoubleClick".equals(type);
                fireList(view, p -> {
                    if (twice) {
                        p.listRowDoubleClick(rowClick);
                    } else {
                        p.listRowClick(rowClick);
                    }
                });
                view.record((twice ? "row double click " : "row click ") + event.get(1) + (rowClick.isCancel() ? " cancelled" : ""));
                break;
            case "listHyperLink":
                // ["listHyperLink", field, pk]: a person clicks a hyperlink cell of a list's row
                if (view instanceof ListView) {
                    JSONArray tapped = new JSONArray();
                    tapped.add(event.get(2));
                    ((ListView) view).setSelectedRows(selectedRows(tapped));
                }
                kd.bos.form.events.HyperLinkClickArgs link = new kd.bos.form.events.HyperLinkClickArgs(
                        new kd.bos.form.events.BillListHyperLinkClickEvent(view, event.getString(1), 0,
                                new kd.bos.entity.datamodel.ListSelectedRow(event.get(2))));
                fireList(view, p -> p.billListHyperLinkClick(link));
                if (!link.isCancel()) {
                    view.record("open row " + event.get(2));
                }
                break;
            case "locate":
                // the phone reports the city (administrative division id) it is in
                kd.bos.entity.MobLocation location = new kd.bos.entity.MobLocation();
                location.setCityId(event.getString(1));
                kd.bos.bill.events.LocateEvent located = new kd.bos.bill.events.LocateEvent(view, location);
                view.fire(p -> {
                    if (p instanceof kd.bos.form.plugin.IMobFormPlugin) {
                        ((kd.bos.form.plugin.IMobFormPlugin) p).locate(located);
                    }
                });
                break;
            case "search":
                // ["search", {"field": value}]: the filter panel's search with the chosen values (ids as longs)
                Map<String, Object> chosen = new java.util.LinkedHashMap<>();
                for (Map.Entry<String, Object> v : event.getJSONObject(1).entrySet()) {
                    chosen.put(v.getKey(), v.getValue() instanceof Integer ? Long.valueOf((Integer) v.getValue()) : v.getValue());
                }
                kd.bos.form.events.FilterContainerSearchClickArgs search = new kd.bos.form.events.FilterContainerSearchClickArgs(chosen);
                fireList(view, p -> p.filterContainerSearchClick(search));
                break;
            case "filterF7":
                // ["filterF7", field]: a filter panel field's lookup opens
                kd.bos.form.field.events.BeforeFilterF7SelectEvent filterF7 =
                        new kd.bos.form.field.events.BeforeFilterF7SelectEvent(event.getString(1));
                fireList(view, p -> p.filterContainerBeforeF7Select(filterF7));
                view.record("filter f7 " + event.getString(1) + ": " + filterF7.getQfilters());
                break;
            case "f7":
                kd.bos.form.field.BasedataEdit edit = view.getControl(event.getString(1));
                List<DynamicObject> shown = edit.openF7(event.size() > 2 ? event.getIntValue(2) : -1);
                StringBuilder f7 = new StringBuilder("f7 " + event.getString(1) + ":");
                for (DynamicObject row : shown == null ? new ArrayList<DynamicObject>() : shown) {
                    f7.append(" #").append(row.getPkValue());
                }
                view.record(shown == null ? "f7 " + event.getString(1) + " cancelled" : f7.toString());
                break;
            default:
                throw new IllegalArgumentException("unknown event " + type);
        }
    }

    private static kd.bos.entity.datamodel.ListSelectedRowCollection selectedRows(JSONArray ids) {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (int i = 0; i < ids.size(); i++) {
            rows.add(new kd.bos.entity.datamodel.ListSelectedRow(ids.get(i) instanceof Integer ? ids.getLong(i) : ids.get(i)));
        }
        return rows;
    }

    /** The run's "trace": records each change of the named fields as the plugins make it. */
    private static final class Trace extends AbstractFormPlugin {
        private final FormView view;
        private final List<String> fields;

        Trace(FormView view, List<String> fields) {
            this.view = view;
            this.fields = fields;
        }

        @Override
        public void propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs e) {
            String name = e.getProperty().getName();
            if (fields.contains(name)) {
                for (kd.bos.entity.datamodel.events.ChangeData c : e.getChangeSet()) {
                    view.record("changed " + name + "[" + c.getRowIndex() + "]: " + Values.show(c.getOldValue())
                            + " -> " + Values.show(c.getNewValue()));
                }
            }
        }
    }

    /** The entry whose rows hold a field, or null. */
    private static String entryOf(FormView view, String field) {
        for (IDataEntityProperty p : view.getModel().getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                return p.getName();
            }
        }
        return null;
    }

    /** Pushes source bills down through a convert rule (metadata/botp/<source>-<target>.json). */
    private void convert(String ruleId) {
        String id = run.getString("rule") != null ? run.getString("rule") : ruleId;
        JSONObject rule = Meta.file("botp/" + id);
        MainEntityType source = Meta.type(rule.getString("source"));
        MainEntityType target = Meta.type(rule.getString("target"));
        OperateOption option = OperateOption.create();
        JSONObject variables = run.getJSONObject("variables");
        for (String key : variables == null ? new JSONObject().keySet() : variables.keySet()) {
            option.setVariableValue(key, variables.getString(key));
        }
        ConvertOpType opType = "draw".equals(run.getString("op")) ? ConvertOpType.Draw : ConvertOpType.Push;
        out.append("== convert ").append(id).append('\n');
        for (Object e : run.getJSONArray("events")) {
            JSONArray event = (JSONArray) e;
            if (!"push".equals(event.getString(0))) {
                throw new IllegalArgumentException("unknown convert event " + event.getString(0));
            }
            // each push is one convert operation, with its own plugin instances
            List<AbstractConvertPlugIn> plugins = new ArrayList<>();
            for (Object name : rule.getJSONArray("plugins")) {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) newInstance(name.toString());
                plugin.setContext(source, target, option, opType);
                plugins.add(plugin);
            }
            InitVariableEventArgs init = new InitVariableEventArgs();
            plugins.forEach(p -> p.initVariable(init));
            try {
                push(rule, source, target, plugins, event.getJSONArray(1), null);
            } catch (KDBizException ex) {
                out.append("push failed: ").append(ex.getMessage()).append('\n');
            } catch (IndexOutOfBoundsException | IllegalStateException ex) {
                // the convert stops with the error's message, as the platform reports it
                out.append("push failed: ").append(ex.getClass().getSimpleName()).append(": ").append(ex.getMessage()).append('\n');
            }
        }
    }

    /**
     * One push: the row condition, the source fields, the source rows (one per row of the rule's source entry),
     * the targets (one per source bill, or one for all with "merge" or when drawn into a bill), the field mapping and
     * the links.
     */
    private List<DynamicObject> push(JSONObject rule, MainEntityType source, MainEntityType target,
                      List<AbstractConvertPlugIn> plugins, JSONArray ids, DynamicObject into) {
        List<ListSelectedRow> selected = new ArrayList<>();
        for (Object pk : ids) {
            selected.add(new ListSelectedRow(Values.toLong(pk)));
        }
        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs(selected);
        plugins.forEach(p -> p.beforeBuildRowCondition(condition));
        Set<String> fields = new LinkedHashSet<>(Arrays.asList("id", "billno"));
        JSONObject ruleFields = rule.getJSONObject("fields");
        for (String key : ruleFields == null ? new JSONObject().keySet() : ruleFields.keySet()) {
            if (!ruleFields.getString(key).startsWith("=")) {
                fields.add(ruleFields.getString(key));
            }
        }
        JSONObject entries = rule.getJSONObject("entries");
        String srcEntry = null;
        for (String key : entries == null ? new JSONObject().keySet() : entries.keySet()) {
            JSONObject entryRule = entries.getJSONObject(key);
            if (".".equals(entryRule.getString("source"))) {
                // an entry of one row per source bill
                continue;
            }
            srcEntry = entryRule.getString("source");
            fields.add(srcEntry + ".id");
            JSONObject entryFields = entryRule.getJSONObject("fields");
            for (String f : entryFields == null ? new JSONObject().keySet() : entryFields.keySet()) {
                if (!entryFields.getString(f).startsWith("../") && !entryFields.getString(f).startsWith("=")) {
                    fields.add(srcEntry + "." + entryFields.getString(f));
                }
            }
        }
        List<String> ruleFields0 = new ArrayList<>(fields);
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs(fields);
        plugins.forEach(p -> p.afterBuildQueryParemeter(query));
        if (fields.size() > ruleFields0.size()) {
            List<String> added = new ArrayList<>(fields);
            added.removeAll(ruleFields0);
            out.append("source fields +").append(added).append('\n');
        }
        List<QFilter> filters = new ArrayList<>(condition.getCustQFilters());
        filters.add(new QFilter("id", "in", ids));
        QFilter[] filterArray = filters.toArray(new QFilter[0]);
        // row conditions hold per source row (entry row): a bill is pushed when one of its rows passes them
        // the rule's source entry's fields last, so that its rows are the ones the query gives
        List<String> queryFields = new ArrayList<>();
        for (String f : fields) {
            if (srcEntry == null || !f.startsWith(srcEntry + ".")) {
                queryFields.add(f);
            }
        }
        for (String f : fields) {
            if (srcEntry != null && f.startsWith(srcEntry + ".")) {
                queryFields.add(f);
            }
        }
        List<DynamicObject> rows = new ArrayList<>(Store.current().query(source.getName(), String.join(",", queryFields),
                filterArray, null, 0));
        String rowEntry = srcEntry;
        List<DynamicObject> sources = new ArrayList<>();
        for (DynamicObject bill : Store.current().load(source.getName(), new QFilter("id", "in", ids).toArray())) {
            boolean noRows = rowEntry == null || Store.path(bill, rowEntry).isEmpty();
            if (noRows ? Store.accepts(filterArray, p -> Store.path(bill, p))
                    : rows.stream().anyMatch(r -> Values.toLong(r.get("id")) == Values.toLong(bill.getPkValue()))) {
                sources.add(bill);
            }
        }
        if (sources.size() < ids.size()) {
            List<Object> left = new ArrayList<>();
            for (Object pk : ids) {
                if (sources.stream().noneMatch(s -> Values.toLong(s.getPkValue()) == Values.toLong(pk))) {
                    left.add(pk);
                }
            }
            out.append("not pushed ").append(left).append(condition.getCustFilterDesc() == null ? ""
                    : ": " + condition.getCustFilterDesc()).append('\n');
        } else if (rowEntry != null) {
            long allRows = sources.stream().mapToLong(b -> Store.path(b, rowEntry).size()).sum();
            if (rows.size() < allRows) {
                out.append("rows not pushed ").append(allRows - rows.size()).append(condition.getCustFilterDesc() == null
                        ? "" : ": " + condition.getCustFilterDesc()).append('\n');
            }
        }
        if (sources.isEmpty()) {
            return new ArrayList<>();
        }
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (String f : fields) {
            fldProperties.put(f, new DynamicProperty(f, Object.class));
        }
        AfterGetSourceDataEventArgs got = new AfterGetSourceDataEventArgs(rows, fldProperties);
        plugins.forEach(p -> p.afterGetSourceData(got));
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        Map<DynamicObject, DynamicObject> rowSources = new IdentityHashMap<>();
        boolean merge = rule.getBooleanValue("merge") || into != null;
        DynamicObject mergedTarget = null;
        for (int i = 0; i < sources.size(); i++) {
            DynamicObject src = sources.get(i);
            List<DynamicObject> srcRows = new ArrayList<>();
            for (DynamicObject row : rows) {
                if (Values.toLong(row.get("id")) == Values.toLong(src.getPkValue())) {
                    srcRows.add(row);
                }
            }
            DynamicObject tgt = map(src, target, rule, merge && mergedTarget != null ? mergedTarget : into, srcRows, srcEntry, rowSources);
            if (merge && mergedTarget != null) {
                List<DynamicObject> all = (List<DynamicObject>) targets.FindByEntityKey(target.getName())[0].getValue("ConvertSource");
                all.addAll(srcRows);
                continue;
            }
            mergedTarget = tgt;
            ExtendedDataEntity ext = new ExtendedDataEntity(tgt, i);
            ext.setValue("ConvertSource", srcRows);
            targets.add(target.getName(), ext);
        }
        AfterCreateTargetEventArgs created = new AfterCreateTargetEventArgs(targets, fldProperties);
        plugins.forEach(p -> p.afterCreateTarget(created));
        addEntryRows(targets, target, rowSources);
        AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(targets, fldProperties);
        plugins.forEach(p -> p.afterFieldMapping(mapped));
        ExtendedDataEntitySet linked = new ExtendedDataEntitySet();
        for (ExtendedDataEntity t : targets.FindByEntityKey(target.getName())) {
            linked.add(target.getName(), t);
        }
        addEntryRows(linked, target, rowSources);
        createLinks(linked, target, source, rule);
        AfterCreateLinkEventArgs link = new AfterCreateLinkEventArgs(linked);
        plugins.forEach(p -> p.afterCreateLink(link));
        List<DynamicObject> made = new ArrayList<>();
        for (ExtendedDataEntity t : targets.FindByEntityKey(target.getName())) {
            printEntity(t.getDataEntity());
            made.add(t.getDataEntity());
        }
        return made;
    }

    /**
     * A push a plugin starts (ConvertServiceHelper.push): the rule metadata/botp/<source>-<target>.json with its
     * plugins, run on the source bills as a convert job runs it; the targets made, null when there is no rule.
     */
    /**
     * A draw from a bill page: the convert rule metadata/botp/<ruleId>.json (or <source>-<target>) run on the picked
     * source bills, their rows added to a copy of the bill on the target page; that bill, or null when there is no
     * such rule.
     */
    public static List<DynamicObject> drawFromView(String ruleId, String sourceEntity, String targetEntity, List<Object> ids,
                                                   String targetPageId) {
        JSONObject rule = ruleId == null ? null : Meta.file("botp/" + ruleId);
        if (rule == null) {
            rule = Meta.file("botp/" + sourceEntity + "-" + targetEntity);
        }
        if (rule == null) {
            return null;
        }
        MainEntityType source = Meta.type(rule.getString("source"));
        MainEntityType target = Meta.type(rule.getString("target"));
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (Object name : rule.getJSONArray("plugins")) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) newInstance(name.toString());
            plugin.setContext(source, target, OperateOption.create(), ConvertOpType.Draw);
            plugins.add(plugin);
        }
        InitVariableEventArgs init = new InitVariableEventArgs();
        plugins.forEach(p -> p.initVariable(init));
        kd.bos.form.IFormView page = FormView.openPage(targetPageId);
        DynamicObject into = page == null ? null
                : (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(page.getModel().getDataEntity(true), false, false);
        return new Host(new JSONObject()).push(rule, source, target, plugins, new JSONArray(ids), into);
    }

    public static List<DynamicObject> pushFromView(String sourceEntity, String targetEntity, List<Object> ids) {
        JSONObject rule = Meta.file("botp/" + sourceEntity + "-" + targetEntity);
        if (rule == null) {
            return null;
        }
        MainEntityType source = Meta.type(sourceEntity);
        MainEntityType target = Meta.type(targetEntity);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (Object name : rule.getJSONArray("plugins")) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) newInstance(name.toString());
            plugin.setContext(source, target, OperateOption.create(), ConvertOpType.Push);
            plugins.add(plugin);
        }
        InitVariableEventArgs init = new InitVariableEventArgs();
        plugins.forEach(p -> p.initVariable(init));
        return new Host(new JSONObject()).push(rule, source, target, plugins, new JSONArray(ids), null);
    }

    /**
     * Saves target bills of a write-back rule (its "writeback" plugins): each target row linked to a source row
     * (store "botp_link": sbill, sentry, sbillid, sid, tbill, tentry, tbillid, tid) commits its amounts, then the
     * source bills are saved. Event: ["save", targetBillId, ...]; each save has its plugins made afresh, and the
     * bills of one save are committed together, as a batch operation does.
     */
    private void writeBack(String ruleId) {
        String id = run.getString("rule") != null ? run.getString("rule") : ruleId;
        JSONObject rule = Meta.file("botp/" + id);
        MainEntityType source = Meta.type(rule.getString("source"));
        MainEntityType target = Meta.type(rule.getString("target"));
        out.append("== writeback ").append(id).append('\n');
        for (Object e : run.getJSONArray("events")) {
            JSONArray event = (JSONArray) e;
            if (!"save".equals(event.getString(0))) {
                throw new IllegalArgumentException("unknown writeback event " + event.getString(0));
            }
            List<AbstractWriteBackPlugIn> plugins = new ArrayList<>();
            for (Object name : rule.getJSONArray("writeback")) {
                AbstractWriteBackPlugIn plugin = (AbstractWriteBackPlugIn) newInstance(name.toString());
                plugin.setContext(target);
                plugins.add(plugin);
            }
            Set<Long> srcIds = new LinkedHashSet<>();
            for (Object tgtId : event.subList(1, event.size())) {
                List<DynamicObject> tgts = Store.current().load(target.getName(), new QFilter("id", "=", tgtId).toArray());
                if (tgts.isEmpty()) {
                    out.append("no target bill ").append(tgtId).append('\n');
                    continue;
                }
                DynamicObject tgt = tgts.get(0);
                for (Map<String, Object> link : Store.current().rows("botp_link")) {
                    if (!target.getName().equals(link.get("tbill")) || !source.getName().equals(link.get("sbill"))
                            || Values.toLong(link.get("tbillid")) != Values.toLong(tgt.getPkValue())) {
                        continue;
                    }
                    DynamicObject active = tgt;
                    if (link.get("tentry") != null) {
                        active = null;
                        for (DynamicObject row : tgt.getDynamicObjectCollection((String) link.get("tentry"))) {
                            if (Values.toLong(row.getPkValue()) == Values.toLong(link.get("tid"))) {
                                active = row;
                            }
                        }
                    }
                    if (active == null) {
                        continue;
                    }
                    DynamicObject activeRow = active;
                    DynamicObject srcBill = Store.current()
                            .load(source.getName(), new QFilter("id", "=", link.get("sbillid")).toArray()).get(0);
                    DynamicObject srcRow = srcBill;
                    if (link.get("sentry") != null) {
                        for (DynamicObject row : srcBill.getDynamicObjectCollection((String) link.get("sentry"))) {
                            if (Values.toLong(row.getPkValue()) == Values.toLong(link.get("sid"))) {
                                srcRow = row;
                            }
                        }
                    }
                    AfterCommitAmountEventArgs commit = new AfterCommitAmountEventArgs(target, activeRow, srcRow);
                    plugins.forEach(p -> p.afterCommitAmount(commit));
                    srcIds.add(Values.toLong(link.get("sbillid")));
                }
            }
            List<DynamicObject> srcs = Store.current().load(source.getName(), new QFilter("id", "in", srcIds).toArray());
            out.append("sources ").append(srcIds).append('\n');
            AfterSaveSourceBillEventArgs saved = new AfterSaveSourceBillEventArgs(srcs.toArray(new DynamicObject[0]));
            plugins.forEach(p -> p.afterSaveSourceBill(saved));
        }
    }

    /**
     * Links each mapped target entry row to its source row: a row of its "<entry>_lk" sub-entry (when the target
     * has one) with the source table, bill id and row id.
     */
    private static void createLinks(ExtendedDataEntitySet set, MainEntityType target, MainEntityType source,
                                    JSONObject rule) {
        JSONObject entries = rule.getJSONObject("entries") == null ? new JSONObject() : rule.getJSONObject("entries");
        for (Map.Entry<String, DynamicObjectType> entry : target.getAllEntities().entrySet()) {
            String lk = entry.getKey() + "_lk";
            JSONObject entryRule = entries.getJSONObject(entry.getKey());
            if (entry.getValue().getProperty(lk) == null || entryRule == null) {
                continue;
            }
            String srcEntry = ".".equals(entryRule.getString("source")) ? null : entryRule.getString("source");
            Long tableId = EntityMetadataCache.loadTableDefine(source.getName(), srcEntry).getTableId();
            for (ExtendedDataEntity row : set.FindByEntityKey(entry.getKey())) {
                List<?> srcRows = (List<?>) row.getValue("ConvertSource");
                for (Object srcRow : srcRows == null ? new ArrayList<>() : srcRows) {
                    DynamicObject src = (DynamicObject) srcRow;
                    DynamicObjectCollection links = row.getDataEntity().getDynamicObjectCollection(lk);
                    DynamicObject linkRow = links.addNew();
                    linkRow.set("seq", links.size());
                    linkRow.set(lk + "_stableid", tableId);
                    linkRow.set(lk + "_sbillid", src.get("id"));
                    linkRow.set(lk + "_sid", srcEntry == null ? src.get("id") : src.get(srcEntry + ".id"));
                }
            }
        }
    }

    /** The target bills' entry rows, by entry key, each with the source row it was mapped from. */
    private static void addEntryRows(ExtendedDataEntitySet set, MainEntityType target,
                                     Map<DynamicObject, DynamicObject> rowSources) {
        for (ExtendedDataEntity t : set.FindByEntityKey(target.getName())) {
            for (IDataEntityProperty p : target.getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    DynamicObjectCollection entryRows = t.getDataEntity().getDynamicObjectCollection(p.getName());
                    for (int i = 0; i < entryRows.size(); i++) {
                        ExtendedDataEntity row = new ExtendedDataEntity(entryRows.get(i), i);
                        DynamicObject srcRow = rowSources.get(entryRows.get(i));
                        row.setValue("ConvertSource", srcRow == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(srcRow)));
                        set.add(p.getName(), row);
                    }
                }
            }
        }
    }

    /**
     * The rule's field mapping ("fields" target <- source path, "entries" target entry <- source entry) onto a new
     * target, or onto the merged one; notes each target row's source row.
     */
    private static DynamicObject map(DynamicObject src, MainEntityType target, JSONObject rule, DynamicObject merged,
                                     List<DynamicObject> srcRows, String srcEntry,
                                     Map<DynamicObject, DynamicObject> rowSources) {
        DynamicObject tgt = merged != null ? merged : new DynamicObject(target);
        if (merged == null) {
            copy(src, tgt, rule.getJSONObject("fields"));
        }
        JSONObject entries = rule.getJSONObject("entries");
        for (String key : entries == null ? new JSONObject().keySet() : entries.keySet()) {
            JSONObject entryRule = entries.getJSONObject(key);
            boolean billRow = ".".equals(entryRule.getString("source"));
            for (Object srcRow : billRow ? Arrays.asList(src) : Store.path(src, entryRule.getString("source"))) {
                if (!billRow && entryRule.getString("source").equals(srcEntry) && srcRows.stream().noneMatch(row ->
                        Values.toLong(row.get(srcEntry + ".id")) == Values.toLong(((DynamicObject) srcRow).getPkValue()))) {
                    // a source row left out by the push's row conditions
                    continue;
                }
                DynamicObject tgtRow = tgt.getDynamicObjectCollection(key).addNew();
                copy((DynamicObject) srcRow, tgtRow, entryRule.getJSONObject("fields"));
                JSONObject subs = entryRule.getJSONObject("sub");
                for (String sub : subs == null ? new JSONObject().keySet() : subs.keySet()) {
                    // a sub-entry row of the target row, from the same source row
                    copy((DynamicObject) srcRow, tgtRow.getDynamicObjectCollection(sub).addNew(), subs.getJSONObject(sub));
                }
                if (billRow && !srcRows.isEmpty()) {
                    rowSources.put(tgtRow, srcRows.get(0));
                }
                for (DynamicObject row : srcRows) {
                    if (entryRule.getString("source").equals(srcEntry)
                            && Values.toLong(row.get(srcEntry + ".id")) == Values.toLong(((DynamicObject) srcRow).getPkValue())) {
                        rowSources.put(tgtRow, row);
                    }
                }
            }
        }
        return tgt;
    }

    private static void copy(DynamicObject src, DynamicObject tgt, JSONObject fields) {
        for (String key : fields == null ? new JSONObject().keySet() : fields.keySet()) {
            String path = fields.getString(key);
            // "../f": a field of the bill that holds the source row; "=v": the fixed value v
            List<Object> v = path.startsWith("=") ? new ArrayList<>(Arrays.asList((Object) path.substring(1)))
                    : path.startsWith("../") ? Store.path(src.getParent(), path.substring(3)) : Store.path(src, path);
            Object value = v.isEmpty() ? null : v.get(0);
            IDataEntityProperty p = tgt.getDynamicObjectType().getProperty(key);
            if (p instanceof DynamicCollectionProperty) {
                // a multi-select field: new rows with the same references
                for (Object row : v) {
                    if (row instanceof DynamicObject) {
                        tgt.getDynamicObjectCollection(key).addNew().set("fbasedataid", ((DynamicObject) row).get("fbasedataid"));
                    }
                }
                continue;
            }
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

    private void importInvoices(FormView view, JSONArray event) {
        try {
            Class<?> routerClass = Class.forName("kd.fi.er.formplugin.invoicecloud.unified.ImportRouter");
            @SuppressWarnings({"unchecked", "rawtypes"})
            Class<Enum> mode = (Class<Enum>) Class.forName("kd.fi.er.formplugin.invoicecloud.v3.writer.ImportMode");
            @SuppressWarnings({"unchecked", "rawtypes"})
            Class<Enum> client = (Class<Enum>) Class.forName("kd.fi.er.formplugin.invoicecloud.v3.writer.ClientType");
            Object router = routerClass.getMethod("getInstance").invoke(null);
            @SuppressWarnings("unchecked")
            Object executor = routerClass.getMethod("route", String.class, mode, client, Long.class).invoke(router,
                    view.getEntityId(), event.getString(1) == null ? null : Enum.valueOf(mode, event.getString(1)),
                    event.getString(2) == null ? null : Enum.valueOf(client, event.getString(2)), event.getLong(3));
            view.record("import executor " + executor.getClass().getSimpleName() + " version "
                    + executor.getClass().getMethod("getVersion").invoke(executor));
            List<?> invoices = event.getJSONArray(4).toJavaList(Class.forName("kd.fi.er.common.model.invoice.InvoiceVO"));
            boolean noView = event.size() > 5 && "noView".equals(event.getString(5));
            List<FormView> opened = new ArrayList<>();
            PAGES_WITHOUT_SCREEN.set(opened);
            try {
                executor.getClass().getMethod("execute", kd.bos.form.IFormView.class, List.class)
                        .invoke(executor, noView ? null : view, invoices);
            } finally {
                PAGES_WITHOUT_SCREEN.remove();
            }
            // a page the import opened without a screen shows what it holds
            for (FormView page : opened) {
                out.append("== page ").append(page.getFormShowParameter().getFormId()).append('\n');
                print(page);
                printEntity(page.getModel().getDataEntity(true));
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            view.record("import failed: " + e.getCause().getMessage());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void openShown(FormView parent, JSONArray events) {
        List<FormShowParameter> shown = parent.getShownForms();
        if (shown.isEmpty()) {
            parent.record("no form shown");
            return;
        }
        FormShowParameter param = shown.get(shown.size() - 1);
        FormView child = openPage(param, parent);
        for (int i = 0; events != null && i < events.size(); i++) {
            fire(child, events.getJSONArray(i));
        }
        out.append("== shown ").append(param.getFormId()).append('\n');
        print(child);
        if (child.getReturnedToParent() != null && param.getCloseCallBack() != null) {
            ClosedCallBackEvent callBack = new ClosedCallBackEvent(parent, param.getCloseCallBack().getActionId(),
                    child.getReturnedToParent());
            parent.fire(p -> p.closedCallBack(callBack));
        }
    }

    /**
     * Opens a form as a page of the session, as the platform does for a shown form (or a page an app asks for
     * without a screen): its registration's plugins, new data, bound; the parent page, if any, is the page it was
     * opened from.
     */
    private static final ThreadLocal<List<FormView>> PAGES_WITHOUT_SCREEN = new ThreadLocal<>();

    public static FormView openPage(FormShowParameter param, FormView parent) {
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
            param.setParentFormId(parent.getFormShowParameter().getFormId());
        }
        if (param.getPageId() == null) {
            param.setPageId(param.getFormId() + "-page-" + System.identityHashCode(param));
        }
        // the custom parameters reach the new page as the client passes them: in their JSON form
        JSONObject passed = JSON.parseObject(JSON.toJSONString(param.getCustomParams()));
        param.getCustomParams().clear();
        param.getCustomParams().putAll(passed);
        JSONObject meta = Meta.file(param.getFormId());
        Map<String, String> controls = new HashMap<>();
        Object declared = meta == null ? null : meta.get("controls");
        if (declared instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) declared).entrySet()) {
                controls.put(e.getKey(), e.getValue().toString());
            }
        }
        String kind = meta == null || meta.getString("kind") == null ? "form" : meta.getString("kind");
        FormDataModel model = kind.endsWith("bill") ? new kd.bos.mvc.bill.BillModel(Meta.type(Meta.entityOf(param.getFormId())))
                : new FormDataModel(Meta.type(Meta.entityOf(param.getFormId())));
        FormView child = "bill".equals(kind) ? new BillView(param, model, controls)
                : "mobilebill".equals(kind) ? new MobileBillView(param, model, controls)
                : kind.startsWith("mobile") ? new MobileFormView(param, model, controls) : new FormView(param, model, controls);
        if (parent != null) {
            child.setParentView(parent);
        } else if (PAGES_WITHOUT_SCREEN.get() != null) {
            PAGES_WITHOUT_SCREEN.get().add(child);
        }
        for (String plugin : Meta.plugins(param.getFormId())) {
            child.addPlugin((AbstractFormPlugin) newInstance(plugin));
        }
        EventObject e = new EventObject(child);
        child.fire(AbstractFormPlugin::initialize);
        child.fire(p -> p.registerListener(e));
        child.fire(p -> p.preOpenForm(new PreOpenFormEventArgs(param)));
        BizDataEventArgs bizData = new BizDataEventArgs();
        child.fire(p -> p.createNewData(bizData));
        if (bizData.getDataEntity() != null) {
            model.setDataEntity((DynamicObject) bizData.getDataEntity());
        } else {
            Meta.addDefaultRows(model.getDataEntity(), param.getFormId());
        }
        child.fire(p -> p.afterCreateNewData(e));
        child.fire(p -> p.beforeBindData(e));
        child.fire(p -> p.afterBindData(e));
        for (Control grid : new ArrayList<>(child.getControls().values())) {
            if (grid instanceof kd.bos.form.control.EntryGrid) {
                ((kd.bos.form.control.EntryGrid) grid).bindData();
            }
        }
        return child;
    }

    private void print(FormView view) {
        for (String line : view.getRecord()) {
            out.append(line).append('\n');
        }
        for (Map.Entry<String, Control> c : view.getControls().entrySet()) {
            if (c.getValue() instanceof kd.bos.list.BillList) {
                out.append("list ").append(c.getKey()).append(':').append('\n');
                kd.bos.list.BillList billList = (kd.bos.list.BillList) c.getValue();
                List<DynamicObject> rows = billList.getRows();
                List<Map<String, Object>> cells = billList.getCells(rows);
                for (int i = 0; i < rows.size(); i++) {
                    out.append("  ").append(show(rows.get(i))).append('\n');
                    if (i < cells.size()) {
                        out.append("    shown ").append(cells.get(i)).append('\n');
                    }
                }
            }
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
                    printSubEntries(p.getName() + "[" + i + "].", rows.get(i));
                }
            }
        }
    }

    /** The sub-entries of one entry row, as "entry[i].sub[j] values". */
    private void printSubEntries(String prefix, DynamicObject row) {
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    out.append(prefix).append(p.getName()).append('[').append(i).append("] ").append(show(rows.get(i))).append('\n');
                    printSubEntries(prefix + p.getName() + "[" + i + "].", rows.get(i));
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
