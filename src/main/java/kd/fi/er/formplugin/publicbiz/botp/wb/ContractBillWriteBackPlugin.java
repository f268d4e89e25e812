/*
 * Writes a saved change bill back onto the contract bills it was pushed from. afterCommitAmount
 * runs for committed target rows and records the target form name and the target bill's primary
 * key in two fields, and the target bill of each source bill in a map. afterSaveSourceBill then uses
 * those fields to load a target bill, and acts only if its detailtype is biztype_changebill. In that
 * case it copies the manually added expense lines, project owners, term and contract-party entries
 * and party header fields of the change bill pushed from each source contract onto that contract,
 * raises the contract's header amounts and change count, and saves the source bills. These fields are
 * the only state shared between the two callbacks, so the second does nothing unless the first has
 * set both.
 */
package kd.fi.er.formplugin.publicbiz.botp.wb;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;

import org.apache.commons.lang3.StringUtils;

public class ContractBillWriteBackPlugin extends AbstractWriteBackPlugIn{

    /**
     * LOGGER
     */
    private static Log logger = LogFactory.getLog(ContractBillWriteBackPlugin.class);
    /**
     * Primary key of the target bill header of the last committed row.
     */
    private Object tarbillid;
    /**
     * Primary key of the target bill by the primary key of the source bill its committed rows were
     * pushed from, so each source contract takes its own change bill when several are saved together.
     */
    private final Map<Object, Object> tarbillids = new HashMap<>();
    /**
     * Entity name of the target bill, used with tarbillid to reload the whole target bill once the
     * source bills are saved.
     */
    private String tarformid;
    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {

        super.afterCommitAmount(e);
        // Without a target entity or active row there is nothing to identify the target bill, so
        // the fields stay as they were.
        if (e.getTargetEntity() == null || e.getTargetActiveRow() == null) {
            return;
        }
        // Only the first call fills the form name; each row records its own target bill.
        if (tarformid == null) {
            tarformid = this.getTargetSubMainType().getName();
        }
        // An active row without a parent is the bill header itself; otherwise the row is an
        // entry line and its parent holds the bill key. The source row is keyed the same way.
        if (e.getTargetActiveRow().getParent() == null) {
            tarbillid = (e.getTargetActiveRow().getPkValue());
        } else {
            tarbillid =(((DynamicObject)e.getTargetActiveRow().getParent()).getPkValue());
        }
        DynamicObject srcRow = e.getSrcActiveRow();
        tarbillids.put(srcRow.getParent() == null ? srcRow.getPkValue() : ((DynamicObject) srcRow.getParent()).getPkValue(), tarbillid);
    }

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        super.afterSaveSourceBill(e);
        // If no amount was committed against a target row, afterCommitAmount never set these
        // fields and there is no change bill to write back.
        if (tarformid == null || tarbillid == null) {
            return;
        }
        // Reloads the target bill in full so that entries and header fields not carried on the
        // event rows are available.
        DynamicObject tarObj = BusinessDataServiceHelper.loadSingle(tarbillid,tarformid);

        //判断目标单据是否为变更类型
        if (tarObj.getDynamicObjectType().getProperty("detailtype") == null){
            return;
        }
        if (!"biztype_changebill".equals(tarObj.getString("detailtype"))) {
            return;
        }
        // Collects the source bill keys from the event and reloads them, so the values written
        // here are applied to fresh copies that are saved at the end.
        Object[] srcObjIds = Arrays.stream(e.getSrcDataEntities()).map(DataEntityBase::getPkValue).toArray();
        List<DynamicObject> srcObjs = Arrays.asList((DynamicObject[]) BusinessDataServiceHelper.load(srcObjIds, (IDataEntityType) tarObj.getDataEntityType()));
        logger.info(">>>>>>>>>>>>>>>>>>>>>>>合同变更反写开始>>>>>>srcObjs" + srcObjs.size());
        for (DynamicObject srcObj : srcObjs) {
            // Each source contract takes the change bill that was pushed from it.
            tarObj = BusinessDataServiceHelper.loadSingle(tarbillids.get(srcObj.getPkValue()), tarformid);
            if (!"biztype_changebill".equals(tarObj.getString("detailtype"))) {
                continue;
            }
            // Selects the target expense lines whose itemfrom is the manual value, that is, lines
            // entered on the change bill itself; they are appended to the contract it was pushed
            // from.
            List<DynamicObject> newEntrys = (List<DynamicObject>) tarObj.getDynamicObjectCollection("expenseentryentity").stream().filter(t -> StringUtils.equals(t.getString("itemfrom"), ItemFrom.Manual.getValue())).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(newEntrys)) {
                    writeBackChangeBillNewEntrys(srcObj, newEntrys);
                }
                DynamicObjectCollection projectowers=tarObj.getDynamicObjectCollection("projectower");
                // The source project owner set is replaced by new rows carrying only the base data
                // reference, so the source does not share row objects with the target bill.
                List<DynamicObject> addprojectowers = new ArrayList<>(5);
                //projectower 多选值 复制一份
                for (DynamicObject projectower : projectowers){
                    DynamicObjectType dynamicObjectType = (DynamicObjectType)projectower.getDataEntityType();
                    DynamicObject d = new DynamicObject(dynamicObjectType);
                    d.set("fbasedataid",projectower.get("fbasedataid"));
                    d.set("fbasedataid_id",projectower.get("fbasedataid_id"));
                    addprojectowers.add(d);
                }
                srcObj.set("projectower",addprojectowers);

