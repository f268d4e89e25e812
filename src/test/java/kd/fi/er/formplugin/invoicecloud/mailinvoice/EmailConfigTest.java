/*
 * Covers the mailbox configuration form (emailconfig_new) and its list (emailconfig_list). Saving
 * checks the address, the credential and the provider, then stores the credential masked beside an
 * encrypted copy and a key id. A connection test against the scripted mail server raises status
 * from 0 to 1 only when it succeeds. A failed save shows up as a cancelled save with no insert,
 * and a failed connection as no update. The list tests check the company filter taken from the
 * current org and the active providers offered.
 */
package kd.fi.er.formplugin.invoicecloud.mailinvoice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.HostRuns;

class EmailConfigTest {

    @Test
    void newMailboxIsSavedWithItsCredentialEncryptedAndConnects() {
        String out = HostRuns.run("emailconfig_new");
        assertTrue(out.contains("control providertype: {items=[qq=QQ Mail, 163=NetEase 163]}"), out);
        assertTrue(out.contains("insert er_email_config #100001"), out);
        // The credential is stored only in masked form, its first two and last two characters
        // around eight stars, and the next assertion checks the clear value appears nowhere in the
        // output.
        assertTrue(out.contains("credential=ab********gh"), out);
        assertFalse(out.contains("abcd1234efgh"), out);
        assertTrue(out.contains("userid=7, encryptionkeyid="), out);
        assertTrue(out.contains("authtype=authcode, protocol=imap, imapport="), out);
        assertTrue(out.contains("company=10, providertype=qq, status=0]"), out);
        assertTrue(out.contains("success: 连接成功。"), out);
        // Checked with hasLine using the record prefix and the status tail, so the status=1 update
        // must belong to the row that was just inserted.
        assertTrue(HostRuns.hasLine(out, "update er_email_config #100001 [", "status=1]"), out);
    }

    @Test
    void saveRefusesAMissingOrMalformedAddressOrCredentialAndADisabledProvider() {
        // Each row gives a field, the value set for it and the tip expected; 'old' is a provider
        // type that exists but is disabled, as the next test shows.
        String[][] cases = {
            {"emailaddress", "", "tip: 请输入邮箱地址。"},
            {"emailaddress", "lilei@qq", "tip: 邮箱地址格式不正确。"},
            {"credential", "", "tip: 请输入授权码。"},
            {"providertype", "old", "tip: 不支持的邮箱类型，系统未预置该服务商配置。"}};
        for (String[] c : cases) {
            String out = HostRuns.run("emailconfig_new", r -> {
                JSONArray events = r.getJSONArray("events");
                // Example with default events [..., X, Y]: adding at size-2 gives [..., set, X,
                // Y], and removing the last gives [..., set, X], so the bad value is set just
                // before X and Y never runs.
                events.add(events.size() - 2, JSONArray.parseArray("[\"setValue\", \"" + c[0] + "\", \"" + c[1] + "\"]"));
                events.remove(events.size() - 1);
            });
            assertTrue(out.contains(c[2]), out);
            assertTrue(out.contains("operation save cancelled"), out);
            assertFalse(out.contains("insert er_email_config"), out);
        }
    }

    @Test
    void disabledProviderStillFillsItsServerWhenPicked() {
        // Even the disabled 'old' provider copies its server port into imapport when picked; only
        // the save refuses it.
        String out = HostRuns.run("emailconfig_new", r -> r.put("events",
                JSONArray.parseArray("[[\"setValue\", \"providertype\", \"old\"]]")));
        assertTrue(out.contains("imapport=31433"), out);
    }

    @Test
    void wrongCredentialShowsTheServersRefusalAndChangesNothing() {
        // Changing the scripted account's password makes the server refuse the typed credential;
        // because there is no update, status stays as inserted.
        String out = HostRuns.run("emailconfig_new", r -> r.getJSONObject("mailserver").getJSONArray("accounts")
                .getJSONObject(0).put("password", "another"));
        assertTrue(out.contains("error: 连接失败："), out);
        assertFalse(out.contains("update er_email_config"), out);
    }

