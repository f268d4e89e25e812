/*
 * Backs the list view of payee records (er_payeer): it narrows the rows a user may see, manages
 * which users are linked to each payee, and fills the payer department and company columns.
 * Authorization starts in afterDoOperation, which calls editAuth. From there, either a user picker
 * returns through closedCallBack to updatePayeeUser and getAuthResult, or a Yes/No prompt returns
 * through confirmCallBack to gotoClearAuth. Both paths end in deleteUseridByPayeeID and
 * SaveServiceHelper. The data provider's getData fills payerDeptMap for each page before
 * packageData reads it, so that order must hold for the two columns to show values.
 */
package kd.fi.er.formplugin.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class PayeeListPlugin extends AbstractListPlugin {


    private static final String CLEARAUTH_CONFIRM = "clearauthConfirm";
    private static final String CLEAR_AND_EDIT_AUTH = "clearandeditauth";
    private static final String EDIT_AUTH = "editauth";
    private static final String CLEAR_AUTH = "clearauth";
    /**
     * Serves two caps: the most users one authorization may pick, and the most payee-times-user
     * pairs saved in one batch. It is a double, so the divisions in getAuthResult and
     * closedCallBack are done in floating point.
     */
    private static final double MAX_BASE_NUM = 10000.0d;
    private static final String ER_DBKEY = "er";
    private static final String USERID_TB_NAME = "t_er_payeeuser";
    private static final String ENABLE = "enable";
    private static final Log logger = LogFactory.getLog(PayeeListPlugin.class);
    //key付款人id，value：key部门，value公司
    private Map<Long, Pair<String, String>> payerDeptMap = new HashMap<>();



    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);

        String appId = this.getView().getFormShowParameter().getAppId();

        // In a global-data app or the "dhc" app, the edit-authorization button is hidden and no
        // default filter is set. In any other app, the common filter on the enable field starts
        // preset to "1", so the list opens on enabled rows only.
        if (isFullApp(appId) || StringUtils.equals("dhc",appId)){
//          当前页面代表全局数据或dhc，没有编辑权限
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_editauth"});
        }else {
//          默认过滤启用的
            List<FilterColumn> commonFilterColumns = e.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                String fieldName = filterColumn.getFieldName();
                if (ENABLE.equals(fieldName)){
                    filterColumn.setDefaultValue("1");
                }
            }

        }

    }

    /**
     * 判断app是否为全局数据
     * @param appId appId
     * @return boolean
     */
    private boolean isFullApp(String appId) {
        // The "datafilter" custom parameter, when non-empty, overrides the app check.
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
        // non-empty text forces false. Only an empty or absent parameter falls back to
        // CommonServiceHelper.isFullApp.
        String datafilter = (String) this.getView().getFormShowParameter().getCustomParam("datafilter");
        if (StringUtils.isNotEmpty(datafilter)) {
            return Boolean.parseBoolean(datafilter);
        }
        return CommonServiceHelper.isFullApp(appId);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();

        // 获取用户被授权的对象，如果被授权的为空，则使用默认的空
        QFilter listFilter = null;
        String appid = this.getView().getFormShowParameter().getAppId();
        // Trims and lowercases the app id and turns null into "", so the "dhc" comparison and the
        // blank check below see a normalized value.
        appid = appid == null ? "" : appid.trim().toLowerCase();
        // F7选择列表不做过滤
        if (!"bos_listf7".equals(this.getView().getFormShowParameter().getFormId())) {
            // The branch that sets listFilter is skipped entirely when the form is the bos_listf7
            // selection list. In that case listFilter stays null and nothing is added to the
            // query.
            Long userId = CommonServiceHelper.getCurrentUserID();
            if ((isFullApp(appid) || StringUtils.equals("dhc",appid))) {
                // 全局数据或dhc页面，只显示当前用户创建、被授权使用或作为付款人的数据
                listFilter = new QFilter("creator", "=", userId);
                // In global-data or "dhc" apps, a row is shown when the current user created it,
                // is one of its linked users, or is its payer; the three conditions are OR-ed.
                listFilter = listFilter.or("userid.fbasedataid", "=", userId);
                listFilter = listFilter.or("payer", "=", userId);
            }else {
                //控制组织权限
                if (!qFilters.stream().anyMatch(v -> "createorg.id".equals(v.getProperty()))) {
                    // Organization filtering runs only when no "createorg.id" filter is already
                    // present. A blank app id reaches here only in non-global apps and aborts the
                    // list load with a business exception.
                    if (StringUtils.isBlank(appid)) {
                        throw new KDBizException(ResManager.loadKDString("appid为空，正确配置appid。",
                                "PayeeListPlugin_6",
                                "fi-er-formplugin",
                                new Object[0]));
                    } else {
                        HasPermOrgResult orgsResult ;
                        // The permitted organizations come from one of two PermissionServiceHelper
                        // overloads, chosen by ErCommonUtils.isXkModeType(). The mode also decides
                        // the field that is restricted below: createorg.id in one mode, useorg.id
                        // in the other.
                        if (!ErCommonUtils.isXkModeType() ) {
                            orgsResult = PermissionServiceHelper.getAllPermOrgs(userId, appid, "er_payeer", "47150e89000000ac");
                        }else {
                            orgsResult = PermissionServiceHelper.getAllPermOrgs(userId.longValue(), "10", appid, "er_payeer", "47150e89000000ac");
                        }
                        // Logs the user, app, entity, permission item, the all-organizations flag
                        // and the JSON list of permitted organizations, so a row that went missing
                        // can be traced back to its permission result.
                        logger.info(String.format("当前用户:%s,对应用:%s,实体:%s,权限项id:%s,是否具有全部组织权限:%s,具有权限的组织为:%s"
                                ,userId,appid,"er_payeer","47150e89000000ac",orgsResult.hasAllOrgPerm()
                                , SerializationUtils.toJsonString(orgsResult.getHasPermOrgs())));
                        if (!ErCommonUtils.isXkModeType() ){
                            // A user with permission on all organizations gets no organization
                            // filter, so listFilter stays null and the list is not narrowed.
                            if (!orgsResult.hasAllOrgPerm()) {
                                listFilter = new QFilter("createorg.id", "in", orgsResult.getHasPermOrgs());
                            }
                        }else {
                            if (!orgsResult.hasAllOrgPerm()) {
                                 listFilter = new QFilter("useorg.id", "in", orgsResult.getHasPermOrgs());
                            }
                        }
                    }
                }
            }
        }

        // 如果被授权数据和列表过滤数据不为空
        if (listFilter != null) {
            qFilters.add(listFilter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // Only the three authorization operation keys are handled; any other operation passes
        // through with just the base class handling.
        switch (operateKey){
            case EDIT_AUTH:
            case CLEAR_AND_EDIT_AUTH:
            case CLEAR_AUTH:
                editAuth(operateKey);
                break;

        }

    }

    /** 处理授权操作*/
    private void editAuth( String type) {
        ListSelectedRowCollection rows = this.getListSelectedRows();
        // A missing selection includes the case where the view is not a ListView, because
        // getListSelectedRows then returns null.
        if (rows==null || rows.size()<1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PayeeListPlugin_0", "fi-er-formplugin", new Object[0]));
            return;
        }

         // Caps the selection at 50 payees. This also bounds the number of "?" placeholders in the
         // delete statement and the payee count used when getAuthResult splits the work into
         // batches.
         if (rows.size() > 50){
            this.getView().showTipNotification(ResManager.loadKDString("为保证性能，请选择不超过50条数据。", "PayeeListPlugin_1", "fi-er-formplugin", new Object[0]));
            return;
        }

        switch (type){
            case CLEAR_AND_EDIT_AUTH :
            case EDIT_AUTH :
                //显示用户选择列表
                ListShowParameter userList = ShowFormHelper.createShowListForm("bos_user", true);
                // The user picker offers only enabled users and allows several to be chosen. The
                // operation key is passed as the close-callback action id, so closedCallBack can
                // tell a plain edit from clear-and-edit.
                ListFilterParameter lfp = new ListFilterParameter();
                lfp.setFilter(new QFilter("enable", "=" , Boolean.TRUE));
                userList.setListFilterParameter(lfp);
                userList.setCloseCallBack(new CloseCallBack(this, type));
                this.getView().showForm(userList);
                break;
            // Clearing is not done here. It waits for the Yes/No box, whose callback id
            // CLEARAUTH_CONFIRM routes the answer to confirmCallBack.
            case CLEAR_AUTH:
                //确认是否清除使用人
                this.getView().showConfirm(ResManager.loadKDString("确认清除使用人吗？", "PayeeListPlugin_2", "fi-er-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CLEARAUTH_CONFIRM));
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        switch (actionId){
            case CLEAR_AND_EDIT_AUTH:
            case EDIT_AUTH:
                // The picker returns null when it is closed without a choice, and then nothing
                // happens. More than 10000 picked users are refused before anything is loaded or
                // saved.
                ListSelectedRowCollection users = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (users != null) {

                    if (users.size() > MAX_BASE_NUM){
                        this.getView().showTipNotification(ResManager.loadKDString("为保证性能，选择的人员数据不能超过10000条。", "PayeeListPlugin_3", "fi-er-formplugin", new Object[0]));
                        return;
                    }
                    updatePayeeUser(users, actionId);
                }
                break;
        }


    }

    /**
     * Gets the current list selection a second time, because the picker was modal and only the
     * user rows came back in the callback event.
     */
    private void updatePayeeUser(ListSelectedRowCollection users, String operateNum) {
        ListSelectedRowCollection rows = this.getListSelectedRows();
        if (rows == null || rows.size()<1){
            return;
        }

        boolean isClearOld;
        // Only a plain edit keeps a payee's existing linked users. Clear-and-edit first deletes
        // each payee group's link rows inside getAuthResult.
        if (EDIT_AUTH.equals(operateNum)){
            isClearOld = false;
        }else {
            isClearOld = true;
        }
        // 获取支付人id列表
        Object[] payeeIds = rows.getPrimaryKeyValues();

        // value:userids
        Object[] userIds = users.getPrimaryKeyValues();
        String pk = "id";
        // Users are keyed by primary key. Any picked id that the cache does not return is dropped,
        // so userDOMap can hold fewer entries than were picked.
        Map<Object,DynamicObject> userDOMap = BusinessDataServiceHelper.loadFromCache(//从缓存加载
                "bos_user",new QFilter[]{new QFilter(pk, "in", userIds)});
        String payeeSelectProperties = "id,userid,isshare";
        // Only id, userid and isshare are loaded, which is all that getAuthResult and
        // generateMultiPropValue read or write before saving.
        List<DynamicObject> payeeDyms = CommonServiceHelper.transferArrayToList(BusinessDataServiceHelper.load("er_payeer", payeeSelectProperties
               ,new QFilter("id", "in", payeeIds).toArray()));

        // The success message appears only when at least one batch was saved.
        boolean isAuth = getAuthResult(payeeDyms, userDOMap, isClearOld);
        if(isAuth){
            this.getView().showSuccessNotification(ResManager.loadKDString("授权成功。", "PayeeListPlugin_4", "fi-er-formplugin", new Object[0]));
        }
    }

    /** 按数据量分组为支付人授权使用人并保存，返回是否有授权*/
    private boolean getAuthResult(List<DynamicObject> payeeDyms,
                                  Map<Object,DynamicObject> userDOMap,
                                  boolean isClearOld) {
        // Cuts the work into payee groups and user sub-groups so that no saved batch exceeds
        // MAX_BASE_NUM payee-user pairs. Example: 50 payees and 300 users give 15000 pairs, so
        // objectNum is ceil(1.5) = 2. That makes two groups of 25 payees, each saved with all 300
        // users (7500 pairs).
        if (payeeDyms == null || userDOMap == null) {
            return false;
        }

        boolean isAuth = false;
        int userSize = userDOMap.size();
        int payInfoSize = payeeDyms.size();
        int objectNum = (int) Math.ceil(userSize * payInfoSize / MAX_BASE_NUM);
        int groupPayerInfoSize = payInfoSize / objectNum;
        int groupPayerInfoNum = groupPayerInfoSize < 1 ? objectNum : (int) Math.ceil(payInfoSize / (double) groupPayerInfoSize);
        int groupUserNum = 1;
        int groupUserSize = userSize;
        // Fallback for when the groups above would be smaller than one payee. It doubles the group
        // count until the payees per group times the users fit or one payee remains, then splits
        // the users. Example: 4 payees and 20000 users give objectNum 8, and 4/8 = 0. Group sizes
        // then go 4, 2, 1; the product 20000 still exceeds the limit, so the users are split into
        // two groups of 10000.
        if (groupPayerInfoSize < 1) {
            groupPayerInfoNum = 1;
            groupPayerInfoSize = payInfoSize;
            while (groupPayerInfoSize > 1 && groupPayerInfoSize * groupUserSize > MAX_BASE_NUM) {
                groupPayerInfoNum <<= 1;
                groupPayerInfoSize = (int) Math.ceil(payInfoSize / (double) (groupPayerInfoNum));
            }
            if(groupPayerInfoSize * groupUserSize > MAX_BASE_NUM){
                groupUserNum = (int) Math.ceil(groupUserSize / MAX_BASE_NUM);
                groupUserSize = userSize / groupUserNum;
            }
        }

        List<Object> payeePkIds = new ArrayList<>();

        List<DynamicObject> payDymInOneGroup = new ArrayList<>();
        Map<Object,DynamicObject> userMapInOneGroup = new HashMap<>();

        Iterator<DynamicObject> payerIterator = payeeDyms.iterator();
        for (int i = 0; i < groupPayerInfoNum; i++) {
            //每次group先清除一次
            payDymInOneGroup.clear();
            // Because j++ is compared before it increments, the body runs groupPayerInfoSize times
            // at most. Removing each payee through the iterator consumes payeeDyms, so every payee
            // lands in exactly one group.
            for (int j = 0; j++ < groupPayerInfoSize && payerIterator.hasNext(); ) {
                DynamicObject payeeDym = payerIterator.next();
                payDymInOneGroup.add(payeeDym);
                payerIterator.remove();
            }
            // For clear-and-edit, the link rows of this group's payees are deleted directly with
            // SQL before the new users are saved.
            if (isClearOld){//有 异常暂不考虑事务问题
                payeePkIds.clear();
                payDymInOneGroup.stream().forEach(payDym -> payeePkIds.add(payDym.getPkValue()));
                payDymInOneGroup.forEach(payDym -> payDym.getDynamicObjectCollection("userid").clear());
                deleteUseridByPayeeID(payeePkIds.toArray());
            }

            // Each payee group iterates over its own copy of the user map. This lets the user loop
            // below remove entries without emptying the map for later payee groups.
            Map<Object,DynamicObject> userMap = (Map<Object, DynamicObject>) ((HashMap) userDOMap).clone();
            Iterator userIterator = userMap.entrySet().iterator();
            for (int m = 0; m < groupUserNum; m++) {
                userMapInOneGroup.clear();
                // Takes up to groupUserSize users, removing them from the copy so the next
                // sub-group continues where this one stopped.
                for (int n = 0; n++ < groupUserSize && userIterator.hasNext(); ) {
                    Map.Entry<Object,DynamicObject> entry = (Map.Entry<Object, DynamicObject>) userIterator.next();
                    userMapInOneGroup.put(entry.getKey(),entry.getValue());
                    userIterator.remove();
                }
                Iterator<DynamicObject> payInOneGroupIterator = payDymInOneGroup.iterator();
                // Each payee in the group is marked shared, and its userid collection is rebuilt
                // from its current users plus this user sub-group. The group is then saved once
                // per sub-group.
                while (payInOneGroupIterator.hasNext() && userMapInOneGroup.size()>0) {
                    DynamicObject payeeDym = payInOneGroupIterator.next();
                    payeeDym.set("isshare", Boolean.TRUE);
                    payeeDym.set("userid", generateMultiPropValue(payeeDym, "userid", userMapInOneGroup));
                }
                if (payDymInOneGroup.size() >0 && userMapInOneGroup.size()>0){
                    if (!isAuth){
                        isAuth = true;
                    }
//                  执行保存操作
                    SaveServiceHelper.save(payDymInOneGroup.toArray(new DynamicObject[payDymInOneGroup.size()]));
                }
            }
        }

        return isAuth;
    }


    /**
     * Merges a payee's current user links with the given users. Current entries are keyed by
     * fbasedataid, whether it holds a Long or a loaded DynamicObject; entries of any other type
     * are dropped. New entries replace current ones with the same key. Example: current users
     * {1,2} and given users {2,3} give {1,2,3}, with user 2 as a new row. The result is a fresh
     * collection owned by the entity, in HashMap iteration order.
     */
    private DynamicObjectCollection generateMultiPropValue(DynamicObject entity, String propName, Map<Object,DynamicObject> userDOMap) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity.getDataEntityType().getName());
        DynamicCollectionProperty currentProp = (DynamicCollectionProperty)entityType.getProperty(propName);

        DynamicObjectCollection collection = entity.getDynamicObjectCollection("userid");
        Map<Object,DynamicObject> userIDSet = new HashMap<>();
        for (DynamicObject user : collection) {
            Object userId = user.get("fbasedataid");
            if (userId instanceof Long){
                userIDSet.put(userId,user);
            }else if (userId instanceof DynamicObject){
                userIDSet.put(((DynamicObject) userId).getPkValue(), user);
            }
        }

        Map<Object,DynamicObject> finalUserIDSet = new HashMap<>();
        userDOMap.forEach((key,userDO) -> {
            DynamicObject newObj = new DynamicObject(currentProp.getDynamicCollectionItemPropertyType());
            newObj.set("fbasedataid", userDO.getPkValue());
            finalUserIDSet.put(userDO.getPkValue(),newObj);
        });
         userIDSet.putAll(finalUserIDSet);

        collection = new DynamicObjectCollection(currentProp.getDynamicCollectionItemPropertyType(), entity);
        for (Map.Entry<Object,DynamicObject> entry : userIDSet.entrySet()) {
            collection.add(entry.getValue());
        }
        return collection;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Yes answer to the clear prompt goes on to clearing; No or closing the box leaves
        // everything as it was.
        switch (callBackId){
            case CLEARAUTH_CONFIRM:
                if (MessageBoxResult.Yes.equals(result)){
                    gotoClearAuth();
                }
                break;
        }

    }

    private void gotoClearAuth() {

        // 判断选择的数据量
        ListSelectedRowCollection listSelectedRows = getListSelectedRows();
        if (listSelectedRows==null || listSelectedRows.size()<1){
            return;
        }

        // Link rows are deleted first, and isshare is reset only when DB.execute returns true, so
        // the flag is not cleared while links may remain.
        Object[] payeePkIds = listSelectedRows.getPrimaryKeyValues();
        //执行清除操作
        boolean isSuccess = deleteUseridByPayeeID(payeePkIds);
        DynamicObject[] payeeDyms = BusinessDataServiceHelper.load("er_payeer", "id,isshare"
                , new QFilter("id", "in", payeePkIds).toArray());
        if (isSuccess){
//          中间表清除数据成功再对主表做"false"更新
            for (DynamicObject payeeDym : payeeDyms) {
                payeeDym.set("isshare", Boolean.FALSE);
            }

            //执行保存操作
            if (payeeDyms.length > 0){
                SaveServiceHelper.save(payeeDyms);
//            toast提示清除授权成功
                this.getView().showSuccessNotification(ResManager.loadKDString("取消授权成功。", "PayeeListPlugin_5", "fi-er-formplugin", new Object[0]));
            }

        }
    }

    /**
     * Returns null instead of throwing when the view is not a list view; every caller treats that
     * the same as an empty selection.
     */
    private ListSelectedRowCollection getListSelectedRows() {
        IFormView formView = this.getView();
        if (formView instanceof ListView) {
            ListView list = (ListView) formView;
            return list.getSelectedRows();
        }else {
            return null;
        }
    }

    /** 根据支付人的pk清除中间表关联数据 */
    private boolean deleteUseridByPayeeID(Object[] payeePkIds) {
        // With no ids nothing runs and false is returned, so gotoClearAuth then skips the isshare
        // reset.
        if (payeePkIds==null || payeePkIds.length<1){
            return false;
        }

        // Builds one "?" per id, so three ids give "delete from t_er_payeeuser where fid in
        // (?,?,?)". The ids are bound as parameters and the statement runs on the "er" route.
        StringBuilder deleteSQLSb = new StringBuilder("delete from ").append(USERID_TB_NAME).append(" where fid in (");
        for (int i = 0; i < payeePkIds.length; i++) {
            if (i > 0) {
                deleteSQLSb.append(',');
            }
            deleteSQLSb.append('?');
        }
        deleteSQLSb.append(')');
        return DB.execute(DBRoute.of(ER_DBKEY), deleteSQLSb.toString(), payeePkIds);
    }


    /** 获取付款人部门和公司，用于列表显示*/
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args)  {
        // 1.此事件在构建ListDataProvider时触发
        // 2.此数据提供器子类需实现getData方法，在此方法中填充行数据，并进行分页操作
        // 3.默认构建了分页ListDataProvider，调用父类方法即可
        super.beforeCreateListDataProvider(args);
        // Wraps the default paged provider so that each fetched page also fills payerDeptMap
        // before rows are returned. packageData, which runs for those same rows, depends on this.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int size) {
                // 此行数据会用来构建列表的渲染控件行数据，其中ID必须存在
                DynamicObjectCollection rows = super.getData(start, size);

                // A null page is passed on unchanged and leaves payerDeptMap untouched.
                if (rows==null) {
                    return null;
                }

                PayeeServiceHelper.getPayerDeptMap(rows,payerDeptMap);//获取付款人与部门和公司名称对应

                return rows;
            }
        });
    }

    /** 覆写packageData方法，用于格式化列表行记录中的字段数据*/
    @Override
    public void packageData(PackageDataEvent evt) {
        // 1.此方法在列表行数据填充重写，设置填充值，比如：格式化样式/转义字段值等
        // 2.如果已设置表格控件进行展示，则无法为新增列设置填充值
        // 3.此方法调用时机：列表显示、刷新、翻页等重新设置行数据时
        // 4.在同一次绘制中，此方法被调用的次数与ListDataProvider.getData获数据量对应
        super.packageData(evt);
        try {
            // The payerdept column shows the first value of the pair stored under the payer's
            // primary key, and the payercompany column shows the second. With no pair, the cell
            // keeps its default formatting.
            if (evt.getSource() instanceof ColumnDesc) {
                ColumnDesc columnDesc = (ColumnDesc) evt.getSource();
                if ("payerdept".equals(columnDesc.getFieldKey())) {
                    DynamicObject payer = evt.getRowData().getDynamicObject("payer");
                    Pair<String, String> pair = payerDeptMap.get(ErCommonUtils.getPk(payer));
                    if (pair != null) {
                        evt.setFormatValue(pair.getKey());
                    }

                }

                // 支付公司展示付款人公司
                if ("payercompany".equals(columnDesc.getFieldKey())) {
                    DynamicObject payer = evt.getRowData().getDynamicObject("payer");
                    Pair<String, String> pair = payerDeptMap.get(ErCommonUtils.getPk(payer));
                    if (pair != null) {
                        evt.setFormatValue(pair.getValue());
                    }
                }
            }
        }catch(Exception e){
            // Any failure while formatting a cell is logged at info level and swallowed, so one
            // bad row does not stop the list from drawing.
            logger.info("PayeeListPlugin.packageData error", e);
        }

    }

}
