/*
 * Runs the mail invoice scan form and the mail record list against a scripted mailbox and
 * database. A scan reads the mails received since the last scan time, or since the range start on
 * a full scan. It records each candidate invoice mail and its invoice attachments in
 * er_mailrecord, and it moves lastscantime on the mailbox config forward once the sign-in
 * succeeds, even when nothing is found. Viewing fetches a recorded mail from the server by its
 * message id. The list's convert action makes one er_billingpool bill per file not yet pooled and
 * reports the successes and failures together.
 */
package kd.fi.er.formplugin.invoicecloud.mailinvoice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.HostRuns;

class MailInvoiceScanTest {

    /**
     * Replaces the default events, which also view a mail and open a pool bill, with a press of
     * the scan button alone.
     */
    private static final String SCAN = "[[\"itemClick\", \"btn_scan\"]]";

    @Test
    void scanRecordsTheNewInvoiceMailsThenShowsAMailAndOpensItsPoolBill() {
        String out = HostRuns.run("mailinvoice_scan");
        // Two scripted mails count as invoice mails; the lunch mail and invoice000.pdf are not
        // recorded, and of a mail's files the pdf, ofd and xml are kept while readme.txt is not.
        assertTrue(out.contains("success: 发现 2 封候选发票邮件。"), out);
        assertTrue(out.contains("insert er_mailrecord #100001 [id=100001, sender=shop@jd.example, subject=电子发票 No.001"), out);
        assertTrue(out.contains("filename=invoice001.pdf"), out);
        assertFalse(out.contains("readme.txt"), out);
        assertTrue(out.contains("filename=folio.ofd"), out);
        assertTrue(out.contains("filename=folio.xml"), out);
        assertFalse(out.contains("subject=Team lunch"), out);
        assertFalse(out.contains("invoice000.pdf"), out);
        // The new last scan time matches the createtime that the convert test gives to pool bills.
        assertTrue(out.contains("update er_email_config #1 [lastscantime=2026-12-16 09:00:00]"), out);
        // The view message gives subject, sender and date, then a blank line, then the body text.
        assertTrue(out.contains("message: 主题：Taxi receipt\n发件人：taxi@taxi.example\n日期：Sun Dec 06 08:00:00 UTC 2026\n\n"
                + "Trip from the airport, 86.00 CNY."), out);
        assertTrue(out.contains("show form: er_billingpool VIEW pk 900"), out);
    }

    @Test
    void aNormalScanStartsAtTheLastScanAndAFullScanAtTheRangeStart() {
        // With lastscantime set, a normal scan finds only the hotel mail received after it; a full
        // scan ignores it, starts at the range start and finds both.
        String normal = HostRuns.run("mailinvoice_scan", r -> {
            r.getJSONObject("db").getJSONArray("er_email_config").getJSONObject(0).put("lastscantime", "2026-12-04 00:00:00");
            r.put("events", JSONArray.parseArray(SCAN));
        });
        assertTrue(normal.contains("success: 发现 1 封候选发票邮件。"), normal);
        assertTrue(normal.contains("subject=Hotel folio"), normal);
        String full = HostRuns.run("mailinvoice_scan", r -> {
            r.getJSONObject("db").getJSONArray("er_email_config").getJSONObject(0).put("lastscantime", "2026-12-04 00:00:00");
            r.getJSONObject("data").put("fullscan", true);
            r.put("events", JSONArray.parseArray(SCAN));
        });
        assertTrue(full.contains("success: 发现 2 封候选发票邮件。"), full);
        String late = HostRuns.run("mailinvoice_scan", r -> {
            r.getJSONObject("db").getJSONArray("er_email_config").getJSONObject(0).put("lastscantime", "2026-12-04 00:00:00");
            // Moving the first mail's received time just past the last scan brings that mail back
            // into a normal scan, so the cutoff is the received time.
            r.getJSONObject("mailserver").getJSONArray("accounts").getJSONObject(0).getJSONArray("mails").getJSONObject(0)
                    .put("received", "2026-12-04 00:10:00");
            r.put("events", JSONArray.parseArray(SCAN));
        });
        assertTrue(late.contains("success: 发现 2 封候选发票邮件。"), late);
        assertTrue(late.contains("subject=电子发票 No.001"), late);
    }

    @Test
    void aRangeWithoutNewInvoiceMailsAsksToWidenItAndStillMovesTheLastScan() {
        String out = HostRuns.run("mailinvoice_scan", r -> {
            // A range start after every invoice mail records nothing, but lastscantime is still
            // written.
            r.getJSONObject("data").put("datefrom", "2026-12-06");
            r.put("events", JSONArray.parseArray(SCAN));
        });
        assertTrue(out.contains("tip: 所选时间范围内未发现发票邮件，建议扩大时间范围。"), out);
        assertFalse(out.contains("insert er_mailrecord"), out);
        assertTrue(out.contains("update er_email_config #1 [lastscantime="), out);
    }

