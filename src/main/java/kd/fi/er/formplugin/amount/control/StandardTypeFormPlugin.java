/*
 * Edits a standard-type record that holds expense items, trip expense items and trip dimension
 * rows. Both item pickers leave out items already in their entry. A new record opened with custom
 * parameter newtrip "true" is marked istrip and gets default trip attributes; other records lose
 * their trip dimension rows. Preset records lock number, and types in use by er_standard lock
 * dimension. All specialbill values in entryentity must match: a conflicting edit is reverted and
 * Save is cancelled.
 */
package kd.fi.er.formplugin.amount.control;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class StandardTypeFormPlugin extends AbstractFormPlugin {
    private static final String EXPENESITEM = "expenseitem";
    private static final String SPECIALBILL = "specialbill";
    private static Log logger = LogFactory.getLog(StandardTypeFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit expenseitem = (BasedataEdit) this.getControl(EXPENESITEM);
        // Collected when the picker opens; rows with no item add 0 to the not-in list, and an
        // empty entry adds no filter.
        expenseitem.addBeforeF7SelectListener(event -> {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            if (!entryEntity.isEmpty()) {
                event.addCustomQFilter(new QFilter("id", "not in", entryEntity.stream().map(v -> v.getDynamicObject(EXPENESITEM) == null ? Long.valueOf(0L) : v.getDynamicObject(EXPENESITEM).getPkValue()).collect(Collectors.toList())));
            }
        });
        BasedataEdit tripexpenseitem = (BasedataEdit) this.getControl("tripexpenseitem");
        // The trip expense item control may be missing from the form, in which case no filter is
        // added.
        if (tripexpenseitem != null) {
            tripexpenseitem.addBeforeF7SelectListener(event -> {
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("tripexpenseitementity");
                if (entryEntity != null && !entryEntity.isEmpty()) {
                    event.addCustomQFilter(new QFilter("id", "not in", entryEntity.stream().map(v -> v.getDynamicObject("tripexpenseitem") == null ? Long.valueOf(0L) : v.getDynamicObject("tripexpenseitem").getPkValue()).collect(Collectors.toList())));
                }
            });
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // The parameter is compared as the string "true", so a missing parameter takes the
        // non-trip branch.
        String newtrip = (String) view.getFormShowParameter().getCustomParam("newtrip");
        if ("true".equals(newtrip)) {
            model.setValue("istrip", true);
            DynamicObjectCollection parties = model.getEntryEntity("tripdimensionentity");
            // Defaults apply only with one or two trip dimension rows: row 0 gets "1" and row 1
            // gets "5"; zero or three or more rows get none.
            if (parties != null && parties.size() < 3) {
                for (int i = 0; i < parties.size(); i++) {
                    if (i == 0) {
                        model.setValue("tripattribute", "1", 0);
                    } else if (i == 1) {
                        model.setValue("tripattribute", "5", 1);
                    } else {
                        return;
                    }
                }
            }
        } else {
            DynamicObjectCollection parties = model.getEntryEntity("tripdimensionentity");
            if (parties != null && parties.size() > 0) {
                model.deleteEntryData("tripdimensionentity");
                logger.info("非差旅业务事项删掉差旅维度分录，避免不可见的必录字段校验住");
            }
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Boolean ispreset = (Boolean) this.getModel().getValue("ispreset");
        if (ispreset) { //系统预设数据，禁止修改编号
            this.getView().setEnable(false, "number");
        }
        // Only for records that are not new: if any er_standard record refers to this one through
        // stardardtype, dimension becomes read-only.
        if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            QFilter qFilter = new QFilter("stardardtype", "=", getModel().getDataEntity().getPkValue());
            if (QueryServiceHelper.exists("er_standard", new QFilter[]{qFilter})) {
                this.getView().setEnable(false, "dimension");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        if (SPECIALBILL.equals(fieldName)) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            Object oldValue = changeData.getOldValue();
            // The new value is already in the model when checked; on conflict the old value is
            // written back to the same row.
            if (!checkSpecialbillConsistency()) {
                getModel().setValue(SPECIALBILL, oldValue, rowIndex);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Save operations are checked; every other operation proceeds without the consistency
        // test.
        if (args.getSource() instanceof Save) {
            if (!checkSpecialbillConsistency()) {
                args.setCancel(true);
            }
        }
    }


    /**
     * 校验费用项目分录中已填写的专项报销单类型是否一致
     * 一致返回true，存在多种类型时提示并返回false
     */
    private boolean checkSpecialbillConsistency() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // Fewer than two rows always pass; empty values are skipped, so rows "x", "" and "x" give
        // one type and pass, while "x" and "y" fail with a tip.
        if (entryEntity != null && entryEntity.size() > 1) {
            Set<String> specialbillTypes = new HashSet<>(4);
            for (DynamicObject entry : entryEntity) {
                String val = entry.getString(SPECIALBILL);
                if (StringUtils.isNotEmpty(val)) {
                    specialbillTypes.add(val);
                }
            }
            if (specialbillTypes.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("费用项目范围中存在多个不同的专项报销单类型，请保持一致。", "ER-D-128751", "fi-er-formplugin", new Object[0]));
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }
}
