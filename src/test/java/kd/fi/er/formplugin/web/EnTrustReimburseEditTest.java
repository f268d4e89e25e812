/*
 * Drives the entrust form of "web_entrust". The form cancels its own save, writes one
 * er_entrustreimburse record per consignor–trustee pair with a summary of scope names and date
 * range, and closes. Tests vary the form data, status, pkId, app, language, user and the fullapps
 * parameter to cover empty trustees, self-entrustment, duplicates, open end dates, the personal
 * app and loaded records.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class EnTrustReimburseEditTest {

    @Test
    void newFormSavesOneRecordPerConsignorTrusteePair() {
        String out = HostRuns.run("web_entrust");
        // The standard save is cancelled while the records are inserted directly, and the two
        // consignors get ids 100001 and 100002.
        assertTrue(out.contains("operation save cancelled"), out);
        assertTrue(out.contains("closed"), out);
        // Both records carry scope rows for fbasedataid 1 and 2, each record with its own row ids.
        assertTrue(out.contains("insert er_entrustreimburse #100001 [") && out.contains("consignor=1, entrustedscope=[{id=900000002, fbasedataid=1, pkid=900001}, {id=900000003, fbasedataid=2, pkid=900002}]"), out);
        assertTrue(out.contains("insert er_entrustreimburse #100002 [") && out.contains("consignor=2, entrustedscope=[{id=900000006, fbasedataid=1, pkid=900003}"), out);
        assertTrue(out.contains("rentrustedscope=Daily reimbursement;Trip reimbursement;, multrustee"), out);
        assertTrue(out.contains("trustee=3, trusteeorg=210, startdate=2026-05-01"), out);
        // The date summary joins start and end dates with a tilde.
        assertTrue(out.contains("rentrustdate=2026-05-01~2099-12-31"), out);
    }

    @Test
    void emptyTrusteeStopsTheSave() {
        String out = HostRuns.run("web_entrust", r -> r.getJSONObject("data").remove("multrustee"));
        assertTrue(out.contains("error: 受托人不能为空。"), out);
        // Only the trustee check fires, because the consignor list is still filled.
        assertFalse(out.contains("error: 委托人不能为空。"), out);
        assertFalse(out.contains("insert"), out);
        assertFalse(out.contains("closed"), out);
    }

    @Test
    void selfEntrustOrAnExistingPairSavesNothing() {
        // Trustee 2 is also a consignor, so pair 2–2 is refused with a business error and the
        // valid pair 1–2 is not saved either.
        String self = HostRuns.run("web_entrust", r -> r.getJSONObject("data").put("multrustee", JSONArray.parseArray("[2]")));
        assertTrue(self.contains("business error: 委托人和受托人相同，无法保存。"), self);
        assertFalse(self.contains("insert"), self);
        String existing = HostRuns.run("web_entrust", r -> r.getJSONObject("db").put("er_entrustreimburse",
                JSONArray.parseArray("[{\"id\": 7, \"consignor\": 2, \"trustee\": 3}]")));
        assertTrue(existing.contains("tip: 该委托关系已存在，不可重复。"), existing);
        assertFalse(existing.contains("insert"), existing);
        assertFalse(existing.contains("closed"), existing);
    }

    @Test
    void aClearedEndDateSavesAnOpenRange() {
        String added = HostRuns.run("web_entrust", r -> r.put("events",
                JSONArray.parseArray("[[\"setValue\", \"enddate\", null], [\"operate\", \"save\"]]")));
        assertTrue(added.contains("insert er_entrustreimburse #100001 [") && added.contains("rentrustdate=2026-05-01~,"), added);
        String edited = HostRuns.run("web_entrust", r -> {
            // Editing record 7, which has no end date, updates it in place and keeps its stored
            // start date in the summary.
            r.put("status", "EDIT");
            r.put("pkId", 7);
            r.getJSONObject("db").put("er_entrustreimburse", JSONArray.parseArray("[{\"id\": 7, \"consignor\": 1, \"trustee\": 3,"
                    + " \"startdate\": \"2026-01-01\", \"entrustedscope\": [{\"fbasedataid\": 2}]}]"));
            r.put("sysparams", new JSONObject().fluentPut("fullapps", "em"));
        });
        assertTrue(edited.contains("update er_entrustreimburse #7 [") && edited.contains("rentrustdate=2026-01-01~,"), edited);
    }

    @Test
    void personalAppEntrustsForTheCurrentUserInTheRunLanguage() {
        String out = HostRuns.run("web_entrust", r -> {
            // In app exp with mulconsignor removed, the consignor field is disabled and user 1
            // becomes the only consignor. Dates then follow the en_US pattern of day, month and
            // year.
            r.put("app", "exp");
            r.put("lang", "en_US");
            r.getJSONObject("data").remove("mulconsignor");
        });
        assertTrue(out.contains("control mulconsignor: {enable=false, visible=true}"), out);
        assertTrue(out.contains("consignor=1,") && !out.contains("#100002"), out);
        assertTrue(out.contains("rentrustdate=01.05.2026~31.12.2099"), out);
    }

    @Test
    void loadedRecordIsReadOnlyForOthersInGlobalAppsAndSavesItsSummary() {
        JSONArray record = JSONArray.parseArray("[{\"id\": 7, \"consignor\": 1, \"trustee\": 3, \"startdate\": \"2026-01-01\","
                + " \"enddate\": \"2026-12-31\", \"entrustedscope\": [{\"fbasedataid\": 2}]}]");
        String other = HostRuns.run("web_entrust", r -> {
            r.remove("status");
            r.put("pkId", 7);
            r.getJSONObject("db").put("er_entrustreimburse", record);
            r.put("sysparams", new JSONObject().fluentPut("fullapps", "em"));
            // With no status set and user 3, who is the record's trustee, the save button is
            // hidden while the consignor stays visible.
            r.put("user", new JSONObject().fluentPut("id", 3));
            r.put("events", new JSONArray());
        });
        assertTrue(other.contains("control bar_save: {visible=false}"), other);
        assertTrue(other.contains("control consignor: {visible=true}"), other);
        String own = HostRuns.run("web_entrust", r -> {
            r.put("status", "EDIT");
            r.put("pkId", 7);
            r.getJSONObject("db").put("er_entrustreimburse", record);
            r.put("sysparams", new JSONObject().fluentPut("fullapps", "em"));
        });
        // The EDIT run with the default user shows the consignor locked. The regular save runs,
        // and the summary is rebuilt from the stored dates and scope 2, named Trip reimbursement.
        assertTrue(own.contains("control consignor: {visible=true, enable=false}"), own);
        assertTrue(own.contains("operation save done"), own);
        assertTrue(own.contains("update er_entrustreimburse #7 [") && own.contains("rentrustdate=2026-01-01~2026-12-31"), own);
        assertTrue(own.contains("rentrustedscope=Trip reimbursement;"), own);
    }
}
