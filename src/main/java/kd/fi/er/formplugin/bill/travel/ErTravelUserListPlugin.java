/*
 * Backs a mobile user picker over the bos_user entity, feeding a custom control named
 * customcontrolap with a home page, drill-down pages per organization and search results instead
 * of the standard list binding. cacheInitFilter runs first: it gathers the consignors and the
 * org-filtered users into the page cache key mobileListIdRange and initializes the org tree root.
 * getHomeData, getPageData and query then depend on that range and root. The page cache also holds
 * the consignors, one JSON page per org id, the resolved order-by and a pending selection under
 * choose_userOrg. On confirm, the selected rows go back to the parent view, after a confirmation
 * when the base currency would change.
 */
package kd.fi.er.formplugin.bill.travel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.mobilelist.AbstractBaseMobListPlugin;
import kd.bos.entity.mobilelist.MobileListPluginUtils;
import kd.bos.entity.mobilelist.OrgMobileTree;
import kd.bos.entity.pojo.MobileUserF7PageTypeEnum;
import kd.bos.entity.pojo.OrganizationDTO;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.EntrustReimburseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.bill.travel.dto.ErUserF7PageConfig;
import kd.fi.er.formplugin.bill.travel.dto.ErUserInfo;
import kd.fi.er.formplugin.bill.travel.dto.UserF7DTO;

/**
 * 差旅人员列表插件
 */
public final class ErTravelUserListPlugin extends AbstractBaseMobListPlugin {
    /**
     * Text for the placeholder root node with id "0" that cacheInitFilter creates when the org
     * tree gives no root id but there are users to show.
     */
    private final String NO_ORG_NAME = ResManager.loadKDString("未分配部门", "UserListPlugin_0", "bos-designer-plugin", new Object[0]);

    @Override
    protected String getEntityNumber() {
        return "bos_user";
    }

