/*
 * Checks how a new provider config fills userid and company, and how its list is narrowed by
 * company. The company comes from the user's main department, falls back to the current org when
 * the user has none, and is kept when already set. The list filters by the current org's company
 * unless that org has none.
 */
package kd.fi.er.formplugin.invoicecloud.mailinvoice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class EmailProviderConfigTest {

    @Test
    void newConfigTakesTheUserAndTheCompanyOfTheMainDepartment() {
        String out = HostRuns.run("emailprovider_new");
        // Fields never set keep their empty defaults, such as imapport=0 and blank strings, so the
        // expected line pins down the whole inserted record.
        assertTrue(out.contains("insert er_emailproviderconfig #100001 [id=100001, imapport=0, imapserver=, enable=, company=10, "
                + "providername=, userid=7, providertype=imap, authtype=]"), out);
    }

    @Test
    void aCompanyAlreadySetIsKept() {
        String out = HostRuns.run("emailprovider_new", r -> r.getJSONObject("data").put("company", 1));
        assertTrue(out.contains("company=#1(Head office)"), out);
    }

    @Test
    void userWithoutDepartmentFallsBackToTheCurrentOrg() {
        // User 8 has no department, so the company falls back to the current org's, #1 Head
        // office.
        String out = HostRuns.run("emailprovider_new", r -> r.getJSONObject("user").put("id", 8));
        assertTrue(out.contains("company=#1(Head office), userid=#8"), out);
    }

    @Test
    void listShowsOnlyTheCompanyOfTheCurrentOrg() {
        String out = HostRuns.run("emailprovider_list");
        assertTrue(out.contains("filter company.id = 10"), out);
        assertTrue(out.contains("id=1, company=#10(Shenzhen Co), providertype=imap"), out);
        assertTrue(out.contains("id=3, company=#10(Shenzhen Co), providertype=exchange"), out);
        assertFalse(out.contains("pop3"), out);
    }

    @Test
    void listOfAnOrgWithoutCompanyIsNotFiltered() {
        String out = HostRuns.run("emailprovider_list", r -> r.put("org", 99));
        assertFalse(out.contains("filter company.id"), out);
        assertTrue(out.contains("pop3"), out);
    }
}
