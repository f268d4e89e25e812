package kd.fi.er.business.invoicecloud.provider.service;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An extension that may change the invoices the invoice cloud returned (their raw JSON) before a bill takes them.
 */
public interface IInvoiceRawDataCustomizeService {

    JSONArray customizeRawData(DynamicObject bill, JSONArray invoices);
}
