package kd.fi.er.business.invoicecloud.v2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * What one invoice import works on, shared by its steps: the invoices, the bill's view (and the view whose bill is
 * written, the extended view), the import's switches, the serial numbers already on the page, the chosen expense
 * rows, the data looked up once (dbCache), the entry rows built and each step's messages.
 */
public class InvoiceContext {

    private List<InvoiceVO> invoiceVOs = new ArrayList<>();
    private IFormView view;
    private IFormView extView;
    private final InvoiceConfig invoiceConfig = new InvoiceConfig();
    private Set<String> currentPageInvoiceSerialNos = new LinkedHashSet<>();
    private Long costCompanyId;
    private final DbCache dbCache = new DbCache();
    private List<DynamicObject> selectItem = new ArrayList<>();
    private Class<?> importInvoiceClass;
    private Map<String, Map<String, Object>> existingInvoiceEntrySnapshot = new LinkedHashMap<>();
    private boolean mapExpenseItem;
    private boolean supplement;
    private final Map<String, InvoiceProcessResult> invoiceResult = new LinkedHashMap<>();
    private List<InvoiceEntryBO> invoiceEntryBOs = new ArrayList<>();

    /** The data an import looks up once: invoice types, users, organizations and units. */
    public static class DbCache {
        private InvoiceTypeGroup invoiceTypeGroup;
        private UserGroup userGroup;
        private OrgGroup orgGroup;
        private UnitGroup unitGroup;

        public InvoiceTypeGroup getInvoiceTypeGroup() {
            return invoiceTypeGroup;
        }

        public void setInvoiceTypeGroup(InvoiceTypeGroup invoiceTypeGroup) {
            this.invoiceTypeGroup = invoiceTypeGroup;
        }

        public UserGroup getUserGroup() {
            return userGroup;
        }

        public void setUserGroup(UserGroup userGroup) {
            this.userGroup = userGroup;
        }

        public OrgGroup getOrgGroup() {
            return orgGroup;
        }

        public void setOrgGroup(OrgGroup orgGroup) {
            this.orgGroup = orgGroup;
        }

        public UnitGroup getUnitGroup() {
            return unitGroup;
        }

        public void setUnitGroup(UnitGroup unitGroup) {
            this.unitGroup = unitGroup;
        }
    }

    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    public void setInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        this.invoiceVOs = invoiceVOs == null ? new ArrayList<>() : new ArrayList<>(invoiceVOs);
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The view whose bill the invoices are written onto (the view itself, or the bill a child page belongs to). */
    public IFormView getExtView() {
        return extView == null ? view : extView;
    }

    public void setExtView(IFormView extView) {
        this.extView = extView;
    }

    public InvoiceConfig getInvoiceConfig() {
        return invoiceConfig;
    }

    public Set<String> getCurrentPageInvoiceSerialNos() {
        return currentPageInvoiceSerialNos;
    }

    public void setCurrentPageInvoiceSerialNos(Set<String> serialNos) {
        this.currentPageInvoiceSerialNos = serialNos == null ? new LinkedHashSet<>() : new LinkedHashSet<>(serialNos);
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public DbCache getDbCache() {
        return dbCache;
    }

    public List<DynamicObject> getSelectItem() {
        return selectItem;
    }

    public void setSelectItem(List<DynamicObject> selectItem) {
        this.selectItem = selectItem == null ? new ArrayList<>() : selectItem;
    }

    public Class<?> getImportInvoiceClass() {
        return importInvoiceClass;
    }

    public void setImportInvoiceClass(Class<?> importInvoiceClass) {
        this.importInvoiceClass = importInvoiceClass;
    }

    /** The invoice rows on the bill before the import, by serial number: their field values. */
    public Map<String, Map<String, Object>> getExistingInvoiceEntrySnapshot() {
        return existingInvoiceEntrySnapshot;
    }

    public void setExistingInvoiceEntrySnapshot(Map<String, Map<String, Object>> snapshot) {
        this.existingInvoiceEntrySnapshot = snapshot == null ? new LinkedHashMap<>() : snapshot;
    }

    public boolean isMapExpenseItem() {
        return mapExpenseItem;
    }

    public void setMapExpenseItem(boolean mapExpenseItem) {
        this.mapExpenseItem = mapExpenseItem;
    }

    public boolean isSupplement() {
        return supplement;
    }

    public void setSupplement(boolean supplement) {
        this.supplement = supplement;
    }

    /** Each step's result, by the step's name. */
    public Map<String, InvoiceProcessResult> getInvoiceResult() {
        return invoiceResult;
    }

    /** Adds a message of a step (its level "error", "warn" or "info"). */
    public void addMessage(String serviceName, String level, String message) {
        InvoiceProcessResult result = invoiceResult.computeIfAbsent(serviceName, k -> {
            InvoiceProcessResult r = new InvoiceProcessResult();
            r.setServiceName(k);
            return r;
        });
        kd.fi.er.common.model.invoice.InvoiceProcessMessage msg = new kd.fi.er.common.model.invoice.InvoiceProcessMessage();
        msg.setLevel(level);
        msg.setMessage(message);
        result.getProcessResult().add(msg);
    }

    public List<InvoiceEntryBO> getInvoiceEntryBOs() {
        return invoiceEntryBOs;
    }

    public void setInvoiceEntryBOs(List<InvoiceEntryBO> invoiceEntryBOs) {
        this.invoiceEntryBOs = invoiceEntryBOs == null ? new ArrayList<>() : invoiceEntryBOs;
    }

    private Map<String, List<InvoiceEntryBO>> mergedInvoices = new LinkedHashMap<>();

    /** The invoices grouped into the expense rows they make (by the merge step), by the group's key. */
    public Map<String, List<InvoiceEntryBO>> getMergedInvoices() {
        return mergedInvoices;
    }

    public void setMergedInvoices(Map<String, List<InvoiceEntryBO>> mergedInvoices) {
        this.mergedInvoices = mergedInvoices == null ? new LinkedHashMap<>() : mergedInvoices;
    }

    private kd.fi.er.business.travelmatch.model.AITravelRecord aiTravelRecord;

    /** The trips a person confirmed for an AI import (null on its first pass, and for every other import). */
    public kd.fi.er.business.travelmatch.model.AITravelRecord getAiTravelRecord() {
        return aiTravelRecord;
    }

    public void setAiTravelRecord(kd.fi.er.business.travelmatch.model.AITravelRecord aiTravelRecord) {
        this.aiTravelRecord = aiTravelRecord;
    }

    private final Map<String, Integer> tripIndexOfGroup = new LinkedHashMap<>();

    /** The trip row (tripentry index) each merged group of invoices goes under, by the group's key. */
    public Map<String, Integer> getTripIndexOfGroup() {
        return tripIndexOfGroup;
    }
}
