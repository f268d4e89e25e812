/*
 * Maintains a user's mailbox receiving configuration. It fills the provider-type dropdown from the
 * active provider configs, and copies the IMAP server and port when the provider type changes. On
 * save it validates the input, encrypts a newly typed credential, and fills the owner, company and
 * provider fields. The credential field holds either plain text or a mask containing "*". Both
 * save and the test-connection button use that "*" check to decide whether the stored encrypted
 * value and key stand in for it. Saving a changed credential resets status to "0", and a
 * successful connection test sets the matching saved record to "1".
 */
package kd.fi.er.formplugin.invoicecloud.mailinvoice;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.mailinvoice.CredentialEncryptor;
import kd.fi.er.business.mailinvoice.EmailProviderConfigHelper;
import kd.fi.er.business.mailinvoice.MailInvoiceService;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.common.mailinvoice.EmailProviderConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>邮箱接收配置表单插件。</p>
 */
public class EmailConfigFormPlugin extends AbstractBillPlugIn implements MailInvoiceFormAware {

    private static final Log logger = LogFactory.getLog(EmailConfigFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The key registered here must match the case in click. Clicks from any other control
        // reach click and do nothing.
        this.addClickListeners("btn_test_connect");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_test_connect":
                testConnection();
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The combo items are set on the view rather than on the data, so they are rebuilt both
        // for new records here and for loaded records in afterLoadData.
        initProviderTypeCombo();
        // initNewData fills user and company only when they are empty. Save repeats the same fill
        // as a fallback for records where they are still empty.
        initNewData(getModel());
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        initProviderTypeCombo();
    }

    /**
     * 加载服务商类型下拉选项。
     */
    private void initProviderTypeCombo() {
        // Each active provider becomes one item, with its name as caption and its provider type as
        // value. The providertype field therefore stores the type code, not the display name.
        EmailProviderConfig[] providers = EmailProviderConfigHelper.listActive();

        ComboEdit combo = (ComboEdit) getView().getControl("providertype");
        // If the form has no providertype control, no items are set.
        if (combo == null) return;

        List<ComboItem> items = new ArrayList<>(providers.length);
        for (EmailProviderConfig p : providers) {
            items.add(new ComboItem(new LocaleString(p.getProviderName()), p.getProviderType()));
        }
        combo.setComboItems(items);
    }

    /**
     * 服务商类型变化时，自动填充 IMAP 服务器和端口。
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("providertype".equals(name)) {
            // Only the first entry of the change set is read. Its new value is the selected
            // provider type code.
            String providerType = (String) e.getChangeSet()[0].getNewValue();
            fillProviderConfig(providerType);
        }
    }

    /**
     * 根据服务商类型查询 IMAP 配置，自动填充表单字段。
     */
    private void fillProviderConfig(String providerType) {
        EmailProviderConfig config = EmailProviderConfigHelper.getByType(providerType);
        // When no config is found for the type, the current imapserver and imapport values are
        // kept.
        if (config == null) return;

        getModel().setValue("imapserver", config.getImapServer());
        getModel().setValue("imapport", config.getImapPort());
    }