    @Test
    void aMailboxThatIsNotConfiguredOrRefusesTheSignInGivesAnError() {
        // A missing emailconfigid gives the missing-config error, and a changed server password
        // fails the sign-in before any record is written or the last scan moves.
        String missing = HostRuns.run("mailinvoice_scan", r -> {
            r.getJSONObject("data").remove("emailconfigid");
            r.put("events", JSONArray.parseArray(SCAN));
        });
        assertTrue(missing.contains("error: 邮箱配置不存在。"), missing);
        String refused = HostRuns.run("mailinvoice_scan", r -> {
            r.getJSONObject("mailserver").getJSONArray("accounts").getJSONObject(0).put("password", "changed");
            r.put("events", JSONArray.parseArray(SCAN));
        });
        assertTrue(refused.contains("error: "), refused);
        assertFalse(refused.contains("insert er_mailrecord"), refused);
        assertFalse(refused.contains("lastscantime="), refused);
    }

    @Test
    void viewingNeedsARecordedMailThatIsStillInTheMailbox() {
        String none = HostRuns.run("mailinvoice_scan", r -> {
            // Viewing fails in three ways: no entry row is selected, the record's messageid
            // matches no mail on the server, or the entry points at record 77, which has no
            // er_mailrecord row.
            r.getJSONObject("data").remove("entryentity");
            r.put("events", JSONArray.parseArray("[[\"itemClick\", \"btn_view_content\"]]"));
        });
        assertTrue(none.contains("tip: 请先选中一条邮件记录。"), none);
        String gone = HostRuns.run("mailinvoice_scan", r -> {
            r.getJSONObject("db").getJSONArray("er_mailrecord").getJSONObject(0).put("messageid", "<deleted@taxi.example>");
            r.put("events", JSONArray.parseArray("[[\"itemClick\", \"btn_view_content\"]]"));
        });
        assertTrue(gone.contains("error: 查看邮件内容失败：邮箱中已找不到该邮件。"), gone);
        String unknown = HostRuns.run("mailinvoice_scan", r -> {
            r.getJSONObject("data").getJSONArray("entryentity").getJSONObject(0).put("mailrecordid", 77);
            r.put("events", JSONArray.parseArray("[[\"itemClick\", \"btn_view_content\"]]"));
        });
        assertTrue(unknown.contains("error: 查看邮件内容失败：邮件记录不存在。"), unknown);
    }

    @Test
    void aFileNotYetPooledOpensNothing() {
        String out = HostRuns.run("mailinvoice_scan", r -> {
            // billingpoolid 0 marks a file with no pool bill, so clicking its number opens no
            // form.
            r.getJSONObject("data").getJSONArray("invoicefileentry").getJSONObject(0).put("billingpoolid", 0);
            r.put("events", JSONArray.parseArray("[[\"hyperLink\", \"billingpoolno\", 0, \"invoicefileentry\"]]"));
        });
        assertFalse(out.contains("show form"), out);
    }

    @Test
    void convertingMakesOnePoolBillPerNewFileAndListsTheFailures() {
        // Record 60 yields MAIL-60-1 and MAIL-60-2, one bill per file. taxi.pdf of record 50
        // already has MAIL-50-1 and record 99 does not exist, so both are listed as failures and
        // record 50 is not updated.
        String out = HostRuns.run("mailrecord_list");
        assertTrue(out.contains("tip: 成功 2 条，失败 2 条。\ntaxi.pdf: 已生成账单 MAIL-50-1\n99: 邮件记录不存在。"), out);
        // Cuts out the single insert line of the first pool bill, so its fields are checked on
        // that bill alone.
        String firstPool = out.substring(out.indexOf("insert er_billingpool #100001 ["));
        firstPool = firstPool.substring(0, firstPool.indexOf('\n'));
        assertTrue(firstPool.contains("createtime=2026-12-16 09:00:00"), out);
        assertTrue(firstPool.contains("billstatus=A"), out);
        assertTrue(firstPool.contains("costcompany=10"), out);
        assertTrue(firstPool.contains("applier=7"), out);
        assertTrue(out.contains("billno=MAIL-60-1"), out);
        assertTrue(out.contains("billno=MAIL-60-2"), out);
        // The second file's entry is written back with the id and number of its new bill.
        assertTrue(out.contains("{id=602, seq=0, billingpoolid=100002, filename=folio.xml, billingpoolno=MAIL-60-2}"), out);
        assertFalse(out.contains("update er_mailrecord #50"), out);
        assertTrue(out.contains("operation refresh done"), out);
    }

    @Test
    void allNewFilesGiveASuccessMessage() {
        // Selecting only record 60, whose two files are both new, gives the all-success message
        // instead of the tip.
        String out = HostRuns.run("mailrecord_list", r -> r.put("listSelected", JSONArray.parseArray("[60]")));
        assertTrue(out.contains("success: 成功生成 2 条账单。"), out);
    }

    @Test
    void convertingNeedsASelectionAndTheUsersCostCompany() {
        // No selection and user 8, who has no cost company, both stop before any bill is inserted.
        String none = HostRuns.run("mailrecord_list", r -> r.remove("listSelected"));
        assertTrue(none.contains("tip: 请至少选择一条邮件记录。"), none);
        assertFalse(none.contains("insert er_billingpool"), none);
        String noCompany = HostRuns.run("mailrecord_list", r -> r.getJSONObject("user").put("id", 8));
        assertTrue(noCompany.contains("tip: 无法获取费用承担组织，请检查用户配置。"), noCompany);
        assertFalse(noCompany.contains("insert er_billingpool"), noCompany);
    }
}