    @Test
    void savedMailboxConnectsWithTheStoredCredentialAndBecomesActive() {
        String out = HostRuns.run("emailconfig_new", r -> {
            // A record already saved with id 5 holds only the masked credential, its encrypted
            // copy and the key id, so connecting has to decrypt. pkId opens this record and the
            // only event is the connect button.
            JSONObject saved = JSONObject.parseObject("{\"id\": 5, \"emailaddress\": \"lilei@qq.example\", "
                    + "\"providertype\": \"qq\", \"userid\": 7, \"credential\": \"ab********gh\", \"status\": \"0\", "
                    + "\"encryptedcredential\": \"w0Qx/kClPwHDhnMS8R0L4Bs/p3zJHg7VS4JzpmJfJwwNLn8UZFin8A==\", "
                    + "\"encryptionkeyid\": \"8lWyVNFVtxXeZPGXrbNulzFX+aq/HM0bgDpPc1gTkfQ=\"}");
            r.getJSONObject("db").put("er_email_config", new JSONArray().fluentAdd(saved));
            r.put("pkId", 5);
            r.put("events", JSONArray.parseArray("[[\"click\", \"btn_test_connect\"]]"));
        });
        assertTrue(out.contains("success: 连接成功。"), out);
        assertTrue(out.contains("update er_email_config #5 ["), out);
        assertTrue(out.contains("status=1]"), out);
    }

    @Test
    void credentialThatNoLongerDecryptsIsReportedAsAFailedConnection() {
        String out = HostRuns.run("emailconfig_new", r -> {
            // The record matches the previous test except for encryptionkeyid, and the failed
            // decryption surfaces as a business error that leaves status untouched.
            JSONObject saved = JSONObject.parseObject("{\"id\": 5, \"emailaddress\": \"lilei@qq.example\", "
                    + "\"providertype\": \"qq\", \"userid\": 7, \"credential\": \"ab********gh\", "
                    + "\"encryptedcredential\": \"w0Qx/kClPwHDhnMS8R0L4Bs/p3zJHg7VS4JzpmJfJwwNLn8UZFin8A==\", "
                    + "\"encryptionkeyid\": \"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=\"}");
            r.getJSONObject("db").put("er_email_config", new JSONArray().fluentAdd(saved));
            r.put("pkId", 5);
            r.put("events", JSONArray.parseArray("[[\"click\", \"btn_test_connect\"]]"));
        });
        assertTrue(out.contains("business error: 授权码无法解密，请重新录入。"), out);
        assertFalse(out.contains("update er_email_config"), out);
    }

    @Test
    void listDefaultsToTheCompanyOfTheCurrentOrgAndOffersTheActiveProviders() {
        // The default org maps to company 10: the list is filtered to it, the company F7 only
        // offers orgs of pattern type 1 or 2, and the provider filter starts with an unrestricted
        // empty option.
        String out = HostRuns.run("emailconfig_list");
        assertTrue(out.contains("filter providertype items [=不限, qq=QQ Mail, 163=NetEase 163]"), out);
        assertTrue(out.contains("filter company.id = 10"), out);
        assertTrue(out.contains("filter f7 company.id: [orgpattern.patterntype in [1, 2]]"), out);
        assertTrue(out.contains("hanmei@163.example"), out);
        assertFalse(out.contains("boss@qq.example"), out);
    }

    @Test
    void listOfAnOrgWithoutCompanyIsNotFiltered() {
        // Org 99 has no company, so no company filter is added and a mailbox of another company
        // shows.
        String out = HostRuns.run("emailconfig_list", r -> r.put("org", 99));
        assertFalse(out.contains("filter company.id ="), out);
        assertTrue(out.contains("boss@qq.example"), out);
    }
}
