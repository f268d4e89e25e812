/*
 * Drives invoice selection for new trip reimbursement on PC. It opens the selection form with the
 * filter shown and blocks opening unless a trip row and expense detail rows are chosen. When the
 * form closes, it links the chosen invoices to the chosen expense details. beforeOpenInvoiceForm
 * guards the open. executeCloseCallBackAction passes the returned ids and expense models to
 * InvoiceHelper.selectRelateInvoice, together with the mapping type resolved from the view.
 */
package kd.fi.er.formplugin.invoicecloud.v3.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EmbedSubEntryGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.invoice.InvoiceHelper;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.utils.DetailExpenseModel;
import kd.fi.er.formplugin.invoicecloud.v3.model.BeforeOpenFormEvent;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireAction;

public class NewTripReimSelectInvoicePcHandler extends AbstractReimSelectInvoiceHandler {
    private static final Log log = LogFactory.getLog(NewTripReimSelectInvoicePcHandler.class);


    public NewTripReimSelectInvoicePcHandler(FireAction action) {
        super(action);
    }

    @Override
    public Map<String, Object> getOpenFormCustomParams() {
        Map<String, Object> param = new HashMap<>();
        param.put("showFilter",true);
        // 是否显示轻单据开关
        param.put("containselected",false);
        return param;
    }


    @Override
    public void beforeOpenInvoiceForm(BeforeOpenFormEvent event){
        // Reads the focused row of the tripentry grid and the selected rows of the embedded
        // entryentity sub grid.
        EntryGrid tripEntryGrid = this.getView().getControl("tripentry");
        AbstractGrid.GridState entryState = tripEntryGrid.getEntryState();
        int focusRowIndex = entryState.getFocusRow();
        EmbedSubEntryGrid tripEntrys = this.getView().getControl("entryentity");
        int[] selectRows = tripEntrys.getSelectRows();
        log.info("selectCardIndex : "+focusRowIndex+",selectRows : "+Arrays.toString(selectRows));
        // A focus index below 0 or an empty selection shows a tip and cancels the event, so the
        // form does not open. For example, focus row 2 with selected rows [] still cancels.
        if(focusRowIndex < 0 || selectRows.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择差旅明细。", "ImportInvoiceForNewTripPCWithoutExpenseItem_0",
                    "fi-er-formplugin"));
            event.setCancel(true);
        }
    }


    @Override
    public void executeCloseCallBackAction(Object returnData){
        // A null or empty map returns without doing anything. Otherwise selectExpense and
        // selectedInvoiceIds are cast without a check.
        Map<String, Object> returnMap = (Map<String, Object>) returnData;

        if(returnMap==null || returnMap.isEmpty()) {
            return;
        }
        List<DetailExpenseModel> expenseModels = (List<DetailExpenseModel>) returnMap.get("selectExpense");
        Set<Long> selectedInvoiceIds = (Set<Long>) returnMap.get("selectedInvoiceIds");

        InvoiceBillMappingType mappingType = ErEntityTypeUtils.getInvoiceMappingType(this.getView());
        // The id set is copied into a new list before it is passed to the helper.
        InvoiceHelper.selectRelateInvoice(this.getView(),mappingType,new ArrayList<>(selectedInvoiceIds),expenseModels);
    }
}