                // Each write back counts as one more change; for example, a contract with
                // changetimes 2 is saved with 3.
                int changetimes = srcObj.getInt("changetimes");
                srcObj.set("changetimes",changetimes+1);

                //条目信息 反写值有值
            if (tarObj.get("changetype")!=null && ("D".equals(tarObj.get("changetype")) || "C".equals(tarObj.get("changetype")))){//签订补充协议/终止合同
                DynamicObjectCollection source = srcObj.getDynamicObjectCollection("termentry");
                source.clear();
                DynamicObjectCollection tarObjSource = tarObj.getDynamicObjectCollection("termentry");
                for(DynamicObject item : tarObjSource){
                    DynamicObjectType dynamicObjectType = (DynamicObjectType)item.getDataEntityType();
                    DynamicObject itemin = new DynamicObject(dynamicObjectType);
                    itemin.set("itemcode",item.get("itemcode"));
                    itemin.set("itemname",item.get("itemname"));
                    itemin.set("itemcontent",item.get("itemcontent"));
                    source.add(itemin);
                }
            }

            //收付款条款 反写值有值
            if (tarObj.get("changetype")!=null && ("D".equals(tarObj.get("changetype")) || "C".equals(tarObj.get("changetype")))){//签订补充协议/终止合同
                DynamicObjectCollection source = srcObj.getDynamicObjectCollection("contractpartyentry");
                source.clear();
                DynamicObjectCollection tarObjSource = tarObj.getDynamicObjectCollection("contractpartyentry");
                // The row id and the fields that link a row to its origin are skipped, so each
                // copied party row gets a new identity while keeping every other value of the
                // target row.
                List<String> unwriteback = Lists.newArrayList("id", "srcpartcentryid", "partentryfrom");
                for(DynamicObject item : tarObjSource){
                    DynamicObjectType dynamicObjectType = (DynamicObjectType)item.getDataEntityType();
                    DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
                    DynamicObject itemin = new DynamicObject(dynamicObjectType);
                    for(IDataEntityProperty property : properties){
                        if (unwriteback.contains(property.getName())) {
                            continue;
                        }
                        Object value = item.get(property.getName());
                        // 对集合型（如基础资料多选MulBasedataDynamicObjectCollection）进行深拷贝
                        if (value instanceof MulBasedataDynamicObjectCollection) {
                            deepCopyCollectionProperty(itemin, (MulBasedataDynamicObjectCollection) value, property.getName());
                            continue;
                        }
                        // Values that are not multi-select collections are set as read; no other
                        // kind of nested value is copied here.
                        itemin.set(property.getName(),value);
                    }
                    source.add(itemin);
                }
            }

