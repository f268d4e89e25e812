/*
 * Lists the organizations where a user holds a position and returns the one the user picks to the
 * calling page. afterBindData reads the applierId custom parameter, falling back to the current
 * user, and fills orgentity with one row per position, holding "org name / company name" and the
 * org id. A click on orgctrl reads the org id of the current entry row, returns it to the parent
 * under "orgId" and closes the page.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 任职组织选择
 */
public class OrgListSelectMobPlugin extends AbstractMobFormPlugin {

    /**
     * 注册监听事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("orgctrl");
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String applierId = (String) this.getView().getFormShowParameter().getCustomParam("applierId");
        // Without an applierId parameter, the logged-in user's positions are listed.
        if (applierId == null)
            applierId = RequestContext.get().getUserId();
        initOrgList(applierId);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 获得当前点击行的组织Id
        int rowIndex = this.getModel().getEntryCurrentRowIndex("orgentity");
        // Reads the row that is current when the click fires; the parent receives this id under
        // "orgId".
        String orgId = (String) this.getModel().getValue("orgid", rowIndex);
        // 返回参数到父页面
        Map<String, Object> returnData = new HashMap<String, Object>();
        returnData.put("orgId", orgId);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * 加载申请人任职的组织列表
     */
    private void initOrgList(String applierId) {
        // applierId must parse as a long, otherwise Long.parseLong throws before any rows are
        // built.
        QFilter filter = new QFilter("user.id", "=", Long.parseLong(applierId));
        Map<Object, DynamicObject> userpositions = BusinessDataServiceHelper.loadFromCache("bos_userposition", "org,position", filter.toArray());
        // 删除实体数据
        this.getModel().deleteEntryData("orgentity");
        for (DynamicObject item : userpositions.values()) {
            // 得到组织Id
            String orgId = item.getString("org.id");
            String orgName = item.getDynamicObject("org").getLocaleString("name").getLocaleValue();
            // 获取所属公司
            Map<String, Object> companyInfo = OrgUnitServiceHelper.getCompanyfromOrg(Long.parseLong(orgId));
            // An org with no owning company yields an empty company name, so the row reads "Org /
            // ".
            String companyName = "";
            if (companyInfo != null) {
                companyName = companyInfo.get("name").toString();
            }
            orgName = orgName + " / " + companyName;
            int rowIndex = this.getModel().createNewEntryRow("orgentity");
            this.getModel().setValue("orgname", orgName, rowIndex);
            this.getModel().setValue("orgid", orgId, rowIndex);
        }
        // Refreshes the entry control so the rows built above are rendered.
        this.getView().updateView("orgentity");
    }
}
