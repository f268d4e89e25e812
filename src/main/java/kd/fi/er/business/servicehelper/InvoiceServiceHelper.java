package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

import org.apache.commons.lang3.StringUtils;

/**
 * The invoices a bill holds.
 */
public class InvoiceServiceHelper {

    /** The recognition batches (serial numbers) of the bill's invoice rows ("invoiceentry"), each once, in order. */
    public static List<String> getAllSerialNos(IDataModel model) {
        Set<String> serialNos = new LinkedHashSet<>();
        if (model.getProperty("invoiceentry") != null) {
            for (DynamicObject row : model.getEntryEntity("invoiceentry")) {
                if (StringUtils.isNotBlank(row.getString("serialno"))) {
                    serialNos.add(row.getString("serialno"));
                }
            }
        }
        return new ArrayList<>(serialNos);
    }
}
