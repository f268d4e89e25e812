/*
 * Builds a selection dialog from the parent page's invoice rows and hands the user's choice back
 * to that parent. It copies the parent's "invoiceentry" rows into its own "invoiceentry" grid,
 * sorted by the fields passed in "orderbyfields". Rows already flagged "ismapexpense" are left out
 * unless "containselected" is true. On confirm it reads the parent's focused "tripentry" row and
 * its selected "entryentity" sub-rows as DetailExpenseModel objects, and collects the ids of the
 * invoices ticked here. It returns both to the parent and closes. The parent view is looked up by
 * parent page id on every load and confirm, and toggling "containselected" reloads the list.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EmbedSubEntryGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.builder.SortBuilder;
import kd.fi.er.common.utils.DetailExpenseModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 选择发票下单页面
 */
public class InvoiceSelectFormPlugin extends AbstractBillPlugIn {

    private static final Log log = LogFactory.getLog(InvoiceSelectFormPlugin.class);

    /**
     * Registers btnok as a click source; without it click() never sees the confirm button.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //添加确定按钮事件
        addClickListeners("btnok");
    }

    @Override //加载数据
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // When the opener passes no "containselected" value, every parent invoice is shown; a
        // value that is not a Boolean fails this cast.
        boolean containSelected = (boolean) customParams.getOrDefault("containselected", true);
        //更新发票选择列表
        loadInvoiceEntry(containSelected);
    }

    /**
     * Runs after data is bound, so the filter panel visibility and the confirm caption apply to
     * the view that is already built.
     */
    @Override
    public void afterBindData(EventObject e) {
        //显示过滤条件面板
        showFilter();
        //显示确认按钮名称
        showControlName();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Only the confirm button is handled; other clicks just reach the superclass.
        if ("btnok".equals(source.getKey())) {
            //获取父页面队象
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            //获取父页面实体
            IDataModel parentModel = parentView.getModel();
            //获取页签
            EntryGrid selectCard_parent = parentView.getControl("tripentry");
            //获取页签的状态
            AbstractGrid.GridState entryState = selectCard_parent.getEntryState();
            //获取选中的页签行索引
            int parentIndex = entryState.getFocusRow();
            //获取选中的行索引
            int[] selectRows_parent = parentView.<EmbedSubEntryGrid>getControl("entryentity").getSelectRows();
            log.info("parentIndex : " + parentIndex + ",selectRows_parent : " + Arrays.toString(selectRows_parent));
            //定义费用模型集合
            List<DetailExpenseModel> expenseModels = new ArrayList<>(selectRows_parent.length);
            // Each selected sub-row is read under the focused trip row, e.g. focus row 1 and
            // selected rows [0, 2] give two models, for entryentity rows 0 and 2 of trip row 1.
            for (int index = 0; index < selectRows_parent.length; index++) {
                int rowIndex = selectRows_parent[index];
                DetailExpenseModel expenseModel = new DetailExpenseModel(parentModel.getEntryRowEntity("entryentity", rowIndex, parentIndex), rowIndex, parentIndex);
                expenseModels.add(expenseModel);
            }
            //获取当前页面视图
            IFormView view = this.getView();
            //获取当前页面模型
            IDataModel model = this.getModel();
            //获取发票分录
            EntryGrid control = view.getControl("invoiceentry");
            //获取选中的发票行索引
            int[] selectRows = control.getSelectRows();
            //定义发票ID集合
            Set<Long> selectedInvoiceIds = new HashSet<>(selectRows.length);
            // With no invoice ticked the set stays empty and is still returned, so the parent
            // receives the expense models without invoice ids.
            if (selectRows.length != 0) {
                //获取发票实体
                DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
                for (int selectRow : selectRows) {
                    //获取选中的发票
                    DynamicObject invoiceObject = invoiceEntry.get(selectRow);
                    //获取发票ID
                    long id = invoiceObject.getLong("id");
                    //添加发票ID
                    selectedInvoiceIds.add(id);
                }
            }
            //定义返回参数
            Map<String, Object> returnMap = new HashMap<>();
            // The parent reads these two keys, "selectExpense" and "selectedInvoiceIds", from the
            // returned map.
            returnMap.put("selectExpense", expenseModels);
            returnMap.put("selectedInvoiceIds", selectedInvoiceIds);
            //返回父页面
            view.returnDataToParent(returnMap);
            //关闭页面
            view.close();
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read; the handled field is a single header value.
        Object newValue = changeSet[0].getNewValue();
        //是否包含已选发票变更
        if ("containselected".equals(name)) {
            // The new value must be a Boolean for this cast; the whole list is rebuilt with the
            // new filter.
            loadInvoiceEntry((boolean) newValue);
        }
    }

    /**
     * 更新发票选择列表
     */
    private void loadInvoiceEntry(boolean containSelected) {
        //获取当前页面模型
        IDataModel model = this.getModel();
        //获取父页面队象
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        //获取父页面实体
        IDataModel parentModel = parentView.getModel();
        //获取父页面发票实体
        DynamicObjectCollection invoiceEntry_parent = parentModel.getEntryEntity("invoiceentry");
        //获取发票数量
        int invoiceCount = invoiceEntry_parent.size();
        // With no parent invoices the method returns before clearing, so rows from an earlier load
        // stay in this grid.
        if (invoiceCount == 0) {
            return;
        }
        //获取当前页面发票实体
        DynamicObjectCollection invoiceEntry_current = model.getEntryEntity("invoiceentry");
        //清除数据
        invoiceEntry_current.clear();
        //定义当前页面发票实体属性集合
        DataEntityPropertyCollection properties = invoiceEntry_current.getDynamicObjectType().getProperties();
        //获取传递的参数
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // Each element is expected to carry "fieldSeq", "fieldName" and "fieldType"; without the
        // parameter an empty array means no sort rules.
        JSONArray orderByFields = (JSONArray) customParams.getOrDefault("orderbyfields", new JSONArray());
        //转换为List<Map>
        List<Map> orderByFieldList = orderByFields.toJavaList(Map.class);
        //按照fieldSeq升序排序
        orderByFieldList.sort(Comparator.comparingInt(o -> (int) o.get("fieldSeq")));

        //定义发票排序构建器
        SortBuilder<DynamicObject> sortBuilder = new SortBuilder<>();
        if (!orderByFieldList.isEmpty()) {
            //拼接排序规则
            for (Map orderByFieldMap : orderByFieldList) {
                String orderByField = String.valueOf(orderByFieldMap.get("fieldName"));
                String type = String.valueOf(orderByFieldMap.get("fieldType"));
                //字符串排序
                if ("String".equals(type)) {
                    // Each rule reads the named field with the getter matching its type; a
                    // "fieldType" other than String, Date or BigDecimal adds no rule.
                    sortBuilder.by(invoice -> invoice.getString(orderByField), true, true);
                } else if ("Date".equals(type)) { //日期排序
                    sortBuilder.by(invoice -> invoice.getDate(orderByField), true, true);
                } else if ("BigDecimal".equals(type)) { //浮点数排序
                    sortBuilder.by(invoice -> invoice.getBigDecimal(orderByField), true, true);
                }
            }
        }

        //定义抽象集合
        List<DynamicObject> collect = new ArrayList<>(invoiceCount);
        // Parent rows are gathered into a new list, so the sort reorders this list and not the
        // parent's entry collection.
        for (int i = 0; i < invoiceCount; i++) {
            //添加元素
            collect.add(invoiceEntry_parent.get(i));
        }
        //排序
        sortBuilder.sort(collect);
        for (int index = 0; index < invoiceCount; index++) {
            DynamicObject parentInvoiceEntity = collect.get(index);
            //父页面参数containSelected=false时，需要过滤已选的发票
            if (containSelected || !parentInvoiceEntity.getBoolean("ismapexpense")) {
                DynamicObject invoiceObj_cur = invoiceEntry_current.addNew();
                for (IDataEntityProperty property : properties) {
                    String name = property.getName();
                    // Only properties present on both entries are copied; fields unknown to the
                    // parent row stay at their new-row values.
                    if (!parentInvoiceEntity.containsProperty(name)) {
                        continue;
                    }
                    // The current row's id is set to the parent row's primary key, which the
                    // confirm handler later returns as the selected invoice id.
                    if ("id".equals(name)) {
                        //赋值当前页面引用ID
                        invoiceObj_cur.set(name, parentInvoiceEntity.getPkValue());
                    } else if ("seq".equals(name)) {
                        // "seq" is skipped, so each copied row keeps the sequence given by addNew
                        // instead of the parent's.
                        continue;
                    } else {
                        //赋值当前页面其他字段
                        invoiceObj_cur.set(name, parentInvoiceEntity.get(name));
                    }
                }
            }
        }
        //更新实体模型
        model.updateEntryCache(invoiceEntry_current);
        //刷新发票分录的组件数据
        this.getView().updateView("invoiceentry");
    }


    /**
     * 显示过滤条件
     */
    private void showFilter() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        //是否显示过滤条件面板
        Boolean showFilter = (boolean) customParams.getOrDefault("showFilter", false);
        // The filter panel stays hidden unless the opener passes "showFilter" as true.
        this.getView().setVisible(showFilter, "filterpanelap");
    }

    /**
     * 显示控件名称
     */
    private void showControlName() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // An empty or missing "confirmName" leaves the button's designed caption unchanged.
        String confirmName = (String) customParams.getOrDefault("confirmName", "");
        if (StringUtils.isNotEmpty(confirmName)) {
            Map<String, Object> map = new HashMap<>();
            Map<String, Object> map1 = new HashMap<>();
            map.put("text", map1);
            // Only the zh_CN text is overridden, through the metadata shape {"text": {"zh_CN":
            // name}}.
            map1.put("zh_CN", confirmName);
            this.getView().updateControlMetadata("btnok", map);
        }
    }
}
