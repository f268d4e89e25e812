/*
 * Copies attachments from source travel request trip entries onto the sub-entries of the converted
 * reimbursement bills, and also adds applier to the source query. After field mapping, mappingData
 * walks every target bill's tripentry rows and their entryentity sub-rows, reading the wbsrcbillid
 * and wbsrcentryid values each sub-row carries. It loads the referenced er_tripreqbill records
 * once through getSourceData. It then finds the matching source trip entry for each sub-row and
 * appends one attachment row per source attachment.
 */
package kd.fi.er.formplugin.botp.tripbill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 出差申请单转出差报销单
 */
public class TipReqBillToTipReimBillConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Registers applier as an extra source field, so the source query loads it along with the
     * mapped fields.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        e.addSrcField("applier");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        // Only target bills of the main target entity are processed; they are looked up by that
        // entity's name in the converted data set.
        String targetName = this.getTgtMainType().getName();
        // 获取目标对象
        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetName);
        // 处理附件数据
        this.mappingData(extendedDataEntities);
    }

    /**
     * The method works in two passes over the same tripentry and entryentity structure, with one
     * batch load between them. The first pass only collects ids, so all source bills come from a
     * single query. The second pass resolves each sub-row against the loaded bills and appends
     * attachments to it.
     */
    public void mappingData(ExtendedDataEntity[] datas) {
        Set billIds = new HashSet();
        Set entryIds = new HashSet();
        for (ExtendedDataEntity extendedDataEntity : datas) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("tripentry");
            // A bill without trip entries, or a trip entry without sub-rows, adds no ids here and
            // is skipped again in the second pass.
            if (entries == null || entries.isEmpty()) continue;
            for (int i = 0; i < entries.size(); ++i) {
                DynamicObject entrie = (DynamicObject) entries.get(i);
                DynamicObjectCollection subEntrys = entrie.getDynamicObjectCollection("entryentity");
                if (subEntrys == null || subEntrys.isEmpty()) continue;
                for (int sub = 0; sub < subEntrys.size(); ++sub) {
                    DynamicObject data = (DynamicObject) subEntrys.get(sub);
                    // The sets remove duplicates, so three sub-rows that come from the same
                    // request bill add its id only once.
                    billIds.add(data.getLong("wbsrcbillid"));
                    entryIds.add(data.getLong("wbsrcentryid"));
                }
            }
        }

        DynamicObject[] sources = this.getSourceData(billIds, entryIds);
        ArrayList<DynamicObject> sourceList = new ArrayList<>();
        for (DynamicObject source : sources) {
            sourceList.add(source);
        }

        for (ExtendedDataEntity extendedDataEntity : datas) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("tripentry");
            if (entries == null || entries.isEmpty()) continue;
            for (int i = 0; i < entries.size(); ++i) {
                DynamicObject entrie = (DynamicObject) entries.get(i);
                DynamicObjectCollection subEntrys = entrie.getDynamicObjectCollection("entryentity");
                if (subEntrys == null || subEntrys.isEmpty()) continue;
                for (int sub = 0; sub < subEntrys.size(); ++sub) {
                    DynamicObject data = (DynamicObject) subEntrys.get(sub);
                    Long billId = data.getLong("wbsrcbillid");
                    Long entryId = data.getLong("wbsrcentryid");
                    // This is a linear search by id over the loaded bills, and the first match
                    // wins. If the bill was not loaded, the result is null and the sub-row is left
                    // as it is.
                    DynamicObject source = (DynamicObject) sourceList.stream().filter(e -> e.getLong("id") == billId).findFirst().orElse(null);
                    if (source != null) {
                        DynamicObjectCollection sourceEntries = source.getDynamicObjectCollection("tripentry");
                        DynamicObject sourceEntry = (DynamicObject) sourceEntries.stream().filter(e -> e.getLong("id") == entryId).findFirst().orElse(null);
                        if (sourceEntry == null) continue;
                        DynamicObjectCollection attrs = sourceEntry.getDynamicObjectCollection("attachmentfield");
                        DynamicObjectCollection targerAttrs = data.getDynamicObjectCollection("attachmentfield");
                        // Every source attachment becomes a new row appended after any attachment
                        // rows the sub-row already holds; only the fbasedataid reference is
                        // carried over.
                        for (int x = 0; x < attrs.size(); ++x) {
                            DynamicObject attr = (DynamicObject) attrs.get(x);
                            DynamicObject targetAttr = (DynamicObject) targerAttrs.addNew();
                            targetAttr.set("fbasedataid", attr.getDynamicObject("fbasedataid"));
                        }
                    }
                }
            }
        }
    }

    /**
     * The filter uses only billIds, so whole request bills are loaded and entries are matched in
     * memory by mappingData.
     */
    private DynamicObject[] getSourceData(Set billIds, Set entryIds) {

        // 构建查询条件
        QFilter[] qFilters = {new QFilter("id", "in", billIds)};
        // 查询字段
        String selectFields = "id,name,billno, " + "attachmentfield";

        // 查询数据
        return BusinessDataServiceHelper.load("er_tripreqbill", selectFields, qFilters);
    }

}
