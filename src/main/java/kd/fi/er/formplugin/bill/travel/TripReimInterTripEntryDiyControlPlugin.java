/*
 * Keeps the bill's "tripentry" rows in step with a set of embedded trip forms, one per row, which
 * are shown inside the custom control "customcontrolap". The page cache holds "div2Index", a JSON
 * list of div IDs whose positions match the tripentry row indexes, plus one divID-to-pageId entry
 * per open form. After binding, the row count is sent to the control, and the control answers with
 * initDivs, createDiv or insertTripentry events that open forms and record them. Closing a form
 * through "er_diy_delete" removes its row and div. Date edits are copied to the mobile date
 * fields, and the date ranges of all forms are recalculated.
 */
package kd.fi.er.formplugin.bill.travel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InterTripUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 行程分录自定义控件插件，每条行程在自定义控件中以独立表单展示
 */
public class TripReimInterTripEntryDiyControlPlugin extends AbstractFormPlugin implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The first three keys are all handled by the add-trip case in click.
        addClickListeners("add_tripentry", "vectorap_add_tripentry", "labelap_add_tripentry", "add_entryentity");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CustomControl customControl = (CustomControl) this.getControl("customcontrolap");
        // The timestamp makes every payload differ from the last one, even when the row count has
        // not changed.
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(4);
        int tripentrySize = this.getView().getModel().getEntryEntity("tripentry").size();
        data.put("tripEntryCount", tripentrySize);
        data.put("random", System.currentTimeMillis());
        customControl.setData(data);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if ("initDivs".equals(e.getEventName())) {
            // 清空缓存中的divID和entryIndex对照表
            this.getPageCache().remove("div2Index");
            String rowSize = e.getEventArgs();
            int size = 0;
            // A null or non-numeric argument fails parseInt and falls back to 0, so no forms are
            // opened.
            try {
                size = Integer.parseInt(rowSize);
            } catch (NumberFormatException ex) {
                size = 0;
            }
            // Example: an argument of "3" opens div0, div1 and div2 and leaves div2Index as
            // ["div0","div1","div2"], which matches rows 0 to 2.
            for (int i = 0; i < size; i++) {
                String divID = "div" + i;
                openTripEntry(divID);
                this.updateDiv2Index("createDiv", divID);
            }
        } else if ("createDiv".equals(e.getEventName())) {
            String divID = e.getEventArgs();
            openTripEntry(divID);
            this.updateDiv2Index("createDiv", divID);
        } else if ("insertTripentry".equals(e.getEventName())) {
            JSONObject param = JSON.parseObject(e.getEventArgs());
            String divId = param.getString("divId");
            Integer tripentryIndex = param.getInteger("tripentryIndex");
            openTripEntry(divId);
            // 行程表单移动
            List<String> div2Index = this.getPageCache().get("div2Index") == null ? new ArrayList<>() : JSONObject.parseObject(this.getPageCache().get("div2Index"), List.class);
            // Inserting at the row index keeps list positions aligned with entry rows. Example:
            // [div0,div1] with div5 at index 1 becomes [div0,div5,div1]. An index at or past the
            // end appends.
            if (tripentryIndex < div2Index.size()) {
                div2Index.add(tripentryIndex, divId);
            } else {
                div2Index.add(divId);
            }
            this.getPageCache().put("div2Index", JSONObject.toJSONString(div2Index));
            // Only the forms after the inserted one change position, so only their titles are
            // refreshed. sendFormAction pushes each child view's changes to the client, and views
            // not found are skipped.
            for (int i = tripentryIndex + 1; i < div2Index.size(); i++) {
                String divID2 = div2Index.get(i);
                IFormView targetView = this.getView().getView(this.getPageCache().get(divID2));
                if (targetView != null) {
                    InterTripUtils.setTripTitle(targetView);
                    this.getView().sendFormAction(targetView);
                }
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is used.
        ChangeData changeData = valueSet[0];
        changeData.getParentRowIndex();
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        changeData.getOldValue();
        switch (name) {
            // 行程日期变化增加控制
            case "startdate":
            case "enddate":
                // Copies the new date into the matching mobile field of the same row: startdate
                // goes to startdatemob, and anything else here goes to enddatemob.
                this.getModel().setValue("startdate".equals(name) ? "startdatemob" : "enddatemob", newValue, rowIndex);
                if (ErEntityTypeUtils.isCardGridTripReimburseBill(this.getView().getEntityId())) {
                    // 单据类型是卡片列表时，按行程日期控制设置各行程的日期范围
                    setTripDateRangeByTripDateControl();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 开启行程日期控制时，设置各行程表单起止日期的可选范围
     */
    private void setTripDateRangeByTripDateControl() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        // The property check makes sure the field exists before its value is cast to Boolean
        // below.
        if (tripEntry.size() == 0 || model.getProperty("isopentripstd") == null) {
            return;
        }
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // Ranges are set only when the bill is not for travelers, trip date control is on for the
        // company, isopentripstd is true, and at least one row exists.
        if ((Boolean) model.getValue("istravelers") || !SystemParamterUtil.isOpenTripDateControl(companyId)
                || !(Boolean) model.getValue("isopentripstd")
                || model.getEntryRowCount("tripentry") < 1) {
            return;
        }
        String json = view.getPageCache().get("div2Index");
        if (StringUtils.isEmpty(json)) {
            return;
        }
        List<String> div2Index = JSONObject.parseObject(json, List.class);
        // Position i is passed as the tripentry row index, which relies on div2Index staying
        // aligned with the rows. The loop stops at the first form whose view is missing, so later
        // forms keep their old ranges.
        for (int i = 0; i < div2Index.size(); i++) {
            String divID2 = div2Index.get(i);
            IFormView targetView = view.getView(this.getPageCache().get(divID2));
            if (targetView == null) {
                return;
            }
            DateTimeEdit startDateMob = (DateTimeEdit)targetView.getControl("startdatemob");
            DateTimeEdit endDateMob = (DateTimeEdit)targetView.getControl("enddatemob");
            InterTripUtils.setTripReimDateRangeByTripDateControl(tripEntry, i, startDateMob, endDateMob, companyId);
            this.getView().sendFormAction(targetView);
        }
    }

    private void openTripEntry(String divID) {
        MobileBillShowParameter parameter = new MobileBillShowParameter();
        // The child form is chosen by bill type; if neither type matches, no form id is set.
        if (ErEntityTypeUtils.isTripReqBillInter(this.getView().getEntityId())) {
            parameter.setFormId("er_diy_intertripreqbill");
        } else if (ErEntityTypeUtils.isCardGridTripReimburseBill(this.getView().getEntityId())) {
            parameter.setFormId("er_diy_gridtrireimburse");
        }
        parameter.setShowTitle(false);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("customcontrolap");
        Map<String, String> customParams = new HashMap<>();
        // elementId names the div the form renders into. It is passed as an open-style parameter
        // and also as a custom parameter on the form itself.
        customParams.put("elementId", divID);
        customParams.put("onlyOne", "false");
        parameter.getOpenStyle().setCustParam(customParams);
        parameter.setCustomParam("elementId", divID);
        // Closing the child form calls closedCallBack with the action id "er_diy_delete".
        parameter.setCloseCallBack(new CloseCallBack(this, "er_diy_delete"));
        this.getView().showForm(parameter);
        // The page id is cached under the div ID after showForm, so getView can find this child
        // view later.
        this.getPageCache().put(divID, parameter.getPageId());
    }

    /**
     * 行程删除时删除表单与视图引用关系
     *
     * @param event the event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("er_diy_delete".equals(actionId)) {
            // Closes that return no map, or a map without elementId, delete nothing.
            Map<String, Object> returnParam = (Map<String, Object>) event.getReturnData();
            if (returnParam != null && returnParam.containsKey("elementId")) {
                String divID = (String) returnParam.get("elementId");
                deleteTripEntry(divID);
            }
        }
    }

    private void deleteTripEntry(String divID) {
        List<String> div2Index = JSONObject.parseObject(this.getPageCache().get("div2Index"), List.class);
        // The position is read before the div is removed, because it is also the tripentry row to
        // delete.
        int tripEntryIndex = div2Index.indexOf(divID);
        updateDiv2Index("delDiv", divID);
        this.getModel().deleteEntryRow("tripentry", tripEntryIndex);
        this.getView().updateView("tripentry");
        // Tells the custom control which div to remove.
        CustomControl customControl = (CustomControl) this.getControl("customcontrolap");
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(4);
        data.put("delDiv", divID);
        data.put("random", System.currentTimeMillis());
        customControl.setData(data);
        // The divID-to-pageId entry is dropped because that form is gone.
        this.getPageCache().remove(divID);
        div2Index = JSONObject.parseObject(this.getPageCache().get("div2Index"), List.class);
        if(div2Index == null){
            return;
        }
        // Renumbers the forms from the deleted position onward. Example: [div0,div1,div2] with
        // div1 deleted becomes [div0,div2], and the loop starting at 1 gives div2 the number label
        // 2.
        for (int i = tripEntryIndex; i < div2Index.size(); i++) {
            String divID2 = div2Index.get(i);
            IFormView targetView = this.getView().getView(this.getPageCache().get(divID2));
            CardEntry cardEntry = (CardEntry)targetView.getControl("tripentry");
            Map<String, Object> tripnumlabelapProperty = new HashMap<>(1);
            tripnumlabelapProperty.put("text",  i + 1);
            Map<String, Object> tripdaycountlabelapMap = new HashMap<>(2);
            Map<String, Object> tripdaycountlabelapProperty = new HashMap<>(2);
            Date startdate = (Date)targetView.getModel().getValue("startdate", 0);
            Date enddate = (Date)targetView.getModel().getValue("enddate", 0);
            // The day-count label is filled only when at least one date is set; it shows calcDays
            // of row 0's dates followed by the localized day unit.
            if(startdate != null || enddate != null) {
                Long dayCount = CommonServiceHelper.calcDays(startdate, enddate);
                String tian = ResManager.loadKDString("天", "TripBoard_10", "fi-er-business");
                tripdaycountlabelapProperty.put("text", String.format("%1$s%2$s", dayCount, tian));
            }
            tripdaycountlabelapMap.put("tripnumlabelap", tripnumlabelapProperty);
            tripdaycountlabelapMap.put("tripdaycountlabelap", tripdaycountlabelapProperty);
            // Row 0 is used because each child form holds a single trip row.
            cardEntry.setCustomProperties(cardEntry.getKey(), 0, tripdaycountlabelapMap);
            targetView.updateView("tripentry");
            this.getView().sendFormAction(targetView);
        }
    }
    /**
     * "createDiv" appends the ID and "delDiv" removes every copy of it; any other op changes
     * nothing. The list is stored back as a JSON string.
     */
    private void updateDiv2Index(String op, String divID){
        if("createDiv".equals(op)){
            List<String> div2Index = this.getPageCache().get("div2Index") == null ? new ArrayList<>() : JSONObject.parseObject(this.getPageCache().get("div2Index"), List.class);
            div2Index.add(divID);
            this.getPageCache().put("div2Index", JSONObject.toJSONString(div2Index));
        } else if("delDiv".equals(op)){
            List<String> div2Index = this.getPageCache().get("div2Index") == null ? new ArrayList<>() : JSONObject.parseObject(this.getPageCache().get("div2Index"), List.class);
            div2Index = div2Index.stream().filter(str -> !str.equals(divID)).collect(Collectors.toList());
            this.getPageCache().put("div2Index", JSONObject.toJSONString(div2Index));
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
    }

    /**
     * 删除行程后重新设置各行程的日期范围
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        // Rows after the deleted one have shifted, so the ranges are recalculated for card-grid
        // reimbursement bills.
        if ("tripentry".equals(entryName) && ErEntityTypeUtils.isCardGridTripReimburseBill(this.getView().getEntityId())) {
            setTripDateRangeByTripDateControl();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {

    }

    /**
     * 点击新增行程时新增分录并通知自定义控件
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control) e.getSource();
        String clickName = control.getKey();
        switch (clickName) {
            case "add_tripentry":
            case "vectorap_add_tripentry":
            case "labelap_add_tripentry":
                // createNewEntryRow returns the new row index, which is sent to the control under
                // the same "tripentryIndex" key that the insertTripentry event reads.
                int tripentryIndex = this.getModel().createNewEntryRow("tripentry");
                this.getView().updateView("tripentry", tripentryIndex);
                CustomControl customControl = (CustomControl) this.getControl("customcontrolap");
                Map<String, Object> data = Maps.newHashMapWithExpectedSize(4);
                data.put("tripentryIndex", tripentryIndex);
                data.put("random", System.currentTimeMillis());
                customControl.setData(data);
                break;

            default:
                break;
        }
    }

}
