package kd.fi.er.formplugin.mobile.tripreim.list;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.MobFilterSortInitArgs;
import kd.bos.list.IListView;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.mobile.CoreBaseBillListNew;
import kd.fi.er.formplugin.mobile.MobileListStateInfo;
import kd.fi.er.formplugin.mobile.MultiLang;

import org.apache.commons.lang3.StringUtils;

/**
 * 类说明 : 列表移动插件
 */
public class GridTripReimburseBillMobList extends CoreBaseBillListNew implements RowClickEventListener {

    /**移动端的差旅报销单表单id*/
    private static final String TRIP_REIMBURSE_BILL_GRID_MOB = "er_tripreim_grid_mb";

    private static Log log = LogFactory.getLog(GridTripReimburseBillMobList.class);

    //待办tab的状态
    private static final List<String> todoStateList = Collections.unmodifiableList(Lists.newArrayList(
            "A",
            "B",
            "C",
            "D",
            "E1",
            "F")
    );

    //已办tab的状态
    private static final List<String> didStateList = Collections.unmodifiableList(Lists.newArrayList(
            "E2",
            "G",
            "H",
            "I")
    );

    /**
     * Each entry pairs a tab key with its status codes and a localized caption. The caption text
     * is loaded once, while the class initializes.
     */
    private static final MobileListStateInfo todoStateInfo = new MobileListStateInfo("todotab", todoStateList, new MultiLang(getAuditMsg(),"TripReimburseList_0","fi-er-formplugin"));
    private static final MobileListStateInfo didStateInfo = new MobileListStateInfo("didtab", didStateList, new MultiLang(getCompleteMsg(),"TripReimburseList_1","fi-er-formplugin"));

    private static final List<MobileListStateInfo> stateInfoList;
    static {
        // This static block runs after the two state infos above, so the list never holds nulls;
        // the no-argument constructor depends on it.
        stateInfoList = Lists.newArrayListWithExpectedSize(2);
        stateInfoList.add(todoStateInfo);
        stateInfoList.add(didStateInfo);
    }

	/**
	 * The base class receives the tab/status definitions it should use.
	 */
	public GridTripReimburseBillMobList(List<MobileListStateInfo> stateInfoList) {
		super(stateInfoList);
	}
    public GridTripReimburseBillMobList() {
        this(stateInfoList);
    }

	@Override
	public void initialize(){
		// The base initialization runs first, then the in-progress tab is hidden.
		super.initialize();
		//隐藏移动端“处理中”tab
		this.getView().setVisible(Boolean.FALSE,"doingtab");
	}

	@Override
	public void mobFilterSortInit(MobFilterSortInitArgs args) {
		super.mobFilterSortInit(args);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String tabKeyPara = (String) parameter.getCustomParams().get("tabKey");
		// 打开待办时，不限制日期和状态
		if("todo".equals(tabKeyPara)) {
			FilterColumn billStatusColumn = args.getFilterColumn("billstatus");
			if (billStatusColumn != null) {
				// An empty array removes the column's default values, so the list is not limited
				// by status or business date.
				billStatusColumn.setDefaultValues(new Object[0]);
			}
			FilterColumn bizDateColumn = args.getFilterColumn("bizdate");
			if (bizDateColumn != null) {
				bizDateColumn.setDefaultValues(new Object[0]);
			}
			Map<String, Object> ctrl = new HashMap<String, Object>();
			// Setting "vi" to false on the control metadata hides the filter/sort control.
			ctrl.put("vi", false);//隐藏过滤排序控件
			this.getView().updateControlMetadata("mobfiltersortap",ctrl);
		}
	}

