/*
 * Tests validation of imported share-rule rows of a daily reimbursement bill's expense entry. Each
 * row maps column keys to text and holds its sheet row number in excelrow. The handler prints one
 * error line per bad field in the form 第N行：field“value”，problem, or prints no errors at all.
 */
package kd.fi.er.formplugin.entryimport;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.er.formplugin.HostRuns;

class ShareEntryExcelDataHandlerTest {

    private static String importRows(String rows) {
        // Runs the share scenario with the given JSON array replacing its rows.
        return HostRuns.run("entryimport_share", r -> r.put("rows", JSON.parseArray(rows)));
    }

    @Test
    void validShareRowsImportWithoutErrors() {
        String out = HostRuns.run("entryimport_share");
        // The default two rows must import with no error line.
        assertTrue(out.contains("== import er_dailyreimbursebill expenseentryentity_rule (2 rows)\nno errors"), out);
    }

    @Test
    void frozenDisabledNonAccountingAndUnknownCodesAreReportedOnEveryRow() {
        // D02, C02 and P02 are each reported as not present or not usable, and D02 is reported on
        // every row that uses it. D99 is reported as well. C01 is accepted and never named.
        String out = importRows("[{\"excelrow\":\"2\",\"entrycostdept_orgrule.number\":\"D02\","
                + "\"entrycostcompany_orgrule.number\":\"C02\",\"std_project_comrule.number\":\"P02\"},"
                + "{\"excelrow\":\"3\",\"entrycostdept_orgrule.number\":\"D99\",\"entrycostcompany_orgrule.number\":\"C01\"},"
                + "{\"excelrow\":\"4\",\"entrycostdept_orgrule.number\":\"D02\"}]");
        assertTrue(out.contains("第2行：费用承担部门“D02”，导入的“费用承担部门”在系统中不存在或不可用。"), out);
        assertTrue(out.contains("第2行：费用承担公司“C02”，导入的“费用承担公司”在系统中不存在或不可用。"), out);
        assertTrue(out.contains("第2行：项目“P02”，导入的“项目”在系统中不存在或不可用。"), out);
        assertTrue(out.contains("第3行：费用承担部门“D99”"), out);
        assertTrue(out.contains("第4行：费用承担部门“D02”"), out);
        assertFalse(out.contains("“C01”"), out);
    }

    @Test
    void rateMustBeANumberFrom0To100() {
        // "abc" gets only the format error, not also the range error. 100.01 is out of range. 100
        // passes, so the upper bound is inclusive. An empty rate raises no error.
        String out = importRows("[{\"excelrow\":\"2\",\"sharerate_comrule\":\"abc\"},"
                + "{\"excelrow\":\"3\",\"sharerate_comrule\":\"100.01\"},"
                + "{\"excelrow\":\"4\",\"sharerate_comrule\":\"100\"},"
                + "{\"excelrow\":\"5\",\"sharerate_comrule\":\"\"}]");
        assertTrue(out.contains("第2行：分摊比例“abc”，格式有误，请修改后重新导入。"), out);
        assertFalse(out.contains("第2行：分摊比例“abc”，数值范围为0~100。"), out);
        assertTrue(out.contains("第3行：分摊比例“100.01”，数值范围为0~100。"), out);
        assertFalse(out.contains("第4行"), out);
        assertFalse(out.contains("第5行"), out);
    }

    @Test
    void amountSharingNeedsAnAmountAndAPositiveWaitingRow() {
        // Row 2 uses the Chinese method label and passes. Row 3 has no amount, printed as "null",
        // and a waiting row of 1.5 that gets only the format error. Row 4 gets a format error for
        // "x" and the range error for 0.
        String out = importRows("[{\"excelrow\":\"2\",\"sharemethod\":\"金额分摊\",\"shareamount_comrule\":\"12.5\",\"sharewaitseq_comrule\":\"1\"},"
                + "{\"excelrow\":\"3\",\"sharemethod\":\"amount\",\"sharewaitseq_comrule\":\"1.5\"},"
                + "{\"excelrow\":\"4\",\"sharemethod\":\"amount\",\"shareamount_comrule\":\"x\",\"sharewaitseq_comrule\":\"0\"},"
                + "{\"excelrow\":\"5\",\"shareamount_comrule\":\"3\",\"sharerate_comrule\":\"500\"}]");
        assertFalse(out.contains("第2行"), out);
        assertTrue(out.contains("第3行：分摊金额“null”，格式有误，请修改后重新导入。"), out);
        assertTrue(out.contains("第3行：待摊行号“1.5”，格式有误，请修改后重新导入。"), out);
        assertFalse(out.contains("第3行：待摊行号“1.5”，数值范围必须大于0。"), out);
        assertTrue(out.contains("第4行：分摊金额“x”，格式有误"), out);
        assertTrue(out.contains("第4行：待摊行号“0”，数值范围必须大于0。"), out);
        // a row without a method keeps the last one given: amount, so its rate is not checked
        assertTrue(out.contains("第5行：待摊行号“null”，数值范围必须大于0。"), out);
        assertFalse(out.contains("第5行：分摊比例"), out);
    }
}
