/*
 * Makes the list's server, grantservers and isp columns show business-info names instead of raw
 * codes, using the number and name of every er_biz_info record. During filterContainerInit the
 * common and scheme filter combo boxes get each missing number appended as an item. During
 * listColumnCompareTypesSet the column's compare combo items get the same treatment. During
 * beforeCreateListDataProvider a wrapped provider swaps each code in fetched rows for its name.
 * Each hook runs its own query, so the only state carried between calls is the number-to-name map
 * captured by the provider.
 */
package kd.fi.er.formplugin.trip.base;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询业务信息，供清单过滤使用
 *
 */
public class GetAllBizInfoList extends AbstractListPlugin {
    private final static Log logger = LogFactory.getLog(GetAllBizInfoList.class);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Both common and scheme columns are processed; a field absent from a list leaves that
        // list unchanged.
        constructListFilterComboBox(args.getCommonFilterColumns());
        constructListFilterComboBox(args.getSchemeFilterColumns());
    }

    private void constructListFilterComboBox(List< FilterColumn> filterColumns) {
        // Only the first column with a matching field name is taken, and getFieldName must not
        // return null because equals is called on it.
        Optional<FilterColumn> server = filterColumns.stream()
                .filter(column -> column.getFieldName().equals("server"))
                .findFirst();
        Optional<FilterColumn> grantservers = filterColumns.stream()
                .filter(column -> column.getFieldName().equals("grantservers"))
                .findFirst();
        Optional<FilterColumn> isp = filterColumns.stream()
                .filter(column -> column.getFieldName().equals("isp"))
                .findFirst();
        // Each Optional is handled on its own, so any subset of the three fields can be present.
        setComboItems(server);
        setComboItems(grantservers);
        setComboItems(isp);
    }

    /**
     * 设置 comboitems字段的显示值
     *
     * @param server 过滤列
     */
    private static void setComboItems(Optional<FilterColumn> server) {
        if (server.isPresent()) {
            // The runtime class decides which cast reaches the combo list; an empty Optional, or a
            // column whose class passes neither check, is left unchanged. getComboItems extends
            // the fetched list in place before it is set back.
            if (server.get() instanceof CommonFilterColumn) {
                CommonFilterColumn comboEdit = (CommonFilterColumn) server.get();
                List<ComboItem> comboItems1 = comboEdit.getComboItems();
                List<ComboItem> comboItems = getComboItems(comboItems1);
                comboEdit.setComboItems(comboItems);
            } else if (server.get() instanceof SchemeFilterColumn) {
                SchemeFilterColumn comboEdit = (SchemeFilterColumn) server.get();
                List<ComboItem> comboItems1 = comboEdit.getComboItems();
                List<ComboItem> comboItems = getComboItems(comboItems1);
                comboEdit.setComboItems(comboItems);
            }
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        // The three field keys get identical handling, and any other key goes straight to the
        // superclass.
        String listFieldKey = args.getListFieldKey();
        List<ValueMapItem> comboItems1 = args.getComboItems();
        if ("server".equals(listFieldKey)) {
            List<ValueMapItem> comboItems = getValueMapItems(comboItems1);
            // On a null list the event keeps its items and the superclass hook is skipped.
            if (comboItems == null) return;
            args.setComboItems(comboItems);
        }
        if ("grantservers".equals(listFieldKey)) {
            List<ValueMapItem> comboItems = getValueMapItems(comboItems1);
            if (comboItems == null) return;
            args.setComboItems(comboItems);
        }
        if ("isp".equals(listFieldKey)) {
            List<ValueMapItem> comboItems = getValueMapItems(comboItems1);
            if (comboItems == null) return;
            args.setComboItems(comboItems);
        }
        super.listColumnCompareTypesSet(args);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Base setup runs first, and the provider set below replaces whatever args held.
        super.beforeCreateListDataProvider(args);
        // The filter "1 = 1" matches every row, so all business-info records are read each time a
        // list opens.
        DynamicObjectCollection query = QueryServiceHelper.query(
                "er_biz_info",
                "number,name",
                new QFilter[]{new QFilter("1", "=", 1)}
        );
        // With no business info the default provider stays, and codes are shown as stored.
        if (null == query || query.isEmpty()) {
            return;
        }
        // Keys are numbers and values are names; a repeated number keeps the last row read, so
        // (A1, "X") then (A1, "Y") maps A1 to "Y".
        Map<String, LocaleString> serverMap = new HashMap<>(query.size());
        for (DynamicObject dynamicObject : query) {
            serverMap.put(dynamicObject.getString("number"), new LocaleString(dynamicObject.getString("name")));
        }
        // The anonymous provider closes over serverMap, so every page is translated with names
        // loaded here rather than re-queried per page.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Each fetched page is rewritten in place. A property is replaced only when the
                // row has it and its string value is a known number; unknown codes stay as they
                // are.
                DynamicObjectCollection collection = super.getData(start, limit);
                for (DynamicObject dynamicObject : collection) {
                    if (dynamicObject.containsProperty("server")) {
                        LocaleString server = serverMap.get(dynamicObject.getString("server"));
                        if (null != server) {
                            // The stored code is overwritten with a LocaleString, so the cell now
                            // holds the display name.
                            dynamicObject.set("server", server);
                        }
                    }
                    if (dynamicObject.containsProperty("grantservers")) {
                        LocaleString grantservers = serverMap.get(dynamicObject.getString("grantservers"));
                        if (null != grantservers) {
                            dynamicObject.set("grantservers", grantservers);
                        }
                    }
                    if (dynamicObject.containsProperty("isp")) {
                        LocaleString isp = serverMap.get(dynamicObject.getString("isp"));
                        if (null != isp) {
                            dynamicObject.set("isp", isp);
                        }
                    }
                }
                return collection;
            }
        });

    }

    /**
     * 将业务信息中尚未存在的编码补充为下拉项
     *
     * @param items 现有下拉项
     * @return 补充后的下拉项
     */
    private static List<ComboItem> getComboItems(List<ComboItem> items) {
        // Existing values are gathered first so only new numbers are appended. The input list
        // itself is mutated and returned: items {A} plus query rows A and B gives {A, B}.
        Set<String> setValues = Sets.newHashSetWithExpectedSize(items.size());
        for (ComboItem item : items) {
            setValues.add(item.getValue());
        }
        DynamicObjectCollection query = QueryServiceHelper.query(
                "er_biz_info",
                "number,name",
                new QFilter[]{new QFilter("1", "=", 1)}
        );
        if (null == query || query.isEmpty()) {
            return items;
        }
        for (DynamicObject dynamicObject : query) {
            // The item is created before the duplicate check, so a skipped row just discards it.
            ComboItem comboItem = new ComboItem();
            // setValues is not updated in the loop, so a number appearing twice in er_biz_info is
            // appended twice.
            if (setValues.contains(dynamicObject.getString("number"))) {
                continue;
            }
            comboItem.setValue(dynamicObject.getString("number"));
            comboItem.setCaption(new LocaleString(dynamicObject.getString("name")));
            items.add(comboItem);
        }
        return items;
    }

    /**
     * 将业务信息中尚未存在的编码补充为下拉项
     *
     * @param items 现有下拉项
     * @return 补充后的下拉项
     */
    private static List<ValueMapItem> getValueMapItems(List<ValueMapItem> items) {
        // This is the same merge as getComboItems for ValueMapItem, but the query runs before the
        // value set is built, so an empty result returns the list untouched.
        DynamicObjectCollection query = QueryServiceHelper.query(
                "er_biz_info",
                "number,name",
                new QFilter[]{new QFilter("1", "=", 1)}
        );
        if (null == query || query.isEmpty()) {
            return items;
        }
        Set<String> setValues = Sets.newHashSetWithExpectedSize(items.size());
        for (ValueMapItem item : items) {
            setValues.add(item.getValue());
        }
        for (DynamicObject dynamicObject : query) {
            // Only numbers already in items are skipped; repeats within the query are not, as
            // setValues never grows here.
            if (setValues.contains(dynamicObject.getString("number"))) {
                continue;
            }
            ValueMapItem valueMapItem = new ValueMapItem();
            valueMapItem.setValue(dynamicObject.getString("number"));
            valueMapItem.setName(new LocaleString(dynamicObject.getString("name")));
            items.add(valueMapItem);
        }
        return items;
    }
}
