/*
 * Builds billing-pool bill models for one collector from the invoice rows the invoice cloud
 * returned as JSON. transform first gathers the rows' non-empty serial numbers and queries
 * er_billingpool once for those already stored. It then walks the rows again, skipping any row
 * whose serial number is empty or already seen, and fills a model from the collector's ids and the
 * row's invoice fields. Every model built shares the collector given to the constructor.
 */
package kd.fi.er.business.billingpool.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.invoice.model.InvoiceCollectorBo;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;

/**
 * Turns the invoices the invoice cloud returned (its JSON rows) into the billing-pool bills to create for a
 * collector: one per invoice that has a serial number and is not in the pool yet (nor twice in the rows).
 */
public class InvoiceJsonArrayTransformService {

    private final InvoiceCollectorBo collector;

    public InvoiceJsonArrayTransformService(InvoiceCollectorBo collector) {
        this.collector = collector;
    }

    public List<PoolGenerateModel> transform(JSONArray invoices) {
        List<PoolGenerateModel> models = new ArrayList<>();
        // A null array gives an empty list rather than an error.
        if (invoices == null) {
            return models;
        }
        // Gathering the serial numbers first lets a single "in" query cover all rows, instead of
        // one query per invoice.
        Set<String> serialNos = new HashSet<>();
        for (int i = 0; i < invoices.size(); i++) {
            String serialNo = invoices.getJSONObject(i).getString("serialNo");
            if (serialNo != null && !serialNo.isEmpty()) {
                serialNos.add(serialNo);
            }
        }
        Set<String> pooled = new HashSet<>();
        if (!serialNos.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("er_billingpool", "serialno",
                    new QFilter[]{new QFilter("serialno", "in", serialNos)})) {
                pooled.add(row.getString("serialno"));
            }
        }
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String serialNo = invoice.getString("serialNo");
            // pooled also serves as the seen set: add returns false for a serial number already in
            // the pool or met earlier in the rows. For rows A, B, A with B already pooled, this
            // yields one model, for the first A.
            if (serialNo == null || serialNo.isEmpty() || !pooled.add(serialNo)) {
                continue;
            }
            PoolGenerateModel model = new PoolGenerateModel();
            model.setCostCompanyId(collector.getCostCompanyId());
            model.setCollectorId(collector.getUserId());
            model.setDeptId(collector.getDeptId());
            model.setCompanyId(collector.getCompanyId());
            model.setSerialNo(serialNo);
            model.setInvoiceNo(invoice.getString("invoiceNo"));
            model.setInvoiceCode(invoice.getString("invoiceCode"));
            model.setInvoiceType(invoice.getString("invoiceType"));
            model.setInvoiceDate(invoice.getDate("invoiceDate"));
            BigDecimal amount = invoice.getBigDecimal("totalAmount");
            // A row without a total amount gets zero, so the model's amount is never null.
            model.setAmount(amount == null ? BigDecimal.ZERO : amount);
            models.add(model);
        }
        return models;
    }
}
