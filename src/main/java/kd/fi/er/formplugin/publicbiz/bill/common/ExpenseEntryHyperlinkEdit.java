/*
 * Opens the record behind a hyperlink clicked in the expense entry grid or the contract grid.
 * Contract numbers go through handleContractHyperLink. For er_contractbill sources it asks
 * hadleContract for an er_contractbill id. Otherwise it first tries pmbs_contractpayitem, unless
 * ErCommonUtils.isXkModeType() is true, and falls back to hadleContract. Project numbers are
 * resolved by bill number on er_applyprojectbill. A missing record shows a notification instead of
 * opening a form.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 *费用明细超链接单据跳转
 */
public class ExpenseEntryHyperlinkEdit extends AbstractBillPlugIn implements HyperLinkClickListener {
    
    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getControl("expenseentryentity");
        EntryGrid contractGrid = this.getControl("contractentry");
        // ObjectUtils.isEmpty is true for null, so a grid that isn't on this form is skipped.
        if(!ObjectUtils.isEmpty(entryGrid)) {
            entryGrid.addHyperClickListener(this);
            
        }
        if(!ObjectUtils.isEmpty(contractGrid)) {
            contractGrid.addHyperClickListener(this);
            
        }
    }
    
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();

        // One listener serves both grids; the clicked field name picks the handler, and other
        // hyperlink fields are ignored.
        switch (fieldName) {
            case "entrycontractno":
                String wbsrcbilltype =  this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity").get(rowIndex).getString("wbsrcbilltype");
                
                // Without a company the value stays "0". Only "1" matches the number against
                // contractcode, so "0" or any other value matches it against billno.
                String relationcontract = "0";
                if(getModel().getValue("company") != null) {
                    relationcontract = SystemParamterUtil.getRelationContract((Long) ((DynamicObject)this.getModel().getValue("company")).getPkValue());
                }
                if("1".equals(relationcontract)) {
                    handleContractHyperLink(rowIndex,"expenseentryentity",wbsrcbilltype,"entrycontractno","contractcode");
                }else {
                    handleContractHyperLink(rowIndex,"expenseentryentity",wbsrcbilltype,"entrycontractno","billno");
                }
                
                break;
            case "entryprojectno":
                handleProjectHyperLink(rowIndex);
                break;
            case "contractcode":
                // Rows in the contract grid are always treated as er_contractbill sources, with
                // contractcode used for both the row value and the query field.
                handleContractHyperLink(rowIndex,"contractentry","er_contractbill","contractcode","contractcode");
                break;
            default:
                break;
        }

    }
    /**
     * The contract id is taken from the row's contractsid first. It is overridden by wbsrcbillid
     * when the source type is er_contractbill or contract. For expense rows still lacking an id,
     * it comes from the first contract row with the same code. Returns contractid and formID, or
     * an empty map when no er_contractbill matches.
     */
    private Map<String,String> hadleContract(int row,String entryProp,String srcProp,String contractNo) {
        
         Object contractsid = null;
         // Held as a Long so equals matches only a Long zero id; an id stored as another numeric
         // type would not count as zero.
         Long zero = 0L;
         // Both the entry and its entity type must carry contractsid before a value is read, so
         // forms without the field skip this step.
         if(getModel().getProperty(entryProp) != null && getModel().getProperty("contractsid") != null){
             if (getModel().getEntryEntity(entryProp).getDynamicObjectType().getProperties().get("contractsid") != null) {
                 contractsid = getModel().getEntryEntity(entryProp).get(row).get("contractsid");
             }
         }
         if("expenseentryentity".equals(entryProp) 
                 && getModel().getEntryEntity(entryProp).getDynamicObjectType().getProperties().get("wbsrcbillid") != null) {
             Object wbsrcbilltype = getModel().getEntryEntity(entryProp).get(row).get("wbsrcbilltype");
             if(wbsrcbilltype != null && ("er_contractbill".equals(wbsrcbilltype.toString())
                     || "contract".equals(wbsrcbilltype.toString()))) {
                 contractsid = getModel().getEntryEntity(entryProp).get(row).get("wbsrcbillid");
             }
         }
         // This fallback applies only to expense rows and only when no non-zero id was found
         // above.
         if((contractsid == null || contractsid.equals(zero)) 
                 && "expenseentryentity".equals(entryProp) && getModel().getProperty("contractentry") != null) {
             if(getModel().getEntryEntity("contractentry").getDynamicObjectType().getProperties().get("contractsid") != null) {
                 List<DynamicObject> first = getModel().getEntryEntity("contractentry").stream().filter(it ->  contractNo.equals(it.getString("contractcode"))).collect(Collectors.toList());
                 if(first.size() > 0) {
                     contractsid = first.get(0).get("contractsid");
                 }
             }
         }
         
         QFilter contractNoFilter;
         // No id or id 0 switches to a number lookup, limited to detailtype biztype_applybill;
         // e.g. contractsid 0 and number C1 queries srcProp = C1.
         if (contractsid == null || zero.equals(contractsid)) {
             contractNoFilter = new QFilter(srcProp, "=", contractNo);
             contractNoFilter.and(new QFilter("detailtype", "=", "biztype_applybill"));
         } else {
             contractNoFilter = new QFilter("id", "=", contractsid);
         }
         
         DynamicObject contractObject = QueryServiceHelper.queryOne("er_contractbill", "id", new QFilter[] { contractNoFilter });
         
         if(contractObject != null) {
             // The caller reads these keys; an empty map yields null for both, which the caller
             // treats as not found.
             return new HashMap<String, String>() {
                 {
                     put("contractid",contractObject.get("id").toString());
                     put("formID","er_contractbill");
                 }
             };
         }else {
             return new HashMap<>();
             
         }
     }
    
    /**
     * 
     * @param row 当前行
     * @param entryProp 分录标识
     * @param wbsrcbilltype 关联单据类型
     * @param noProp 合同编码 字段
     * @param srcProp 合同编码字段
     */
    private void handleContractHyperLink(int row, String entryProp, String wbsrcbilltype, String noProp, String srcProp) {
        
        String contractNo =  this.getModel().getDataEntity(true).getDynamicObjectCollection(entryProp).get(row).getString(noProp);
        DynamicObject contractObject = null;
        String contractid = "";
        String formID = "";
        if("er_contractbill".equals(wbsrcbilltype)) {
            Map<String, String> item = hadleContract(row,entryProp,srcProp,contractNo);
            formID = item.get("formID");
            contractid = item.get("contractid");
        }else {
            
            // A match on pmbs_contractpayitem opens pmct_outcontract; with no match, or in xk
            // mode, the er_contractbill lookup is used instead.
            if (!ErCommonUtils.isXkModeType()) {
                QFilter contractNoFilter = new QFilter("contract.billno", "=", contractNo);
                contractObject = QueryServiceHelper.queryOne("pmbs_contractpayitem", "contract.id", new QFilter[] { contractNoFilter });
            }
            if(null != contractObject) {
                contractid = contractObject.get("contract.id").toString();
                formID = "pmct_outcontract";
            }else {
                Map<String, String> item = hadleContract(row, entryProp, srcProp, contractNo);
                formID = item.get("formID");
                contractid = item.get("contractid");
            }
        }
        
        // contractid is null when hadleContract found nothing, and the tip is shown instead of
        // opening a form.
        if(!"".equals(contractid) && contractid != null) {
            openHyperLinkForm(contractid, formID);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("该合同不存在，请确认。", "ExpenseEntryHyperlinkEdit_0", "fi-er-formplugin", new Object[] { }));
        }
    }
    
    private void handleProjectHyperLink(int rowIndex) {
        // The number alone identifies the project; the query takes whichever er_applyprojectbill
        // has that bill number.
        String projectNo =  this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity").get(rowIndex).getString("entryprojectno");
        QFilter projectNoFilter = new QFilter("billno", "=", projectNo);
        DynamicObject project = BusinessDataServiceHelper.loadSingle("er_applyprojectbill", "id", new QFilter[] { projectNoFilter });
        
        // A missing project raises an error notification, while a missing contract only raises a
        // tip.
        if(ObjectUtils.isEmpty(project)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该立项单不存在，请确认。", "ExpenseEntryHyperlinkEdit_1", "fi-er-formplugin", new Object[] { }));
        }else {
            openHyperLinkForm(project.getPkValue().toString(), "er_applyprojectbill");
        }
    }
    
    private void openHyperLinkForm(String pkValue, String formId) {
        ShowPageUtils.openLinkedForm(pkValue, formId, this.getView());
    }

}
