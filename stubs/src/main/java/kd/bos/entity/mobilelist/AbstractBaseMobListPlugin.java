// Stand-in for the host platform: the base of a mobile picker list over one entity: the rows it may show (an id
// range kept in the page cache, with the organizations of those rows), its organization tree and its settings.
package kd.bos.entity.mobilelist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractBaseMobListPlugin extends AbstractMobFormPlugin {
    protected static final Log log = LogFactory.getLog(AbstractBaseMobListPlugin.class);
    private static final String ID_RANGE = "mobileListIdRange";
    private static final String ORG_ID_RANGE = "mobileListOrgIdRange";
    private final List<QFilter> filters = new ArrayList<>();
    private OrgMobileTree orgTree;

    protected abstract String getEntityNumber();

    /** Sets up the list's filters and range when the page opens; a non-empty answer is the range itself. */
    protected abstract Set<Long> cacheInitFilter();

    /** Ids the list leaves out. */
    protected List<Long> getExcludeIds() {
        return new ArrayList<>(0);
    }

    protected void afterCreateNewMobData(EventObject e) {
    }

    /** The key of the list control the rows are bound to. */
    protected String getDataListKey() {
        return "datalist";
    }

    /** The extension case of the list (none here). */
    protected String getBizExtCaseNumber() {
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Set<Long> initIds = cacheInitFilter();
        if (initIds != null && !initIds.isEmpty()) {
            getPageCache().put(ID_RANGE, JSON.toJSONString(initIds));
        }
        afterCreateNewMobData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Set<Long> ids = getCacheIdRange();
        ids.removeAll(getExcludeIds());
        bindData(query(new QFilter("id", "in", ids)));
    }

    /** Binds the rows a query gave to the list control. */
    protected void bindData(Object param) {
        ((FormView) getView()).record("list " + getDataListKey() + ": " + JSON.toJSONString(param));
    }

    /** The rows of the entity that pass the filter, within the range: their ids and names. */
    protected Object query(QFilter filter) {
        return QueryServiceHelper.query(getEntityNumber(), "id," + getNameProperty(),
                new QFilter[]{filter, new QFilter("id", "in", getCacheIdRange())}, getOrderBy());
    }

    /** The sort a person chose on the list (none: the list's own order). */
    protected String getOrderBy() {
        return null;
    }

    protected String getNameProperty() {
        return "name";
    }

    /** The selected rows as the list's client takes them. */
    protected Object convertSelected(List<Long> selectedIds) {
        return selectedIds;
    }

    protected void addFilter(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    /**
     * The ids of the entity's rows that pass the filters added, kept as the list's range; with cacheOrgRange, the
     * organizations in orgProperty of those rows and the organizations above them are kept as the org range.
     */
    protected Set<Long> cacheIdRange(boolean cacheOrgRange, String orgProperty) {
        Set<Long> ids = new LinkedHashSet<>();
        Set<Long> orgIds = new LinkedHashSet<>();
        QFilter[] all = filters.toArray(new QFilter[0]);
        for (DynamicObject row : QueryServiceHelper.query(getEntityNumber(), "id", all)) {
            ids.add(row.getLong("id"));
        }
        for (DynamicObject row : QueryServiceHelper.query(getEntityNumber(), orgProperty + " mobilelistorg", all)) {
            if (row.getLong("mobilelistorg") != 0L) {
                orgIds.add(row.getLong("mobilelistorg"));
            }
        }
        getPageCache().put(ID_RANGE, JSON.toJSONString(ids));
        if (cacheOrgRange) {
            Map<Long, Long> parents = new HashMap<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent", null)) {
                parents.put(org.getLong("id"), org.getLong("parent"));
            }
            for (Long org : new ArrayList<>(orgIds)) {
                for (Long up = parents.get(org); up != null && up != 0L && orgIds.add(up); up = parents.get(up)) {
                    // the organizations above the rows' own, up to the top
                }
            }
            getPageCache().put(ORG_ID_RANGE, JSON.toJSONString(orgIds));
        }
        return ids;
    }

    protected Set<Long> getCacheIdRange() {
        return readIds(ID_RANGE);
    }

    protected Set<Long> getCacheOrgIdRange() {
        return readIds(ORG_ID_RANGE);
    }

    private Set<Long> readIds(String key) {
        String cached = getPageCache().get(key);
        Set<Long> ids = new LinkedHashSet<>();
        if (cached != null && !cached.isEmpty()) {
            for (Object id : JSON.parseArray(cached)) {
                ids.add(Long.valueOf(id.toString()));
            }
        }
        return ids;
    }

    protected OrgMobileTree getOrgTree() {
        if (orgTree == null) {
            orgTree = new OrgMobileTree(getPageCache());
        }
        return orgTree;
    }

    /** The picker's settings from the opener: "isMulti" and the rows picked already ("selected", as converted). */
    protected Map<String, Object> getConfig() {
        Map<String, Object> config = new HashMap<>();
        Object multi = getView().getFormShowParameter().getCustomParam("isMulti");
        config.put("isMulti", Boolean.TRUE.equals(multi) || "true".equals(String.valueOf(multi)));
        List<Long> selected = new ArrayList<>();
        Object given = getView().getFormShowParameter().getCustomParam("selected");
        if (given instanceof java.util.Collection) {
            for (Object id : (java.util.Collection<?>) given) {
                if (id != null) {
                    selected.add(Long.valueOf(id.toString()));
                }
            }
        }
        config.put("selected", convertSelected(selected));
        return config;
    }

    /** Ids passed in a custom parameter (numbers or numeric text), as Longs. */
    protected List<Long> convertType(List<Object> values) {
        List<Long> ids = new ArrayList<>(values.size());
        for (Object value : values) {
            if (value != null) {
                ids.add(Long.valueOf(value.toString()));
            }
        }
        return ids;
    }
}