    /**
     * Returns the set of user ids that the list may show. Boolean.FALSE.equals means only an
     * explicit false takes the first branch; a missing or true userOnly takes the second branch,
     * which never includes consignors.
     */
    @Override
    protected Set<Long> cacheInitFilter() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (Boolean.FALSE.equals(formShowParameter.getCustomParam("userOnly"))){
            Set<Long> userIds = getConsigner();
            // In consigner-only mode the id range is just the consignors, and no filters or org
            // tree are set up, so getHomeData leaves the root org empty.
            if (this.onlyConsigner()){
                getPageCache().put("mobileListIdRange", SerializationUtils.toJsonString(userIds));
            }else {
                Object customFilterParam = formShowParameter.getCustomParam("UserEditCustomFilter");
                this.addFilter(MobileListPluginUtils.analysisCustomParam(customFilterParam));

                //过滤条件里加入人员所属部门参数
                List<Object> paramOrgList = (List)this.getView().getFormShowParameter().getCustomParam("orgList");
                // Custom parameter orgList narrows users to those with a department entry in the
                // given orgs; a null or empty list adds no department filter.
                if (paramOrgList != null && paramOrgList.size()>0){
                    this.addFilter(new QFilter("entryentity.dpt", "in", convertType(paramOrgList)));
                }

                // initOrgId must be a numeric string; Long.valueOf throws NumberFormatException on
                // null or non-numeric text.
                Long rootOrgId = Long.valueOf((String)this.getView().getFormShowParameter().getCustomParam("initOrgId"));
                Set<Long> users = this.cacheIdRange(true, "entryentity.dpt");
                // Consignors and org-range users are merged into one cached range, so either kind
                // can be found by the id filter that query applies to every read.
                userIds.addAll(users);
                getPageCache().put("mobileListIdRange", SerializationUtils.toJsonString(userIds));

                // 初始化组织树
                OrgMobileTree orgTree = this.getOrgTree();
                TreeNode rootNode = orgTree.initialize(rootOrgId, this.getCacheOrgIdRange(),false);
                // Example: the tree finds no root but three users are in range, so the root
                // becomes id "0" with NO_ORG_NAME. getPageOrgData(0) then lists no orgs, and
                // getPageUserData(0) lists users without department entries.
                if (StringUtils.isBlank(rootNode.getId()) && !userIds.isEmpty()) {
                    rootNode.setId(Long.toString(0L));
                    rootNode.setText(NO_ORG_NAME);
                }
                orgTree.cacheRootNode();
            }
            return userIds;
        }else {
            Object customFilterParam = formShowParameter.getCustomParam("UserEditCustomFilter");
            this.addFilter(MobileListPluginUtils.analysisCustomParam(customFilterParam));

            //过滤条件里加入人员所属部门参数
            List<Object> paramOrgList = (List)this.getView().getFormShowParameter().getCustomParam("orgList");
            if (paramOrgList != null && paramOrgList.size()>0){
                this.addFilter(new QFilter("entryentity.dpt", "in", convertType(paramOrgList)));
            }

            // Same steps as above without consignors. The users from cacheIdRange only decide
            // whether the placeholder root is needed and are not put into the returned set.
            Long rootOrgId = Long.valueOf((String)this.getView().getFormShowParameter().getCustomParam("initOrgId"));
            Set<Long> users = this.cacheIdRange(true, "entryentity.dpt");

            // 初始化组织树
            OrgMobileTree orgTree = this.getOrgTree();
            TreeNode rootNode = orgTree.initialize(rootOrgId, this.getCacheOrgIdRange(),false);
            if (StringUtils.isBlank(rootNode.getId()) && !users.isEmpty()) {
                rootNode.setId(Long.toString(0L));
                rootNode.setText(NO_ORG_NAME);
            }
            orgTree.cacheRootNode();

            // Returns an empty set, unlike the other branch, which returns the merged consignor
            // and org ids.
            return new HashSet<>(2);
        }

    }

    @Override
    protected List<Long> getExcludeIds() {
        // Nothing is excluded; a new mutable list is returned on each call.
        List<Long> ids = new ArrayList<>(4);
        return ids;
    }

    @Override
    protected void afterCreateNewMobData(EventObject e) {
        super.afterCreateNewMobData(e);
    }

    /**
     * 加载移动端自定义控件数据
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // If the control is absent, the home data is still built, but nothing is sent to the
        // client.
        CustomControl customcontrol = this.getControl("customcontrolap");

        UserF7DTO finalUserF7PageDTO = getHomeData();
        // Image URLs are prefixed only after getHomeData returns, so a page copy cached by
        // getPageData keeps raw paths and is not prefixed twice on a later visit.
        buildUserImageUrl(finalUserF7PageDTO);
        Optional.ofNullable(customcontrol).ifPresent(m -> m.setData(finalUserF7PageDTO));
    }

    /**
     * 处理前端自定义控件交互事件（客户端事件）
     *
     * @param e 事件对象
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Event names come from the client as written, including "confrim"; any other name falls
        // to default and sends nothing.
        String eventName = e.getEventName();
        String args = e.getEventArgs();

        UserF7DTO userF7PageDTO = null;
        switch (eventName) {
            // 搜索
            case "search":
                // Search runs query in search mode, which adds the structure-view and part-time
                // filters that org pages do not use.
                Collection<ErUserInfo> employeePositions = this.query(getSearchFilter(args), true);
                userF7PageDTO = new UserF7DTO();
                userF7PageDTO.setSearchData(employeePositions);
                break;
            case "org":
                if (StringUtils.isBlank(args)) {
                    return;
                }
                // args must be a numeric org id; Long.parseLong throws on anything else, while
                // blank args were already ignored above.
                long orgId = Long.parseLong(args);
                // 选择根组织时返回首页数据
                if (String.valueOf(orgId).equals(this.getOrgTree().getRootNode().getId())) {
                    // Choosing the root org rebuilds the full home page, consignors included,
                    // rather than a plain org page.
                    userF7PageDTO = getHomeData();
                }
                else {
                    userF7PageDTO = getPageData(orgId);
                }
                break;
            case "close":
                this.getView().close();
                break;
            case "confrim":
                if (StringUtils.isBlank(args)) {
                    this.getView().close();
                    return;
                }
                // args is a JSON array of selected rows; when userOnly is false each row is read
                // as an object with "id" and "dptId" keys.
                JSONArray ids = JSONObject.parseArray(args);

                if (Boolean.FALSE.equals(this.getView().getFormShowParameter().getCustomParam("userOnly"))){
                    // 选择后其他字段的数据处理
                    JSONObject userOrg = (JSONObject) ids.get(0);
                    userOrg.getLong("id");
                    Long org = userOrg.getLong("dptId");
                    Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(org);
                    Long CostCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(true, org);

                    IDataModel parentModel = this.getView().getParentView().getModel();
                    Long currencyId = ErCommonUtils.getPk(parentModel.getValue("currency"));
                    Long newCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, CostCompanyId);

                    // Example: the parent bill has currency 1 and the department gives base
                    // currency 2, so the selection is parked in the page cache and a confirm is
                    // shown. If the parent currency is null or also 2, the rows go straight back
                    // to the parent.
                    if (currencyId != null && !currencyId.equals(newCurrencyId)){
                        this.getPageCache().put("choose_userOrg",args);
                        // The callback id "confrim" must match the check in confirmCallBack, or
                        // the parked selection is never returned.
                        this.getView().showConfirm(ResManager.loadKDString("变更申请人将导致本位币改变，已填写信息将清空。是否确认切换？", "ChangeMainOrgUtil_3", "fi-er-business", new Object[0]),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confrim", this));
                        return;
                    }
                }

                // The parsed array is returned to the parent as received from the client, with no
                // lookup of the user records.
                this.getView().returnDataToParent(ids);
                this.getView().close();
                break;
            default:
                break;
        }
        // Only search and org produce a page. The page type is overwritten with the event name, so
        // a root-org home page goes out as "org", not "init".
        if (userF7PageDTO != null) {
            userF7PageDTO.setPageType(eventName);
            CustomControl customcontrol = this.getControl("customcontrolap");

            UserF7DTO finalUserF7PageDTO = userF7PageDTO;
            buildUserImageUrl(finalUserF7PageDTO);
            Optional.ofNullable(customcontrol).ifPresent(m -> m.setData(finalUserF7PageDTO));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if ("confrim".equals(messageBoxClosedEvent.getCallBackId())) {
            // The parked selection is removed before the result is checked, so Cancel discards it
            // and leaves the picker open.
            String args = this.getPageCache().get("choose_userOrg");
            this.getPageCache().remove("choose_userOrg");

            // Only Yes with non-empty parked data returns the rows; the comparison is done on the
            // result's int values.
            if (MessageBoxResult.Yes.getValue() == messageBoxClosedEvent.getResult().getValue()&& StringUtils.isNotEmpty(args)) {
                //确认
                JSONArray ids =JSONObject.parseArray(args);
                this.getView().returnDataToParent(ids);
                this.getView().close();
            }
        }
    }

    /**
     * 获取默认首页数据
     *
     * @return {@link UserF7DTO}
     */
    private UserF7DTO getHomeData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        UserF7DTO userF7Entity = new UserF7DTO();
        // Consigner-only mode sends just the picker config. Otherwise the initOrgId page is used,
        // and any changes made below are not written back into its cached JSON, because
        // getPageData stored it before returning.
        if (onlyConsigner()){
            userF7Entity.setConfig(getUserF7Config());
        }else {
            String rootNodeId = this.getOrgTree().getRootNode().getId();
            userF7Entity = getPageData("0".equals(rootNodeId) ? 0L : Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("initOrgId")));
        }

        if (Boolean.FALSE.equals(formShowParameter.getCustomParam("userOnly"))) {
            // Only consignors' non-part-time entries are read, so each consignor normally appears
            // once rather than once per part-time department.
            QFilter filter = new QFilter("id", "in", getConsigner());
            filter.and("entryentity.ispartjob", QCP.equals, "0");
            Collection<ErUserInfo> consignors = query(filter, false);

            //把自己从被委托人里去掉，放到myself属性里
            Collection<ErUserInfo> myself = consignors.stream().filter(x -> String.valueOf(RequestContext.get().getCurrUserId()).equals(x.getId())).collect(Collectors.toList());
            consignors.removeIf(m -> String.valueOf(RequestContext.get().getCurrUserId()).equals(m.getId()));
            // Outside consigner-only mode the current user is dropped from consignors and not set
            // as myself; they can still appear in org member lists.
            if (this.onlyConsigner()){
                userF7Entity.setMyself(myself);
            }
            userF7Entity.setConsignors(consignors);

            List<Object> paramOrgList = (List)this.getView().getFormShowParameter().getCustomParam("orgList");
            // Without an orgList parameter the consignor list is blanked in normal mode, so the
            // home page shows only org data.
            if ((paramOrgList == null || paramOrgList.size() == 0) && !this.onlyConsigner()){
                userF7Entity.setConsignors(new ArrayList<>(0));
            }

        }

        OrganizationDTO root = new OrganizationDTO();
        // No tree was initialized in consigner-only mode, so the root org is sent with no id or
        // name.
        if (!onlyConsigner()){
            TreeNode rootNode = this.getOrgTree().getRootNode();
            root.setId(rootNode.getId());
            root.setName(rootNode.getText());
        }
        userF7Entity.setRootOrg(root);

        // Marks the DTO as the initial page; customEvent replaces this with the event name when it
        // resends a home page.
        userF7Entity.setPageType("init");
        return userF7Entity;
    }

    /**
     * Left empty so that list data reaches the client only through the custom control.
     */
    protected void bindData(Object param) {
        //只是重写父类方法
    }

    /**
     * Pages are cached per org under the decimal id, e.g. org 1001 under key "1001". Later visits
     * deserialize a fresh copy instead of querying again, so org and member changes made while the
     * picker is open are not seen.
     */
    private UserF7DTO getPageData(long orgId) {
        String cache = this.getPageCache().get(Long.toString(orgId));

        if (StringUtils.isNotBlank(cache)) {
            return SerializationUtils.fromJsonString(cache, UserF7DTO.class);
        }

        UserF7DTO userF7PageDTO = new UserF7DTO();
        userF7PageDTO.setConfig(getUserF7Config());
        userF7PageDTO.setPageType(MobileUserF7PageTypeEnum.ORG_PAGE.getType());

        userF7PageDTO.setOrgs(getPageOrgData(orgId));
        userF7PageDTO.setMembers(getPageUserData(orgId));

        getPageCache().put(Long.toString(orgId), SerializationUtils.toJsonString(userF7PageDTO));
        return userF7PageDTO;
    }

    /**
     * 获取页面所需的组织信息
     *
     * @param orgId 组织id
     * @return org data
     */
    private List<OrganizationDTO> getPageOrgData(long orgId) {
        // Org 0 is the placeholder root, which has no child orgs.
        if (orgId == 0L) {
            return new ArrayList<>(0);
        }

        OrgMobileTree orgTree = this.getOrgTree();
        // Child nodes are limited to the cached org range; for the root itself, the children held
        // by the root node are used instead of this query result.
        List<TreeNode> treeNodeList = orgTree.query(orgId, this.getCacheOrgIdRange());

        TreeNode rootNode = orgTree.getRootNode();
        String rootOrgId = rootNode.getId();
        if (Objects.equals(rootOrgId, Long.toString(orgId))) {
            orgTree.cacheRootNode();
            treeNodeList = rootNode.getChildren();
        }

        // A leaf org can give null children, which becomes an empty list rather than an error.
        if (treeNodeList == null) {
            return new ArrayList<>(0);
        }
        List<OrganizationDTO> result = new ArrayList<>(treeNodeList.size());

        for (TreeNode treeNode : treeNodeList) {
            OrganizationDTO orgDTO = new OrganizationDTO();
            orgDTO.setId(treeNode.getId());
            orgDTO.setName(treeNode.getText());
            orgDTO.setLongNumber(treeNode.getLongNumber());
            // hc: 是否包含其他子节点
            orgDTO.setHc(treeNode.getChildren() != null);
            // hp: 是否包含父节点
            orgDTO.setHp(StringUtils.isNotBlank(treeNode.getParentid()));

            result.add(orgDTO);
        }
        return result;
    }

    /**
     * 获取页面所需的人员信息
     *
     * @param orgId 组织id
     * @return user data
     */
    private Collection<ErUserInfo> getPageUserData(long orgId) {
        QFilter filter;
        // The placeholder org lists users that have no department entry rows at all.
        if (orgId == 0L) {
            filter = QFilter.isNull("entryentity");
        }
        else {
            // An org outside the cached range returns no members without a database query.
            if (!getCacheOrgIdRange().contains(orgId)) {
                return Collections.emptyList();
            }

            // Org pages use non-search mode, so part-time entries in this department are listed as
            // well.
            filter = new QFilter("entryentity.dpt", QCP.equals, orgId);
        }
        return query(filter, false);
    }

    @Override
    protected Object query(QFilter filter) {
        // Routes the base class's query through search mode, with the structure-view and part-time
        // filters.
        return query(filter, true);
    }

    /**
     * Builds the select list and filters, then maps the result rows into ErUserInfo via the
     * four-argument query.
     */
    private Collection<ErUserInfo> query(QFilter filter, boolean isSearchEvent) {
        //获取可查询的字段
        StringJoiner selectFields = new StringJoiner(",");
        String nameProperty = getNameProperty();
        selectFields.add(nameProperty);
        // The aliases position, ispartjob, dptId and isincharge are read back by these names when
        // rows are mapped.
        selectFields.add("id,picturefield,entryentity.position position,entryentity.ispartjob ispartjob, entryentity.dpt.id dptId, entryentity.isincharge isincharge");

        QFilter commonQfilter = new QFilter("enable", QCP.equals, "1");
        // FALSE means department names pass through unchanged; only the subfullname display option
        // switches this to TRUE.
        Boolean isSubFullName = null;
        isSubFullName = Boolean.FALSE;
        String orgNameDisplayPro = MobileListPluginUtils.getOrgNameDisplayPro(this.getView(), "bos_user");
        //是否关联组织架构表，这里指的是中间表（前缀为structure.）
        boolean joinStructureTable = false;
        // subfullname falls through into fullname on purpose: both read the structure table's full
        // name, and subfullname then keeps only the last two segments in getSubFullName.
        switch (orgNameDisplayPro) {
            // 组织简称
            case "simplename":
                selectFields.add("entryentity.dpt.simplename orgName");
                break;
            // 组织子集全名
            case "subfullname":
                isSubFullName = Boolean.TRUE;
                // 全名和子集全名规则统一显示结构表fullname
            case "fullname":
                selectFields.add("entryentity.dpt.structure.fullname orgName");
                joinStructureTable = true;
                break;
            // 组织名称
            default:
                selectFields.add("entryentity.dpt.name orgName");
                break;
        }

        //首页已经加入组织的过滤条件
        QFilter idRange = new QFilter("id", QCP.in, this.getCacheIdRange());
        if (isSearchEvent){

            // Only in search mode, and only when the structure table is joined, are rows limited
            // to structure entries whose view equals 1.
            if (joinStructureTable) {
                //过滤出组织架构相同版本的用户
                QFilter viewFilter = new QFilter("entryentity.dpt.structure.view", QCP.equals, 1L);
                commonQfilter = commonQfilter.and(viewFilter);
            }

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // A missing userOnly parameter counts as true, so search then keeps only non-part-time
            // entries.
            boolean userOnly= (boolean)customParams.getOrDefault("userOnly",true);
            if (userOnly){
                commonQfilter.and("entryentity.ispartjob", QCP.equals, "0");
            }
        }
        // The caller's filter, the id range and the common filters must all match.
        QFilter[] qFilters = {filter, idRange, commonQfilter};

        return this.query(qFilters, selectFields.toString(), nameProperty,isSubFullName);
    }

    private Collection<ErUserInfo> query(QFilter[] filters, String selectFields, String nameProperty, Boolean isSubFullName) {
        DynamicObjectCollection userObjCol = QueryServiceHelper.query(getEntityNumber(), selectFields, filters, getOrderBy());
        // Both paths return a mutable ArrayList, which getHomeData relies on when it calls
        // removeIf on the consignor list.
        if (CollectionUtils.isEmpty(userObjCol)) {
            return new ArrayList<>(0);
        }
        List<ErUserInfo> userDTOList = new ArrayList<>(userObjCol.size());
        for (DynamicObject userObj : userObjCol) {
            ErUserInfo userDTO = new ErUserInfo();
            userDTO.setId(userObj.getString("id"));
            userDTO.setName(userObj.getString(nameProperty));
            userDTO.setHeadUrl(userObj.getString("picturefield"));
            if (isSubFullName != null)
            {
                // isSubFullName is never null here, so the department text is always set from the
                // orgName alias.
                userDTO.setDpt(getSubFullName(userObj.getString("orgName"), isSubFullName));
            }
            userDTO.setDptId(userObj.getString("dptId"));
            userDTO.setIsincharge(userObj.getString("isincharge"));
            userDTO.setPosition(userObj.getString("position"));

            userDTOList.add(userDTO);
        }
        return userDTOList;
    }

    /**
     * 获取查询结果排序规则
     *
     * @return 排序字段
     */
    @Override
    protected String getOrderBy() {
        // A sort order from the base class wins; only a blank one falls back to the order
        // configured on the PC list form.
        String orderBy = super.getOrderBy();
        if (StringUtils.isBlank(orderBy)) {
            orderBy = getListFormOrderBy();
        }
        return orderBy;
    }

    /**
     * 获取pc端人员界面排序规则
     *
     * @return OrderBy string
     */
    private String getListFormOrderBy() {
        // A non-blank order-by is cached per page. An empty result is also stored, but it fails
        // this check, so it is worked out again on each call.
        String orderBy = getPageCache().get("orderBy");
        if (StringUtils.isNotBlank(orderBy)) {
            return orderBy;
        }
        try {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(getEntityNumber());
            FormMetadata detailForm = (FormMetadata) MetadataDao.readRuntimeMeta("68bde9ca00000eac", MetaCategory.Form);
            // 根据列表设计获取排序规则
            BasedataFormAp rootAp = (BasedataFormAp) detailForm.getRootAp();
            List<ControlAp<?>> items = rootAp.getListMeta().getItems();
            StringJoiner orderByFields = new StringJoiner(",");
            // Each list column whose order is not NotOrder adds "fullFieldName sortType" in column
            // order, joined by commas.
            for (ControlAp<?> item : items) {
                if (item instanceof ListColumnAp){
                    ListColumnAp listColumnAp = (ListColumnAp) item;
                    String sortType = listColumnAp.getOrder();
                    if (!Objects.equals(SortType.NotOrder.name(), sortType)) {
                        orderByFields.add(getFullFieldName(dataEntityType,listColumnAp.getListFieldId()) + " " + sortType);
                    }
                }
            }
            orderBy = orderByFields.toString();
        }
        catch (Exception e) {
            orderBy = "sortnumber,number";
            log.error("获取人员列表排序字段发生异常。", e);
        }

        getPageCache().put("orderBy", orderBy);
        return orderBy;
    }

    /**
     * 获取表体字段的全名称
     *
     * @param dataEntityType 主实体类型
     * @param listFieldId    字段id
     * @return fullName
     */
    private String getFullFieldName(MainEntityType dataEntityType, String listFieldId) {
        // Resolves the list column's field id against the bos_user type into the full name used in
        // the order-by string.
        FilterField filterField = FilterField.create(dataEntityType, listFieldId);
        return filterField.getFullFieldName();
    }

    /**
     * 获取部门子集全名
     *
     * @param fullName 长名称
     * @param extendOrgName 是否只保留最后两级名称
     * @return orgName
     */
    private String getSubFullName(String fullName, Boolean extendOrgName) {
        // Example: "A_B_C_D" gives "C_D", while "A_B" and null come back unchanged; with
        // extendOrgName false the name is never trimmed.
        if (extendOrgName && fullName != null) {
            String[] names = fullName.split("_");
            return names.length < 3 ? fullName : names[names.length - 2] + "_" + names[names.length - 1];
        }
        return fullName;
    }



    /**
     * 获取UserF7Config
     *
     * @return userF7Config
     */
    private ErUserF7PageConfig getUserF7Config() {
        // Multi-select and preselected ids come from the base config; userOnly defaults to true
        // when the parameter is absent.
        Map<String, Object> config = this.getConfig();

        ErUserF7PageConfig userF7PageConfig = new ErUserF7PageConfig();
        userF7PageConfig.setMulti((Boolean) config.get("isMulti"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        boolean userOnly= (boolean)customParams.getOrDefault("userOnly",true);

        userF7PageConfig.setUserOnly(userOnly);

        userF7PageConfig.setSelected((Collection) config.get("selected"));
        return userF7PageConfig;
    }

    @Override
    protected String getDataListKey() {
        return "userlist";
    }

    @Override
    protected String getBizExtCaseNumber() {
        return "kd.bos.base.mobile.AbstractUserMobileExtendHandler";
    }

    /**
     * 构造人员查询过滤器，按编码、名称、手机号进行like匹配，各条件之间为或关系
     *
     * @param searchText textBoxSearch search word
     * @return QFilter
     */
    private QFilter getSearchFilter(String searchText) {
        // Number, name and phone are OR-ed together, so the order of iteration over the HashSet
        // does not change the result.
        Set<String> customSearchProperties = new HashSet<>(8);
        customSearchProperties.add("number");
        customSearchProperties.add("name");
        // 添加手机号筛选
        customSearchProperties.add("phone");

        String queryKey;
        Object queryType = SystemParamServiceHelper.getBillParameter(getEntityNumber(), "searchtype");
        // Example: with searchtype "2", "zh" becomes "zh%" and matches only values starting with
        // it; otherwise "%zh%" matches anywhere.
        if ("2".equals(queryType)) {
            //前缀搜索
            queryKey = searchText + "%";
        }else{
            //模糊搜索
            queryKey = "%" + searchText + "%";
        }

        QFilter filter = null;
        for (String property : customSearchProperties) {
            QFilter proFilter = QFilter.like(property, queryKey);
            if (filter == null) {
                filter = proFilter;
            }
            else {
                filter = filter.or(proFilter);
            }
        }
        return filter;
    }

    /**
     * 将选中的人员id转换为人员信息，部门id取自参数org
     *
     * @param selectedIds 人员id
     * @return 人员信息
     */
    @Override
    protected Object convertSelected(List<Long> selectedIds) {
        // Every selected id gets the same department, taken from the org parameter, or an empty
        // string when it is absent.
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        String orgId = (org == null ? "" : org.toString());

        return selectedIds.stream().map(m -> {
            ErUserInfo userInfo = new ErUserInfo();
            userInfo.setId(m.toString());
            userInfo.setDptId(orgId);
            return userInfo;
        }).collect(Collectors.toList());
    }

    private boolean onlyConsigner(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A missing onlyConsigner parameter means false.
        return formShowParameter.getCustomParam("onlyConsigner")==null ? false : (boolean)formShowParameter.getCustomParam("onlyConsigner");
    }

    /**
     * Consignors are looked up once per page and cached as JSON; later calls return the cached set
     * parsed by fastjson.
     */
    private Set<Long> getConsigner(){
        String cachedConsignors = this.getPageCache().get("consignors");
        if (StringUtils.isNotEmpty(cachedConsignors)){
            return JSONObject.parseObject(cachedConsignors,Set.class);
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The bill type is the entity name of the parent page's model, read through the parent
        // view without its plugins.
        IDataModel parentModel = this.getView().getViewNoPlugin(formShowParameter.getParentPageId()).getModel();
        String billtype = parentModel.getDataEntityType().getName();

        // Only an explicit userOnly false loads consignors; otherwise an empty set is returned and
        // nothing is cached.
        if (Boolean.FALSE.equals(formShowParameter.getCustomParam("userOnly"))){
            Set<Long> consignors = EntrustReimburseUtils.addConsignor(RequestContext.get().getCurrUserId(),billtype);
            getPageCache().put("consignors", JSONObject.toJSONString(consignors));
            return consignors;
        }

        return new HashSet<>(0);
    }

    /**
     * 构建用户图片的完整URL
     *
     * 该方法用于将用户DTO中的相对头像URL转换为完整的图片URL
     * 它首先检查userF7DTO是否为null，如果不是，则获取用户成员的头像URL，
     * 并将其与基础图片URL结合，形成完整的图片URL
     *
     * @param userF7DTO 用户F7数据传输对象，包含用户成员信息
     */
    private void buildUserImageUrl(UserF7DTO userF7DTO) {
        if(userF7DTO == null){
            return;
        }
        // One prefix is built for the whole DTO and put in front of each stored head path. All
        // four collections must be non-null for this to complete.
        String imageFullUrl= UrlService.getCheckAuthImageUrl("");
        userF7DTO.getMembers().stream().forEach(m->m.setHeadUrl(imageFullUrl+m.getHeadUrl()));
        userF7DTO.getSearchData().stream().forEach(m->m.setHeadUrl(imageFullUrl+m.getHeadUrl()));
        userF7DTO.getMyself().stream().forEach(m->m.setHeadUrl(imageFullUrl+m.getHeadUrl()));
        userF7DTO.getConsignors().stream().forEach(m->m.setHeadUrl(imageFullUrl+m.getHeadUrl()));
    }
}
