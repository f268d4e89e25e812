package kd.fi.er.business.bizinterface.common.reimburse;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Rules of the trip reimbursement bill shared by its forms.
 */
public interface ITripReimburseBillService {

    /**
     * When the applier changes, the write-off rows ("writeoffapply") of trip requests that are not the new
     * applier's are removed; rows naming no request go too.
     */
    default void deleteWriteOffApply(IDataModel model, Long userId) {
        int rows = model.getEntryRowCount("writeoffapply");
        List<Integer> gone = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            Object reqId = model.getValue("sourceapplybillid", i);
            DynamicObject req = null;
            if (reqId != null && !reqId.toString().trim().isEmpty()) {
                for (String entity : new String[]{"er_tripreqbill", "er_tripreqbill_inter"}) {
                    req = QueryServiceHelper.queryOne(entity, "applier",
                            new QFilter("id", "=", Long.valueOf(reqId.toString().trim())).toArray());
                    if (req != null) {
                        break;
                    }
                }
            }
            if (req == null || userId == null || !userId.equals(ErCommonUtils.getPk(req.get("applier")))) {
                gone.add(i);
            }
        }
        if (!gone.isEmpty()) {
            model.deleteEntryRows("writeoffapply", gone.stream().mapToInt(Integer::intValue).toArray());
        }
    }
}
