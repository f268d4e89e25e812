package kd.fi.er.common.invoice.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Helpers over a bill's invoice entries.
 */
public class InvoiceUtils2 {

    /** The indexes of the entry's rows whose id is one of the given ids, in row order. */
    public static int[] getIndexes(IDataModel model, String entryKey, Set<?> ids) {
        List<Integer> found = new ArrayList<>();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            for (Object id : ids) {
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(id))) {
                    found.add(i);
                    break;
                }
            }
        }
        return found.stream().mapToInt(Integer::intValue).toArray();
    }
}
