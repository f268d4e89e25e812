package kd.fi.er.business.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The invoice log (er_invoicelog): what the invoice features did, for tracing.
 */
public class InvoiceLogUtils {

    public enum InvoiceOpType {
        OTHER, WEB_REQUEST, INVOICE_ORI_INFO
    }

    /** Writes one log entry: its kind, the bill it concerns, the operation and what happened, by whom and when, and the trace id of the request. */
    public static void insertLog(InvoiceOpType opType, String billNo, String opName, String content) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("er_invoicelog");
        log.set("optype", opType.name());
        log.set("billno", billNo);
        log.set("opname", opName);
        log.set("content", content);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("traceid", RequestContext.get().getTraceId());
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** Logs an error of an invoice feature on a bill: the exception's kind and message. */
    public static void insertErrorLog(String billNo, Exception e) {
        insertLog(InvoiceOpType.OTHER, billNo, "error", e.getClass().getName() + ": " + e.getMessage());
    }

    /** Logs a batch of invoices as they came (their JSON) under one entry. */
    public static void insertBatchLog(InvoiceOpType opType, String billNo, String opName, java.util.List<?> invoices) {
        insertLog(opType, billNo, opName, com.alibaba.fastjson.JSON.toJSONString(invoices));
    }
}
