/*
 * Restricts and defaults the project field on a bill's entry rows. During registration the class
 * hooks itself as the F7 listener of the project controls. Each lookup then resolves a user and a
 * company (from the bill on PC, from the parent view on mobile or plain forms) and hands the
 * filter to BeforeProjectF7SelectListener. A project id passed as a custom show parameter fills
 * rows on new data and on added rows. A change of entrycostcompany clears the row's project unless
 * the page-cache flag written by afterAddRow reads as true; each such change resets the flag.
 */
package kd.fi.er.formplugin.project;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeProjectF7SelectListener;

/**
 * 分录项目字段设置插件;applier/借款人
 * 清除非本公司相关的费用归属公司后，因为新添加分录时没有取到分录项目的值，但是清空操作是清除所有行的项目值，
 * 导致新添加的一行也被清除了。添加了isAfterAddRow，在afterAddRow方法将是新添加行标识，可以避免误清除
 */
public abstract class AbstractEntryProjectPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(AbstractEntryProjectPlugin.class);

	/**
	 * Model type of a PC bill form, compared case-insensitively in isPCBill.
	 */
	private static final String PC_BILL_FLAG = "bill";
	/**
	 * Page-cache key: afterAddRow stores "true" here, and propertyChanged skips clearing the
	 * project on the next entrycostcompany change, then resets it.
	 */
	private static final String IS_AFTERADDROW = "isAfterAddRow";
	
	/**
	 * Custom show-parameter key whose value, when present, becomes the default std_project of
	 * entry rows.
	 */
	protected static final String PARAM_PROJECT = "project";

	@Override
	public void registerListener(EventObject e) {
	    super.registerListener(e);
		// The control may be absent from a given form layout, so each lookup is null-checked
		// before this plugin is registered as its listener.
		BasedataEdit projectEdit = (BasedataEdit) this.getView().getControl("std_project");
		if (null != projectEdit) {
		    projectEdit.addBeforeF7SelectListener(this);
		}
		// std_project_comrule is wired only when ErCommonUtils reports XK mode.
		if(ErCommonUtils.isXkModeType()){
		    BasedataEdit  std_project_comrule =  (BasedataEdit) this.getView().getControl("std_project_comrule");
		    if (null != std_project_comrule) {
		        std_project_comrule.addBeforeF7SelectListener(this);
            }
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
	    // The event's row picks which entry row supplies the user when isFilterUserFromEntry is
	    // true; getFilterUserID returns 0 rather than null when no user is found.
	    Long userId = getFilterUserID(beforeF7SelectEvent.getRow());
        Long companyId = getCompanyID();
        // getCompanyID returns 0 when no company is set, so a non-positive id falls back to the
        // user's company; e.g. a blank company with user 100 filters by
        // CommonServiceHelper.getCompanyIdByUserId(100).
        if (companyId == null || companyId.compareTo(0L) <= 0) {
            companyId = CommonServiceHelper.getCompanyIdByUserId(userId);
        }
        if(!ErCommonUtils.isXkModeType()){
            BeforeProjectF7SelectListener.beforeProjectF7Select(beforeF7SelectEvent, companyId, userId);
        } else {
            // getMpmbizopregID yields null when the form lacks the field and 0 on mobile or for an
            // empty cell; only a positive id switches to the overload that also passes the
            // mpmbizopreg id.
            Long mpmbizopregID = getMpmbizopregID();
            if(mpmbizopregID !=null && mpmbizopregID.compareTo(0L) >0){
                BeforeProjectF7SelectListener.beforeProjectF7Select(beforeF7SelectEvent, companyId, userId, mpmbizopregID);
            }else{
                BeforeProjectF7SelectListener.beforeProjectF7Select(beforeF7SelectEvent, companyId, userId);
            }
        }

	}

	/**
	 * Bill models read the user from the bill itself; mobile and plain forms read it through the
	 * parent view.
	 */
	protected Long getFilterUserID(int rowIndex) {
		DynamicObject user;
		if (isPCBill())
			user = getUserFromBillModel(rowIndex);
		else {
			user = getUserFromMobAndFormModel(rowIndex);
		}
		if (user != null)
			return (Long) user.getPkValue();
		return 0L;
	}

	protected Long getCompanyID() {
		DynamicObject company = null;
		if (isPCBill()) {
			company = (DynamicObject) getModel().getValue("company");
		} else {
			// Non-bill forms read the company from the parent page's model; without a parent page
			// id the company stays null and 0 is returned.
			String pageID = getView().getFormShowParameter().getParentPageId();
			if (!StringUtils.isEmpty(pageID)) {
				company = (DynamicObject) getView().getViewNoPlugin(pageID).getModel().getValue("company");
			}
		}
		if (company != null)
			return (Long) company.getPkValue();
		return 0L;
	}

	protected Long getMpmbizopregID() {
        if (this.getView().getControl(getEntryMpmbizopregName()) == null) return null; // 表单没有该字段时返回null，走正常逻辑
        DynamicObject entrympmbizopreg = null; // 商业机构
	    boolean isPc = !(getView() instanceof IMobileView); //  是否为PC端
        if(isPc){
            // The row is the current row of expenseentryentity, not the F7 event's row, and only
            // PC views read it, so a mobile view always yields 0.
            int rowIndex = getModel().getEntryCurrentRowIndex("expenseentryentity"); //行
            entrympmbizopreg = (DynamicObject) getModel().getValue(getEntryMpmbizopregName(), rowIndex);
        }
        if (entrympmbizopreg != null)
            return (Long) entrympmbizopreg.getPkValue();
        return 0L;
    }

	private boolean isPCBill() {
		String modelType = getView().getFormShowParameter().getFormConfig().getModelType();
		return modelType.equalsIgnoreCase(PC_BILL_FLAG);
	}

	/**
	 * 从单据模型中获取过滤人员
	 */
	private DynamicObject getUserFromBillModel(int rowIndex) {
		IDataModel model = getModel();
		DynamicObject user;
		// With entry-level filtering the user comes from the given row and falls back to the
		// header applier when that cell is empty; otherwise the property is read from the header.
		if(isFilterUserFromEntry()){
			user = (DynamicObject)model.getValue(getFilterUserPropertyName(), rowIndex);
			if(user ==null){
				user = (DynamicObject)model.getValue("applier");
			}
		}else{
			user = (DynamicObject) model.getValue(getFilterUserPropertyName());
		}
		return user;
	}

	/**
	 * 从移动和表单视图中获取过滤人员
	 */
	private DynamicObject getUserFromMobAndFormModel(int rowIndex) {
		IDataModel model = getModel();
		DynamicObject user = null;
		if(isFilterUserFromEntry()){
			user = (DynamicObject)model.getValue(getFilterUserPropertyName(), rowIndex);
			// The applier fallback is read from the parent view's model, so this reassignment must
			// come before the null check.
			model = getView().getParentView().getModel();
			if(user ==null){
				user = (DynamicObject)model.getValue("applier");
			}
		}else{
			IFormView parentView = getView().getParentView();
			// Without a parent view no user is read and null is returned, which getFilterUserID
			// turns into 0.
			if(parentView !=null){
				model= parentView.getModel();
				user= (DynamicObject) model.getValue(getFilterUserPropertyName());
			}
		}
		return user;
	}
	
	/**
	 * Subclasses return TRUE to take the filter user from the entry row instead of the header.
	 */
	protected Boolean isFilterUserFromEntry(){
		return Boolean.FALSE;
	}
	
	/**
	 * 过滤人员属性名称
	 */
	protected String getFilterUserPropertyName() {
		return "applier";
	}

    /**
     * In XK mode the mpmc project-team service returns a list that is copied into a set; otherwise
     * pmgt's service is called with the user id as a string; a KDBizException yields an empty set.
     */
    private Set<Long> getProjectIDByUser(Long userID) {
        Object result = null;
        boolean type = ErCommonUtils.isXkModeType();
        logger.info("是否为星空旗舰版:"+type);
        try {
            if(type){
                result = DispatchServiceHelper.invokeBizService("mpmc", "mpm", "MPMProjectTeamService",
                        "getProjectTeamProjectsByUserId", new Object[] { userID });
                return new HashSet<>((List<Long>) result);
            }
            result = DispatchServiceHelper.invokeBizService("pmgt", "pmas", "ProjectService",
                    "getPermissionProjects", new Object[] { String.valueOf(userID) });
            return (Set<Long>) result;
        } catch (KDBizException e) {
            logger.error("调用项目云根据人员获取项目ID出错:",e);
            return  Collections.emptySet();
        }
    }

	@Override
	public void afterCreateNewData(EventObject e) {
		setProjectAfterCreateNewData();
	}
	
	/**
	 * 获取分录的标识名称
	 */
	protected abstract String getEntryNumOfProject();

	/**
	 * 获取商业机构- 分录字段
	 */
	protected String getEntryMpmbizopregName() {
	    return "entrympmbizopreg";
	}

	
	/**
	 * Overwrites std_project on every row that exists right after creation with the passed
	 * project; rows added later are handled by afterAddRow.
	 */
	protected void setProjectAfterCreateNewData(){
		Map<String , Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
		Object projectId = paraMap.get(PARAM_PROJECT);
		if(projectId !=null){
			IDataModel model = getModel();
			int entrySize = model.getEntryRowCount(getEntryNumOfProject());
			for(int i=0; i<entrySize; i++){
				model.setValue("std_project", projectId, i);
			}
		}
	}
	
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	String fieldName = e.getProperty().getName();
    	ChangeData[] valueSet = e.getChangeSet();
		// Only the first change entry's row is used, so a change spanning several rows clears just
		// that one row.
		int rowIndex = valueSet[0].getRowIndex();
		IPageCache pageCache = this.getPageCache();
    	// 费用归属公司修改
		if (fieldName.equalsIgnoreCase("entrycostcompany")){
			// 新添加行，不做处理。第一次添加后，第二次添加不是新行
			// Runs only while the flag does not parse as true; either way the key is then reset to
			// null, so only the first change after an add is skipped.
			if(!Boolean.parseBoolean(pageCache.get(IS_AFTERADDROW))){
				clearExpenseEntryProject(rowIndex);
			}
			pageCache.put(IS_AFTERADDROW, null);  // 清除标识
		}
    }
    
    /**
     * 清除非本公司相关的费用归属公司后，清除费用项目中的值
     * 
     * @param rowIndex
     *            当前行
     */
    protected void clearExpenseEntryProject(int rowIndex) {
        IDataModel model = getModel();
        // 项目
        Object project = model.getValue("std_project", rowIndex);
        // Returns early on an empty project, so setValue is called only to clear an existing
        // value.
        if (project == null)
            return;
        model.setValue("std_project", null, rowIndex);
    }
    
	/**
	 * 新增行时，项目带默认值
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		String entryName = e.getEntryProp().getName();
		Map<String , Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
		Object projectId = paraMap.get(PARAM_PROJECT);
		// Other entries, and bills opened without a project parameter, are ignored; the flag is
		// set only when this branch runs.
		if(projectId !=null && entryName.equals(getEntryNumOfProject())){
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			IDataModel model = getModel();
			for(RowDataEntity rowData : rowDataEntities){
				// Reads the new row's data entity directly; rows that already carry a project keep
				// it.
				Object project = rowData.getDataEntity().get("std_project");
				if(project==null){
					int index = rowData.getRowIndex();
					model.setValue("std_project", projectId, index);
				}
			}
			// Marks the add so that propertyChanged skips clearing on the next entrycostcompany
			// change.
			getPageCache().put(IS_AFTERADDROW, "true");
		}
	}
}