    /**
     * 拦截保存，自动处理字段和凭据加密。
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Every operation other than save passes through unchanged.
        if (!"save".equals(operate.getOperateKey())) {
            return;
        }

        String emailAddress = (String) getModel().getValue("emailaddress");
        String providerType = (String) getModel().getValue("providertype");
        String credential = (String) getModel().getValue("credential");

        // 必填校验
        if (StringUtils.isBlank(emailAddress)) {
            getView().showTipNotification(ResManager.loadKDString("请输入邮箱地址。", "EM-D-166643", "fi-er-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // The pattern needs a local part of letters, digits, +, _, . or -, then an @, a domain,
        // and a final dot followed by at least two letters. A value with nothing after the @ but a
        // bare host name, with no dotted letter suffix, is rejected.
        if (!emailAddress.matches("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")) {
            getView().showTipNotification(ResManager.loadKDString("邮箱地址格式不正确。", "EM-D-618617", "fi-er-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Checks run in order: address present, address format, credential present, provider
        // known. The first failure shows a tip and cancels the save, so later checks are skipped.
        if (StringUtils.isBlank(credential)) {
            getView().showTipNotification(ResManager.loadKDString("请输入授权码。", "EM-D-686850", "fi-er-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // 校验服务商类型是否支持
        EmailProviderConfig config = EmailProviderConfigHelper.getByTypeStrict(providerType);
        // A strict lookup that finds no config cancels the save. This guarantees that the IMAP
        // fields filled below come from a known provider.
        if (config == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("不支持的邮箱类型，系统未预置该服务商配置。",
                            "EM-D-412614", "fi-er-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // 判断凭据是否是新录入的明文
        boolean credentialChanged = !credential.contains("*");

        // 如果凭据发生变化，需要重新加密存储
        if (credentialChanged) {
            // 生成新的加密密钥
            String encryptionKey = CredentialEncryptor.generateKey();

            // 加密凭据
            String encryptedCred = CredentialEncryptor.encrypt(credential, encryptionKey);

            // 存储加密数据
            getModel().setValue("encryptedcredential", encryptedCred);
            // A fresh key is generated for each new credential and stored next to the ciphertext.
            // testConnection needs both fields to decrypt, so they must always be written
            // together.
            getModel().setValue("encryptionkeyid", encryptionKey);

            // 将明文凭据替换为掩码显示
            getModel().setValue("credential", MailInvoiceService.maskCredential(credential));
        }

        // 设置基础信息
        Object existingUserId = getModel().getValue("userid_id");
        // An empty or zero owner is replaced by the current user. Otherwise the stored id is
        // parsed from its text form. The id feeds the company lookup further down.
        long userId;
        if (existingUserId == null || Long.valueOf(0L).equals(existingUserId)) {
            userId = RequestContext.get().getCurrUserId();
            getModel().setValue("userid_id", userId);
        } else {
            userId = Long.parseLong(existingUserId.toString());
        }

        // 自动填充服务商相关配置
        getModel().setValue("providertype", providerType);
        // Provider-derived fields are overwritten from the config on every save, so any manual
        // edits to server or port are replaced. The protocol is always set to imap.
        getModel().setValue("authtype", config.getAuthType());
        getModel().setValue("protocol", "imap");
        getModel().setValue("imapserver", config.getImapServer());
        getModel().setValue("imapport", config.getImapPort());

        // 凭据变更后需重新测试连接，其余情况保留原状态
        if (credentialChanged) {
            // Status only changes when the credential changed. An unchanged (masked) credential
            // keeps whatever status the last connection test left.
            getModel().setValue("status", "0");
        }
        // The modification date is refreshed on every successful pass through validation.
        getModel().setValue("modifydate", new Date());

        // 所属公司为空时自动填充
        Object existingCompany = getModel().getValue("company");
        // The company is derived from the owner's department via initCompanyByDept, falling back
        // to the current org. For example, a user whose map has no "org" entry gets the current
        // org id. Unlike initNewData, this path sets the value even when the fallback is null or
        // zero.
        if (existingCompany == null || Long.valueOf(0L).equals(existingCompany)) {
            Long companyId = null;
            Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
            DynamicObject dept = (DynamicObject) userMap.get("org");
            if (dept != null) {
                Long deptId = (Long) dept.getPkValue();
                companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
            }
            if (companyId == null || companyId == 0L) {
                companyId = RequestContext.get().getOrgId();
            }
            getModel().setValue("company", companyId);
        }
    }

    /**
     * 测试连接。
     */
    private void testConnection() {
        // Values are read from the form model, so an unsaved address or credential is tested as
        // typed.
        String emailAddress = (String) getModel().getValue("emailaddress");
        String providerType = (String) getModel().getValue("providertype");
        String credential = (String) getModel().getValue("credential");

        if (StringUtils.isBlank(emailAddress) || StringUtils.isBlank(credential)) {
            getView().showTipNotification(ResManager.loadKDString("请先填写邮箱地址和授权码。", "EM-D-503586", "fi-er-formplugin", new Object[0]));
            return;
        }

        // 如果是隐藏的掩码，尝试获取已保存的密钥
        if (credential.contains("*")) {
            // A masked credential is replaced by decrypting the stored pair. If either the
            // ciphertext or the key is missing, the same tip as for blank fields is shown and no
            // test runs.
            String encryptedCred = (String) getModel().getValue("encryptedcredential");
            String keyId = (String) getModel().getValue("encryptionkeyid");
            if (StringUtils.isBlank(encryptedCred) || StringUtils.isBlank(keyId)) {
                getView().showTipNotification(ResManager.loadKDString("请先填写邮箱地址和授权码。", "EM-D-503586", "fi-er-formplugin", new Object[0]));
                return;
            }
            credential = CredentialEncryptor.decrypt(encryptedCred, keyId);
        }

        try {
            // The non-strict lookup is used here, unlike save. Server and port come from the
            // provider config, not from the form fields.
            EmailProviderConfig config = EmailProviderConfigHelper.getByType(providerType);
            MailInvoiceService service = new MailInvoiceService();
            service.testConnection(providerType, emailAddress, credential, config.getImapServer(),
                    config.getImapPort(), "imap");
            // 测试连接成功后，将当前用户该邮箱的配置状态置为 1
            long userId = RequestContext.get().getCurrUserId();
            // The status update targets the saved record matched by the current user and the email
            // address, not the form's own model. If no saved record matches, only the success
            // notice appears.
            DynamicObject configObj = BusinessDataServiceHelper.loadSingle(
                    "er_email_config", "id,status,modifydate",
                    new QFilter[]{
                            new QFilter("userid.id", "=", userId),
                            new QFilter("emailaddress", "=", emailAddress)
                    });
            if (configObj != null) {
                configObj.set("status", "1");
                configObj.set("modifydate", new Date());
                SaveServiceHelper.save(new DynamicObject[]{configObj});
            }
            getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "EM-D-383155", "fi-er-formplugin", new Object[0]));
        } catch (Exception e) {
            // Any exception from the lookup, the connection, decryption or the save is shown with
            // its message and not rethrown.
            getView().showErrorNotification(String.format(ResManager.loadKDString("连接失败：%s", "EM-D-327504", "fi-er-formplugin", new Object[0]), e.getMessage()));
        }
    }
}
