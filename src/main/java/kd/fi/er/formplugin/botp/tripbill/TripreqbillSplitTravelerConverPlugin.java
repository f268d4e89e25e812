/*
 * Converts a trip request into trip reimbursement entries, splitting each trip entry so that every
 * traveler gets a row of their own. afterFieldMapping runs after the inherited mapping, loads the
 * source bills behind each target bill and sorts them by id, then picks one of two paths. With
 * several source bills and the merge.pushdown.enable setting on, target entries are matched to
 * source entries by tripentrysourceid; otherwise they are paired with source entries by position.
 * Both paths append the extra traveler rows at the end of the target collection and call
 * TripReimburseServiceHelper.adjuestTripEntrys around the work, and genOrderEntrys runs last for
 * every target bill.
 */
package kd.fi.er.formplugin.botp.tripbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 出差申请分录拆分插件
 *
 */
public class TripreqbillSplitTravelerConverPlugin extends TripreqbillToTripreimbursebillConverPlugin {
    private final static Log logger = LogFactory.getLog(TripreqbillSplitTravelerConverPlugin.class);

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        // Each target bill produced by this conversion is handled on its own, together with the
        // source rows that fed it.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            @SuppressWarnings("unchecked")
            List<DynamicObject> convertSourceBillRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            DynamicObject targetBill = billDataEntity.getDataEntity();
            DynamicObjectCollection targetTripEntrys = targetBill.getDynamicObjectCollection("tripentry");
            // Source rows are entry-level, so several rows can carry the same bill id; distinct
            // keeps one id per bill, so two trip entries of bill 100 and one of bill 200 give ids
            // {100, 200}.
            Object[] sourceBillPks = convertSourceBillRows.stream().map(r -> srcfldPro.get("id").getValue(r)).distinct().toArray();
            // Sorting by primary key gives a fixed bill order, which the positional pairing relies
            // on when it flattens entries bill by bill.
            DynamicObject[] sourceSortedBillCollection = Arrays.stream(BusinessDataServiceHelper.load(sourceBillPks, this.getSrcMainType())).sorted((a, b) -> {
                Long aTripentrysourceid = (Long) a.getPkValue();
                Long bTripentrysourceid = (Long) b.getPkValue();
                if (aTripentrysourceid.compareTo(bTripentrysourceid) < 0) {
                    return -1;
                } else if (aTripentrysourceid.compareTo(bTripentrysourceid) > 0) {
                    return 1;
                }
                return aTripentrysourceid.compareTo(bTripentrysourceid);
            }).collect(Collectors.toList()).toArray(new DynamicObject[]{});
            // A single source bill always takes the positional path, even when the merge setting
            // is on.
            if (sourceBillPks.length > 1 && ErStdConfig.getBoolean("merge.pushdown.enable")) {
                initMappingTargetTripEntrysDataForMerge(sourceSortedBillCollection, targetTripEntrys);
            } else {
                // On the positional path the mulwayto values are set here; the merge path copies
                // them itself.
                BillRelateUtils.getTargetTripentryMulFieldKeyInfoMutiBOTP("mulwayto", sourceSortedBillCollection, this.getSrcMainType(), this.getTgtMainType(), targetBill);
                initMappingTargetTripEntrysData(sourceSortedBillCollection, targetTripEntrys);
            }
            // Runs after splitting, so it sees the final set of trip entries including the
            // appended traveler rows.
            genOrderEntrys(billDataEntity, e.getFldProperties(), targetBill);
        }


    }

    /**
     * 对于源单的出差申请明细行与目标单据行一一对应
     *
     * @param sourceBills
     * @param targetTripEntrys
     * @throws IndexOutOfBoundsException
     */
    protected void initMappingTargetTripEntrysData(DynamicObject[] sourceBills, DynamicObjectCollection targetTripEntrys) throws IndexOutOfBoundsException {
        // Entries of all source bills are flattened in bill order, and the target must hold
        // exactly one entry per source entry; for example, bills with 3 and 2 entries need 5
        // target entries.
        List<DynamicObject> flatTripEntryEntity = Arrays.stream(sourceBills).flatMap(l -> l.getDynamicObjectCollection("tripentry").stream()).collect(Collectors.toList());
        if (targetTripEntrys.size() == flatTripEntryEntity.size()) {
            TripReimburseServiceHelper.adjuestTripEntrys(targetTripEntrys);
            maniputlateMappingTargetTripEntrysData(flatTripEntryEntity, targetTripEntrys);
        } else {
            // Any count mismatch stops the conversion with a localized message, because pairing by
            // index would otherwise attach travelers to the wrong rows.
            throw new IndexOutOfBoundsException(ResManager.loadKDString("\u6570\u636e\u5b58\u5728\u5f02\u5e38\u3002", "TripreqbillSplitTravelerConverPlugin_2", "fi-er-formplugin", new Object[0]));
        }
    }

    /**
     * 修改拆分后分录数据
     *
     * @param flatTripEntryEntity
     * @param targetTripEntrys
     */
    protected void maniputlateMappingTargetTripEntrysData(List<DynamicObject> flatTripEntryEntity, DynamicObjectCollection targetTripEntrys) {
        // Entries are re-sorted by their own primary key, so target entry i is paired with the
        // source entry that has the i-th smallest id.
        List<DynamicObject> sortedflatTripEntryEntity = flatTripEntryEntity.stream().sorted((a, b) -> {
            Long aTripentrysourceid = (Long) a.getPkValue();
            Long bTripentrysourceid = (Long) b.getPkValue();
            if (aTripentrysourceid.compareTo(bTripentrysourceid) < 0) {
                return -1;
            } else if (aTripentrysourceid.compareTo(bTripentrysourceid) > 0) {
                return 1;
            }
            return aTripentrysourceid.compareTo(bTripentrysourceid);
        }).collect(Collectors.toList());
        // The loop bound is the source count, so copies appended to targetTripEntrys during the
        // loop are never visited or paired.
        for (int i = 0; i < sortedflatTripEntryEntity.size(); i++) {
            DynamicObject sourceTripEntry = sortedflatTripEntryEntity.get(i);
            DynamicObject targetTripEntry = (DynamicObject) targetTripEntrys.get(i);
            DynamicObjectCollection travelers = sourceTripEntry.getDynamicObjectCollection("travelers");
            // Entries without travelers are left untouched and produce no copies.
            if (travelers != null && travelers.size() > 0) {
                // Traveler 0 stays on the existing row and each further traveler gets a copy
                // appended at the end, so an entry with travelers A, B, C becomes the original row
                // for A plus two appended rows for B and C.
                for (int travelerIndex = 1; travelerIndex < travelers.size(); travelerIndex++) {
                    DynamicObject cloneTargetTripEntry = (DynamicObject) OrmUtils.clone(targetTripEntry, false, true);
                    // Every split row keeps the same tripentrysourceid, so all of them link to the
                    // one source entry; on this path tripamount is copied unchanged.
                    cloneTargetTripEntry.set("tripentrysourceid", targetTripEntry.getLong("tripentrysourceid"));
                    DynamicObject nextTraveler = (DynamicObject) ((DynamicObject) travelers.get(travelerIndex)).get("fbasedataid");
                    // The copy's travelers field is rebuilt to hold only this one traveler.
                    DynamicObjectCollection nextTravelerSet = BillRelateUtils.generateMultiPropValue(cloneTargetTripEntry, null, "travelers", nextTraveler);
                    cloneTargetTripEntry.set("travelers", nextTravelerSet);
                    targetTripEntrys.add(cloneTargetTripEntry);
                }
                DynamicObject firstTraveler = (DynamicObject) ((DynamicObject) travelers.get(0)).get("fbasedataid");
                // When the first traveler reference is null, the original row keeps its full
                // traveler list.
                if (firstTraveler != null) {
                    DynamicObjectCollection firstTravelerSet = BillRelateUtils.generateMultiPropValue(targetTripEntry, null, "travelers", firstTraveler);
                    targetTripEntry.set("travelers", firstTravelerSet);
                }
            }
        }
        // Called a second time because rows were appended after the first call.
        TripReimburseServiceHelper.adjuestTripEntrys(targetTripEntrys);
    }

    /**
     * 初始化目标分录数据（合并下推）
     * 按源分录里的人员把目标差旅分录拆分为多行，都关联同一源分录；
     * 拆分出的分录金额清零，只有第一个人员所在的分录保留金额
     *
     * @param sourceBills      源单据集合
     * @param targetTripEntrys 目标分录集合
     */
    protected void initMappingTargetTripEntrysDataForMerge(DynamicObject[] sourceBills, DynamicObjectCollection targetTripEntrys) {
        // 建一个源分录id到源分录的map，用于快速查找对应的源分录
        Map<Long, DynamicObject> sourceTripEntryMap = new LinkedHashMap<>();
        // Entry ids from every source bill go into one map; a repeated id keeps the last entry
        // seen.
        for (DynamicObject srcBill : sourceBills) {
            DynamicObjectCollection tripEntrys = srcBill.getDynamicObjectCollection("tripentry");
            for (DynamicObject entry : tripEntrys) {
                sourceTripEntryMap.put((Long) entry.getPkValue(), entry);
            }
        }
        // 先处理targetTripEntrys里已有的分录，复制出的分录暂存到list，循环结束后再加入targetTripEntrys
        TripReimburseServiceHelper.adjuestTripEntrys(targetTripEntrys);
        // 记录原来targetTripEntrys的大小
        int originalSize = targetTripEntrys.size();
        List<DynamicObject> clonedEntries = new ArrayList<>();
        // Only rows present before splitting are visited; copies wait in clonedEntries and are
        // added after the loop.
        for (int i = 0; i < originalSize; i++) {
            DynamicObject targetTripEntry = (DynamicObject) targetTripEntrys.get(i);
            Long tripentrysourceid = targetTripEntry.getLong("tripentrysourceid");
            DynamicObject sourceTripEntry = sourceTripEntryMap.get(tripentrysourceid);

            // Target rows whose tripentrysourceid matches no loaded source entry are left as they
            // are, with no mulwayto reset and no split.
            if (sourceTripEntry != null) {
                // 处理 mulwayto 多选字段
                DynamicObjectCollection sourceMulwayto = sourceTripEntry.getDynamicObjectCollection("mulwayto");
                DynamicObjectCollection targetMulwayto = targetTripEntry.getDynamicObjectCollection("mulwayto");
                // 清空目标的 mulwayto
                targetMulwayto.clear();
                // If the source has no mulwayto collection, the target stays empty after the
                // clear.
                if (sourceMulwayto != null) {
                    for (DynamicObject srcWayto : sourceMulwayto) {
                        // New rows of the target's own mulwayto type are built instead of reusing
                        // source rows, so only the fbasedataid reference is carried over.
                        DynamicObject targetWayto = new DynamicObject(targetMulwayto.getDynamicObjectType());
                        targetWayto.set("fbasedataid", srcWayto.get("fbasedataid"));
                        targetMulwayto.add(targetWayto);
                    }
                }

                // 处理travelers多选字段
                DynamicObjectCollection travelers = sourceTripEntry.getDynamicObjectCollection("travelers");
                // A source entry with travelers A and B and a tripamount of 1000 yields the
                // original row for A at 1000 and one copy for B at 0, so the bill total stays
                // 1000.
                if (travelers != null && !travelers.isEmpty()) {
                    // 从第二个人员开始，每个人员复制一行分录
                    for (int travelerIndex = 1; travelerIndex < travelers.size(); travelerIndex++) {
                        DynamicObject cloneTargetTripEntry = (DynamicObject) OrmUtils.clone(targetTripEntry, false, true);
                        cloneTargetTripEntry.set("tripentrysourceid", tripentrysourceid);
                        // 复制行金额清零，避免重复计算
                        cloneTargetTripEntry.set("tripamount", BigDecimal.ZERO);
                        // 复制行内容与原行相同，只设置对应的人员
                        DynamicObject nextTraveler = (DynamicObject) ((DynamicObject) travelers.get(travelerIndex)).get("fbasedataid");
                        DynamicObjectCollection nextTravelerSet = BillRelateUtils.generateMultiPropValue(cloneTargetTripEntry, null, "travelers", nextTraveler);
                        cloneTargetTripEntry.set("travelers", nextTravelerSet);
                        clonedEntries.add(cloneTargetTripEntry);
                    }
                    // 原分录只保留第一个人员
                    DynamicObject firstTraveler = (DynamicObject) ((DynamicObject) travelers.get(0)).get("fbasedataid");
                    if (firstTraveler != null) {
                        DynamicObjectCollection firstTravelerSet = BillRelateUtils.generateMultiPropValue(targetTripEntry, null, "travelers", firstTraveler);
                        targetTripEntry.set("travelers", firstTravelerSet);
                    }

                }
            }

        }
        for (DynamicObject cloned : clonedEntries) {
            targetTripEntrys.add(cloned);
        }
        // Needed again because the first call ran before any copies were added.
        TripReimburseServiceHelper.adjuestTripEntrys(targetTripEntrys);
    }
}
