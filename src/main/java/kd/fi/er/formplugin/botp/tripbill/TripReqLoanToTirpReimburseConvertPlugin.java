/*
 * Adds traveler data to each converted travel reimbursement bill and then calls the inherited
 * genOrderEntrys. For every target bill, it reads the source rows stored under ConvertSource and
 * reduces them to the distinct source bill ids. It reloads those source bills with tripentry and
 * tripentry.travelers, then passes them to BillRelateUtils together with the "travelers" key, both
 * main entity types and the target bill. The base class's field mapping runs first.
 */
package kd.fi.er.formplugin.botp.tripbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.BillRelateUtils;

/**
 * 差旅申请单转差旅报销
 */
public class TripReqLoanToTirpReimburseConvertPlugin extends AbstractTripDefaultToReimburseConvertPlugin {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // The ConvertSource value is read as the list of source rows that produced this target
            // bill.
            List<DynamicObject> convertSourceBillRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // The source id is read through the "id" field property from the event, and distinct
            // removes repeats. Example: five source rows from two request bills give two ids.
            Object[] sourceBills = convertSourceBillRows.stream().map(l -> {
                Object id = srcfldPro.get("id").getValue(l);
                return id;
            }).distinct().collect(Collectors.toList()).toArray();
            // 加载查询字段
            DynamicObject[] sourceBillCollection = BusinessDataServiceHelper.load(this.getSrcMainType().getName(),
                "id,tripentry,tripentry.travelers",
                new QFilter[] {new QFilter("id", "in", Arrays.stream(sourceBills).collect(Collectors.toList()))});
            // The bills are handled one at a time, so each target gets its own query and its own
            // call here.
            BillRelateUtils.getTargetTripentryMulFieldKeyInfoMutiBOTP("travelers", sourceBillCollection,
                this.getSrcMainType(), this.getTgtMainType(), targetBill);
            // This runs after the traveler step and takes the same field properties and target
            // bill.
            this.genOrderEntrys(billDataEntity, e.getFldProperties(), targetBill);
        }

    }

}
