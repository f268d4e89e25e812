/*
 * Sets the over-standard check flag on each expense detail row of a converted bill, after field
 * mapping. The flag is the negation of the expense item's noinvoice value. When the target has
 * trip entries, each trip entry's "entryentity" rows are handled; otherwise the bill itself holds
 * the rows under "expenseentryentity". Rows that have no expense item object but carry a nonzero
 * expenseitem_id first get the item loaded from cache, so the flag can still be set.
 */
package kd.fi.er.formplugin.botp;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ErOverCheckHandler extends AbstractConvertPlugIn {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        // Whether any trip entry rows exist decides which of the two bill layouts is processed.
        ExtendedDataEntity[] tripEntities = e.getTargetExtDataEntitySet().FindByEntityKey("tripentry");
        boolean hasTripEntry = tripEntities != null && tripEntities.length > 0;
        // Trip bills nest expense details under each trip entry as "entryentity"; other bills keep
        // them directly as "expenseentryentity".
        String entryKey = hasTripEntry ? "entryentity" : "expenseentryentity";

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            DynamicObjectCollection targetTripEntrys;
            if(hasTripEntry){
                targetTripEntrys = targetBill.getDynamicObjectCollection("tripentry");
            }else{
                // The bill is wrapped in a one-element collection so the loop below handles both
                // layouts the same way.
                targetTripEntrys  = new DynamicObjectCollection();
                targetTripEntrys.add(targetBill);
            }

            for (DynamicObject itemRow : targetTripEntrys) {
                setIsOverCheck(itemRow, entryKey);
            }
        }
    }

    private void setIsOverCheck(DynamicObject itemRow, String entryKey) {
        DynamicObjectType entity = itemRow.getDynamicObjectType();
        if (null == entity.getProperty(entryKey)) {
            return;
        }
        DynamicObjectCollection expenseEntry = itemRow.getDynamicObjectCollection(entryKey);
        if (null == expenseEntry || expenseEntry.isEmpty()) {
            return;
        }
        DynamicObject first = (DynamicObject) expenseEntry.get(0);
        // Only the first row is checked for the properties, since rows of one collection share a
        // type; if either property is missing, the whole entry is left unchanged.
        if (null == first || !first.containsProperty("expenseitem") || !first.containsProperty("isovercheck")) {
            return;
        }

        // 费用项目为空但有费用项目id时，按id加载费用项目回填
        String idKey = "expenseitem_id";
        boolean hasIdKey = first.containsProperty(idKey);
        // Keyed by item id, with every row that holds that id and no item kept under the key.
        Map<Long, List<DynamicObject>> expenseItemNullMap = expenseEntry.stream()
                .filter(item -> null == item.getDynamicObject("expenseitem") && hasIdKey && item.getLong(idKey)!=0L)
                .collect(Collectors.groupingBy(item -> item.getLong(idKey)));
        if (!expenseItemNullMap.isEmpty()) {
            // The item entity is chosen to match the entry key, so trip details load trip expense
            // items.
            String itemEntityName = "entryentity".equals(entryKey) ? "er_tripexpenseitem" : "er_expenseitemedit";
            Map<Object, DynamicObject> expenseItemMap = BusinessDataServiceHelper.loadFromCache(itemEntityName,
                    "id,number,name,noinvoice",
                    new QFilter[]{new QFilter("id", "in", expenseItemNullMap.keySet())});
            expenseItemNullMap.forEach((id, items) ->{
                DynamicObject expenseItem = expenseItemMap.get(id);
                if(expenseItem == null){
                    // When a lookup by the Long key misses, each loaded item's pk value is
                    // compared with the id instead.
                    expenseItem = expenseItemMap.values().stream().filter(v -> id.equals(v.getPkValue())).findFirst().orElse(null);
                }
                if (expenseItem != null){
                    for (DynamicObject item : items) {
                        item.set("expenseitem", expenseItem);
                    }
                }
            });
        }

        for(DynamicObject detail : expenseEntry){
            DynamicObject expenseItem = detail.getDynamicObject("expenseitem");
            // Rows with no item, or an item without noinvoice, keep their current isovercheck
            // value.
            if(null == expenseItem || !expenseItem.containsProperty("noinvoice")){
                continue;
            }
            // 是否超标检查取费用项目noinvoice的取反值
            detail.set("isovercheck", !expenseItem.getBoolean("noinvoice"));
        }
    }

}
