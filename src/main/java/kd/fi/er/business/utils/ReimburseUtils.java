package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers for reimbursement bills' expense rows.
 */
public class ReimburseUtils {

    /**
     * A trip detail row's seat grades taken ("mulseatgrade", seat types er_seattype): the seat grade names an invoice
     * gave (by vehicle kind) are looked up by name and set on the row. Rows of bills without the field, or grades
     * with no known seat type, are left as they are.
     */
    public static void setSeatGrades(IDataModel model, int rowIndex, int parentIndex, Map<String, Set<String>> seatGrade) {
        if (model.getProperty("mulseatgrade") == null || seatGrade == null || seatGrade.isEmpty()) {
            return;
        }
        Set<String> names = new LinkedHashSet<>();
        for (Set<String> grades : seatGrade.values()) {
            if (grades != null) {
                names.addAll(grades);
            }
        }
        if (names.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject seat : QueryServiceHelper.query("er_seattype", "id,name",
                new QFilter[]{new QFilter("name", "in", names)})) {
            ids.add(seat.get("id"));
        }
        if (!ids.isEmpty()) {
            model.setValue("mulseatgrade", ids.toArray(), rowIndex, parentIndex);
        }
    }
}
