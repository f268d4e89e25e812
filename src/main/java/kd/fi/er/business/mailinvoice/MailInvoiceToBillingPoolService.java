/*
 * Turns each invoice file of the given mail records into a new billing-pool bill and writes the
 * bill's id and number back onto the file's row. Records are handled in request order and files in
 * row order, with bills saved one at a time and each record saved once after its files. Missing
 * records, records without files and files already pooled produce failure results, while the other
 * files of the same record still go ahead.
 */
package kd.fi.er.business.mailinvoice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.common.mailinvoice.dto.MailToPoolRequestDTO;
import kd.fi.er.common.mailinvoice.dto.MailToPoolResultDTO;

/**
 * Turns the invoice files of mail records (er_mailrecord) into billing-pool bills (er_billingpool), one bill per
 * file, for the given cost-bearing company and the mailbox's owner; each file keeps the number and id of its bill,
 * so a file is pooled only once.
 */
public class MailInvoiceToBillingPoolService {

    private static final String POOL_ENTITY = "er_billingpool";

    /** One result per invoice file of the records (a record that is missing or has no file gives one failure). */
    public List<MailToPoolResultDTO> convertToPool(MailToPoolRequestDTO request) {
        List<MailToPoolResultDTO> results = new ArrayList<>();
        // Each id is loaded and handled on its own, so one bad record does not stop the others.
        for (Long recordId : request.getMailRecordIds()) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(MailInvoiceService.RECORD_ENTITY,
                    "id,subject,userid,fileentry.filename,fileentry.billingpoolid,fileentry.billingpoolno",
                    new QFilter[]{new QFilter("id", "=", recordId)});
            if (record == null) {
                results.add(failure(recordId, String.valueOf(recordId),
                        ResManager.loadKDString("邮件记录不存在", "MailInvoiceToBillingPoolService_0", "fi-er-business")));
                continue;
            }
            List<DynamicObject> files = record.getDynamicObjectCollection("fileentry");
            if (files.isEmpty()) {
                results.add(failure(recordId, record.getString("subject"),
                        ResManager.loadKDString("邮件没有发票文件", "MailInvoiceToBillingPoolService_1", "fi-er-business")));
                continue;
            }
            boolean changed = false;
            // The row index feeds the bill number, so the number depends on where the file sits
            // among the record's rows.
            for (int i = 0; i < files.size(); i++) {
                DynamicObject file = files.get(i);
                String fileName = file.getString("filename");
                // A nonzero bill id marks a file as already pooled; it gets a failure that names
                // its bill number, and no new bill is made.
                if (file.getLong("billingpoolid") != 0L) {
                    results.add(failure(recordId, fileName, String.format(ResManager.loadKDString("已生成账单 %s",
                            "MailInvoiceToBillingPoolService_2", "fi-er-business"), file.getString("billingpoolno"))));
                    continue;
                }
                DynamicObject pool = BusinessDataServiceHelper.newDynamicObject(POOL_ENTITY);
                // For example, the third file of record 42 gets "MAIL-42-3".
                String billNo = "MAIL-" + recordId + "-" + (i + 1);
                pool.set("billno", billNo);
                pool.set("billstatus", "A");
                pool.set("costcompany_id", request.getCostCompanyId());
                pool.set("applier_id", record.get("userid_id"));
                pool.set("createtime", TimeServiceHelper.getCurrentSystemTime());
                // The bill is saved first, so its primary key can be written onto the file row
                // below.
                SaveServiceHelper.save(new DynamicObject[]{pool});
                file.set("billingpoolid", pool.getPkValue());
                file.set("billingpoolno", billNo);
                changed = true;

                MailToPoolResultDTO result = new MailToPoolResultDTO();
                result.setMailRecordId(recordId);
                result.setFileName(fileName);
                result.setSuccess(true);
                result.setBillingPoolId((Long) pool.getPkValue());
                result.setBillingPoolNo(billNo);
                results.add(result);
            }
            // The record is saved only when at least one bill was made, which keeps the
            // written-back ids; bills already saved stay even if this save fails.
            if (changed) {
                SaveServiceHelper.save(new DynamicObject[]{record});
            }
        }
        return results;
    }

    /**
     * For a failure about a whole record, the file name carries the record id or the subject
     * instead.
     */
    private static MailToPoolResultDTO failure(Long recordId, String fileName, String errorMsg) {
        MailToPoolResultDTO result = new MailToPoolResultDTO();
        result.setMailRecordId(recordId);
        result.setFileName(fileName);
        result.setSuccess(false);
        result.setErrorMsg(errorMsg);
        return result;
    }
}