            // Party header fields are always overwritten from the target, whatever the change
            // type.
            srcObj.set("parta",tarObj.get("parta"));//甲方
            srcObj.set("partatypenew",tarObj.getString("partatypenew"));//甲方类型
            srcObj.set("partanew",tarObj.get("partanew"));//甲方项目
            srcObj.set("partbtype",tarObj.getString("partbtype"));//乙方类型
            srcObj.set("partb",tarObj.get("partb"));//乙方
            srcObj.set("partother",tarObj.getString("partother"));//乙方项目
            srcObj.set("partanews",tarObj.getString("partanews"));//甲方联系人
            srcObj.set("partbnews",tarObj.getString("partbnews"));//乙方联系人
        }
        logger.info(">>>>>>>>>>>>>>>>>>>>>>>合同变更反写结束>>>>>>srcObjs" + srcObjs.size());
        // All source contracts are saved together once every one has been updated.
        SaveServiceHelper.save(srcObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 深拷贝集合属性（如基础资料多选）
     * @param target 目标DynamicObject
     * @param srcCollection 源集合
     * @param propertyName 集合属性名称
     */
    private void deepCopyCollectionProperty(DynamicObject target, MulBasedataDynamicObjectCollection srcCollection, String propertyName) {
        // A null or empty source collection leaves the target property as it is.
        if (srcCollection == null || srcCollection.isEmpty()) {
            return;
        }

        // 获取目标属性集合
        DynamicObjectCollection targetCollection = target.getDynamicObjectCollection(propertyName);
        // Clearing first means a repeated copy into the same row replaces, rather than appends to,
        // the existing items.
        targetCollection.clear(); // 清空原有数据

        // 遍历源集合，逐个创建新对象并复制属性
        for (DynamicObject srcItem : srcCollection) {
            DynamicObjectType itemType = (DynamicObjectType) srcItem.getDataEntityType();
            DynamicObject newItem = new DynamicObject(itemType);

            // 复制子项的所有属性
            for (IDataEntityProperty subProp : itemType.getProperties()) {
                String subPropName = subProp.getName();
                // 排除ID类型的属性（避免引用旧对象）
                if (!"id".equals(subPropName) && !"pkid".equals(subPropName)) {
                    newItem.set(subPropName, srcItem.get(subPropName));
                }
            }
            targetCollection.add(newItem);
        }
    }

    /**
     * Appends copies of the manually added change-bill expense lines to a source contract and adds
     * their totals to the contract's header amounts. Amount fields are left out of the generic
     * copy and then set explicitly from the change line's amounts.
     */
    private void writeBackChangeBillNewEntrys(DynamicObject srcObj, List<DynamicObject> newEntrys) {
        List<DynamicObject> addEntrys = new ArrayList<DynamicObject>(5);
        BigDecimal changeAmount = BigDecimal.ZERO;
        BigDecimal changeOriAmount = BigDecimal.ZERO;
        BigDecimal changeorientryamount = BigDecimal.ZERO;
        // Properties left out of the property-by-property copy: the id so the copy becomes a new
        // row, and amount fields the contract line does not take directly; taxrate is set again
        // after the copy.
        List<String> notCopyPropNames = new ArrayList<String>(5);
        notCopyPropNames.add("id");
        notCopyPropNames.add("expenseamount");
        notCopyPropNames.add("currexpenseamount");
        notCopyPropNames.add("entrycontractamount");
        notCopyPropNames.add("entrychangeableamount");
        notCopyPropNames.add("taxrate");
        notCopyPropNames.add("taxamount");
        notCopyPropNames.add("orientryamount");
        //新增的费用明细行 复制一份
        for (DynamicObject newEntry : newEntrys) {
            EntryType dataEntityType = (EntryType)newEntry.getDataEntityType();
            DynamicObject d = new DynamicObject(dataEntityType);
            for (IDataEntityProperty property : dataEntityType.getProperties()){
                if (notCopyPropNames.contains(property.getName())) {
                    continue;
                }
                Object value = newEntry.get(property);
                if (value instanceof MulBasedataDynamicObjectCollection) {
                    String propName = property.getName();
                    deepCopyCollectionProperty(d, (MulBasedataDynamicObjectCollection) value, propName);
                    continue;
                }
                d.set(property,value);
            }
            // Sequence continues after the source's existing lines. For example, with 3 existing
            // lines the first copy gets 4 and the second 5, because addEntrys grows while the
            // source collection is only extended after the loop.
            d.set("seq",srcObj.getDynamicObjectCollection("expenseentryentity").size()+addEntrys.size()+1);
            // Available-to-reimburse and balance amounts start at the change line's expense
            // amount, in original and base currency.
            d.set("canloanamount",newEntry.get("expenseamount"));
            d.set("canloancurramount",newEntry.get("currexpenseamount"));
            d.set("orgiexpebalanceamount",newEntry.get("expenseamount"));
            d.set("expebalanceamount",newEntry.get("currexpenseamount"));
            d.set("changetaxamount",newEntry.get("taxamount"));//变更税额
            d.set("changeorientryamount",newEntry.get("orientryamount"));//变更金额含税本位币
            d.set("entryorichangeamount",newEntry.get("expenseamount"));//变更金额
            d.set("entrychangeamount",newEntry.get("currexpenseamount"));//变更金额本位币
            // 付款执行 = 税额
            d.set("actaxamount",newEntry.get("taxamount"));
            // 付款执行 = 变更金额含税本位币
            d.set("acorientryamount",newEntry.get("orientryamount"));
            // 变更单金额 = 付款申请单金额 + 付款执行中 变更金额
            BigDecimal acexpeapproveamount = newEntry.getBigDecimal("expenseamount").add(newEntry.getBigDecimal("entryorichangeamount"));
            // For example, an expenseamount of 100 with an entryorichangeamount of 20 gives 120.
            d.set("acexpeapproveamount",acexpeapproveamount);
            // 变更单金额(本位币)= 付款申请单金额 + 付款执行中 变更金额
            BigDecimal acexpeapprovecurramount = newEntry.getBigDecimal("currexpenseamount").add(newEntry.getBigDecimal("entrychangeamount"));
            d.set("acexpeapprovecurramount",acexpeapprovecurramount);
            d.set("taxrate",newEntry.get("taxrate"));
            // Running totals over all copied lines in base currency, original currency and
            // tax-inclusive base amount, added to the header after the loop.
            changeAmount = changeAmount.add(newEntry.getBigDecimal("currexpenseamount"));
            changeOriAmount = changeOriAmount.add(newEntry.getBigDecimal("expenseamount"));
            changeorientryamount = changeorientryamount.add(newEntry.getBigDecimal("orientryamount"));
            addEntrys.add(d);
        }
        logger.info(">>>>>>>>>>>>>>>>>>>>>>>合同变更反写>>>>>>增行 变更金额本位币之和changeAmount：" + changeAmount+" changeorientryamount:"+changeorientryamount);
        // The new lines are attached in one step, after the seq values were computed from the
        // original line count.
        srcObj.getDynamicObjectCollection("expenseentryentity").addAll(addEntrys);
        //再分别累加合同表头的各金额字段
        srcObj.set("oricanloanamount", srcObj.getBigDecimal("oricanloanamount").add(changeOriAmount));//可报销金额
        srcObj.set("billcanloanamount", srcObj.getBigDecimal("billcanloanamount").add(changeAmount));//可报销金额（本位币）
        srcObj.set("oribalanceamount", srcObj.getBigDecimal("oribalanceamount").add(changeOriAmount));//合同余额金额
        srcObj.set("balanceamount", srcObj.getBigDecimal("balanceamount").add(changeAmount));//合同余额
        srcObj.set("changeamount", srcObj.getBigDecimal("changeamount").add(changeAmount));//变更金额
        srcObj.set("orinotpayamount", srcObj.getBigDecimal("orinotpayamount").add(changeOriAmount));//未执行金额
        srcObj.set("notpayamount", srcObj.getBigDecimal("notpayamount").add(changeAmount));//未执行金额（本位币）
        srcObj.set("oriapplyamount", srcObj.getBigDecimal("oriapplyamount").add(changeOriAmount));//申请金额
        srcObj.set("applyamount", srcObj.getBigDecimal("applyamount").add(changeAmount));//申请金额（本位币）
        srcObj.set("originalamount", srcObj.getBigDecimal("originalamount").add(changeorientryamount));//付款执行 = 变更金额含税本位币
        srcObj.set("invoiceamountremain", srcObj.getBigDecimal("invoiceamountremain").add(changeAmount));
        // Available amounts are recomputed only where both properties exist, using the not-paid
        // amount already raised above. For example, notpayamount 1000 raised by 150 to 1150, with
        // nonpayamount 200, gives 950.
        if (srcObj.containsProperty("availableamount")
                && srcObj.containsProperty("nonpayamount")) {
            srcObj.set("availableamount", srcObj.getBigDecimal("notpayamount").subtract(srcObj.getBigDecimal("nonpayamount")));
        }
        if (srcObj.containsProperty("oriavailableamount")
                && srcObj.containsProperty("orinonpayamount")) {
            srcObj.set("oriavailableamount", srcObj.getBigDecimal("orinotpayamount").subtract(srcObj.getBigDecimal("orinonpayamount")));
        }
    }
}
