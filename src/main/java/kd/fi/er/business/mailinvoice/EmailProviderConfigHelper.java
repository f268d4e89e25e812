package kd.fi.er.business.mailinvoice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.mailinvoice.EmailProviderConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * The mail providers preset in the provider configuration (er_emailproviderconfig): type, name, IMAP server and
 * port, sign-in kind; a provider is active while its "enable" is "1".
 */
public class EmailProviderConfigHelper {

    private static final String ENTITY = "er_emailproviderconfig";
    private static final String FIELDS = "providertype,providername,imapserver,imapport,authtype,enable";

    /** The active providers, in the order they were preset. */
    public static EmailProviderConfig[] listActive() {
        List<EmailProviderConfig> configs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS,
                new QFilter[]{new QFilter("enable", "=", "1")}, "id")) {
            configs.add(toConfig(row));
        }
        return configs.toArray(new EmailProviderConfig[0]);
    }

    /**
     * The provider of a type, as a person may have typed it (case and spaces aside), active or not; null for a
     * blank type or one not preset.
     */
    public static EmailProviderConfig getByType(String providerType) {
        if (StringUtils.isBlank(providerType)) {
            return null;
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, null, "id")) {
            if (providerType.trim().equalsIgnoreCase(StringUtils.trim(row.getString("providertype")))) {
                return toConfig(row);
            }
        }
        return null;
    }

    /** The active provider of exactly this type; null for a blank type, one not preset or one disabled. */
    public static EmailProviderConfig getByTypeStrict(String providerType) {
        if (StringUtils.isBlank(providerType)) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter[]{
                new QFilter("providertype", "=", providerType), new QFilter("enable", "=", "1")});
        return row == null ? null : toConfig(row);
    }

    private static EmailProviderConfig toConfig(DynamicObject row) {
        EmailProviderConfig config = new EmailProviderConfig();
        config.setProviderType(row.getString("providertype"));
        config.setProviderName(row.getString("providername"));
        config.setImapServer(row.getString("imapserver"));
        config.setImapPort(row.getInt("imapport"));
        config.setAuthType(row.getString("authtype"));
        return config;
    }
}