	/**
     * @param e
     * 列表上面最上面的按钮点击事件
     */
    @Override
    public void contextMenuClick(ContextMenuClickEvent e) {
        super.contextMenuClick(e);
        // The item key is compared case-insensitively.
        if(StringUtils.equalsIgnoreCase(e.getItemKey().toLowerCase(), "new_tripreimburse")) {
            Map<String, Object> paramMap = new HashMap<>();
            // Opens the grid mobile form, the same id as TRIP_REIMBURSE_BILL_GRID_MOB, for a new
            // bill.
            paramMap.put("formId", "er_tripreim_grid_mb");
            paramMap.put("formName", ResManager.loadKDString("差旅报销单", "GridTripReimburseBillMobList_1", "fi-er-formplugin"));
            paramMap.put("formType", "6");
            ShowPageUtils.showPage(paramMap, this);
        }
    }

    /**
     * @param e
     * 这里的作用是列表点击时，根据单据属性，跳转移动端的详情界面
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 取消默认打开单据，改为打开审批记录页面
        e.setCancel(true);
        BillShowParameter billShowParameter = e.getParameter();
        MobileListShowParameter mobparameter = (MobileListShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParam = new HashMap();
        // The bill's primary key is read as a Long and passed both as "billId" and to
        // getFormIdByBillPkId.
        Long billId = (Long)billShowParameter.getPkId();
        String formId = billShowParameter.getFormId();
        customParam.put("FormId", formId);
        customParam.put("Status", billShowParameter.getBillStatusValue());
        customParam.put("PageId", billShowParameter.getPageId());
        customParam.put("EntityName", this.getEntityName());
        // The mobile form id depends on the bill's billkind; see getFormIdByBillPkId.
        customParam.put("MobileFormId", this.getFormIdByBillPkId(billId));
        customParam.put("billId", billId);

        // The primary key is cleared on the original parameter after its values have been copied
        // into customParam.
        billShowParameter.setPkId((Object)null);
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setCustomParams(customParam);
        formShowParameter.setFormId("er_approvalrecord");
        // The caption comes from the bill's own form configuration, not from the approval-record
        // form.
        formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        //设置单据状态
        if (e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {
            // The status comes from the list's selected row, not from the event parameter.
            String billStatus = ((IListView)this.getView()).getCurrentSelectedRowInfo().getBillStatus();
            if (ErBillStatusEnum.C.toString().equals(billStatus) || ErBillStatusEnum.E.toString().equals(billStatus) ||
            ErBillStatusEnum.F.toString().equals(billStatus) || ErBillStatusEnum.G.toString().equals(billStatus) ||
            ErBillStatusEnum.H.toString().equals(billStatus) || ErBillStatusEnum.I.toString().equals(billStatus)) {
                // Only the listed statuses switch the event's parameter to AUDIT; every other
                // status leaves it unchanged.
                e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
            }
        }
        // Only the approval-record page is shown; the bill form itself was cancelled above.
        this.getView().showForm(formShowParameter);
    }

    @Override
    protected String getEntityName() {
        return "er_tripreimbursebill";
    }

    protected String getFormIdByBillPkId(Long billPkValue) {
        // Only id and billkind are loaded, read through the cache.
        DynamicObject tripReimburseBillDO = BusinessDataServiceHelper.loadSingleFromCache(billPkValue, "er_tripreimbursebill", "id, billkind");
        String billKind  = tripReimburseBillDO.getString("billkind");
        String formId = "";
        // A billkind of "0" maps to er_tripreimbursebill_mob. Any other value, including null,
        // maps to the grid mobile form.
        if (StringUtils.equals(billKind, "0")) {
        	formId = "er_tripreimbursebill_mob";
        }else{
        	formId = TRIP_REIMBURSE_BILL_GRID_MOB;
        }
        return formId;
    }

    private static String getAuditMsg() {
    	// Caption of the to-do tab, loaded under resource key TripReimburseList_0.
    	return ResManager.loadKDString("报销中", "TripReimburseList_0", "fi-er-formplugin");
    }

    private static String getCompleteMsg() {
    	// Caption of the done tab, loaded under resource key TripReimburseList_1.
    	return ResManager.loadKDString("已完成", "TripReimburseList_1", "fi-er-formplugin");
    }
}
