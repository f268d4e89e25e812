package kd.fi.er.business.daily.reimburse.topublic;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.PayerTypeEnum;

/**
 * The bank accounts of a public reimbursement's payee, by the payee's type: a personal payee (er_payeer) is one
 * account; a supplier, customer or other contact unit keeps its accounts in its bank rows ("entry_bank"); an
 * organization's accounts are the bank accounts (bd_accountbanks) opened for it.
 */
public class PublicReimbursePayerAcctUtils {

    /** The payee field of a bill that holds a payee of the type. */
    private static String payerField(String payerType) {
        PayerTypeEnum type = PayerTypeEnum.getValue(payerType);
        if (type == null) {
            return null;
        }
        switch (type) {
            case SUPPLIER:
                return "supplier";
            case CUSTOMER:
                return "customer";
            case CASORG:
                return "casorg";
            case PAYER:
                return "payer";
            case OTHERCONTACTUNIT:
                return "othercontactunit";
            default:
                return null;
        }
    }

    /** The id of the payee the model holds for the payee type; null when the type has no payee field or it is empty. */
    public static Object getPayerPkId(IDataModel model, String payerType) {
        String field = payerField(payerType);
        if (field == null || model.getProperty(field) == null) {
            return null;
        }
        Object payer = model.getValue(field);
        return payer instanceof DynamicObject ? ((DynamicObject) payer).getPkValue() : null;
    }

    /** The accounts of a payee of the type, the default ones as the payee marks them; empty for an unknown payee. */
    public static List<AccountInfo> getAccountInfoByPayerId(String payerType, Long payerId) {
        List<AccountInfo> accounts = new ArrayList<>();
        PayerTypeEnum type = PayerTypeEnum.getValue(payerType);
        if (type == null || payerId == null) {
            return accounts;
        }
        switch (type) {
            case PAYER:
                DynamicObject payee = BusinessDataServiceHelper.loadSingle(payerId, payerType);
                if (payee != null) {
                    accounts.add(account(payerId, payee.getString("payeraccount"), payee.getString("payeraccountname"),
                            payee.get("payerbank"), payee.get("currency"), true));
                }
                break;
            case CASORG:
                for (DynamicObject bank : BusinessDataServiceHelper.load("bd_accountbanks", null,
                        new QFilter("company", "=", payerId).toArray())) {
                    accounts.add(account(payerId, bank.getString("bankaccountnumber"), bank.getString("acctname"),
                            bank.get("bank"), bank.get("currency"), bank.getBoolean("isdefault")));
                }
                break;
            default:
                DynamicObject unit = BusinessDataServiceHelper.loadSingle(payerId, payerType);
                if (unit != null && unit.containsProperty("entry_bank")) {
                    for (DynamicObject bank : unit.getDynamicObjectCollection("entry_bank")) {
                        accounts.add(account(payerId, bank.getString("bankaccount"), bank.getString("accountname"),
                                bank.get("bank"), bank.get("currency"), bank.getBoolean("isdefault_bank")));
                    }
                }
                break;
        }
        return accounts;
    }

    private static AccountInfo account(Long payerId, String number, String name, Object bank, Object currency, boolean isDefault) {
        AccountInfo info = new AccountInfo();
        info.setPayerId(payerId);
        info.setAccount(number);
        info.setAccountName(name);
        info.setBeBank(bank);
        info.setCurrency(currency);
        info.setDefault(isDefault);
        return info;
    }

    /**
     * An account number with its middle hidden for display: the first and last four digits kept, the rest as
     * "*", e.g. "6222020200112233" as "6222********2233". Numbers of eight digits or fewer show as they are.
     */
    public static String getHideMidPayerAccount(String account) {
        if (account == null || account.length() <= 8) {
            return account;
        }
        StringBuilder hidden = new StringBuilder(account.substring(0, 4));
        for (int i = 4; i < account.length() - 4; i++) {
            hidden.append('*');
        }
        return hidden.append(account.substring(account.length() - 4)).toString();
    }

    /** The payee's default account of the type: the one marked default, else its only or first one; null when it has none. */
    public static AccountInfo getPayerDefaultInfo(String payerType, Long payerId) {
        List<AccountInfo> accounts = getAccountInfoByPayerId(payerType, payerId);
        for (AccountInfo account : accounts) {
            if (account.isDefault()) {
                return account;
            }
        }
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /** A field's value on the row (header fields ignore the row); null when the bill has no such field. */
    public static Object getValueDIY(IDataModel model, String key, Integer rowIndex) {
        if (model.getProperty(key) == null) {
            return null;
        }
        return model.getValue(key, rowIndex == null ? -1 : rowIndex);
    }

    /** Sets a field's value on the row (header fields ignore the row); nothing when the bill has no such field. */
    public static void setValueDIY(IDataModel model, String key, Object value, Integer rowIndex) {
        if (model.getProperty(key) != null) {
            model.setValue(key, value, rowIndex == null ? -1 : rowIndex);
        }
    }

    /** Refreshes a field of the row on the view. */
    public static void updateViewDIY(kd.bos.form.IFormView view, String key, Integer rowIndex) {
        view.updateView(key, rowIndex == null ? -1 : rowIndex);
    }

    /**
     * The row's payee type changed: the payees of the other types and the account details are cleared, so the
     * row holds no payee of a kind it no longer is.
     */
    public static void clearOldPayer(kd.bos.form.IFormView view, int rowIndex, String newPayerType) {
        IDataModel model = view.getModel();
        String keep = payerField(newPayerType);
        for (PayerTypeEnum type : PayerTypeEnum.values()) {
            String field = payerField(type.getType());
            if (field != null && !field.equals(keep)) {
                setValueDIY(model, field, null, rowIndex);
            }
        }
        for (String field : new String[]{"payeraccount", "payeraccountname", "payerbank"}) {
            setValueDIY(model, field, null, rowIndex);
        }
    }

    /**
     * One account a person picked from a payee's account list: an er_payeer account or an organization's
     * bank account (bd_accountbanks) by its id; a bank row ("entry_bank") of a supplier, customer or other
     * contact unit by the row's id. Null when it is not found.
     */
    public static AccountInfo getBankInfo(String payerType, Long key) {
        if (PayerTypeEnum.PAYER.getType().equals(payerType) || PayerTypeEnum.CASORG.getType().equals(payerType)) {
            String entity = PayerTypeEnum.PAYER.getType().equals(payerType) ? payerType : "bd_accountbanks";
            DynamicObject row = BusinessDataServiceHelper.loadSingle(key, entity);
            if (row == null) {
                return null;
            }
            Long payerId = PayerTypeEnum.PAYER.getType().equals(payerType) ? key : kd.fi.er.business.utils.ErCommonUtils.getPk(row.get("company"));
            for (AccountInfo account : getAccountInfoByPayerId(payerType, payerId)) {
                String number = row.getString(PayerTypeEnum.PAYER.getType().equals(payerType) ? "payeraccount" : "bankaccountnumber");
                if (number != null && number.equals(account.getAccount())) {
                    return account;
                }
            }
            return null;
        }
        DynamicObject[] units = BusinessDataServiceHelper.load(payerType, null, new QFilter("entry_bank.id", "=", key).toArray());
        for (DynamicObject unit : units) {
            for (DynamicObject bank : unit.getDynamicObjectCollection("entry_bank")) {
                if (key.equals(bank.getPkValue()) || Long.valueOf(bank.getLong("id")).equals(key)) {
                    return account((Long) unit.getPkValue(), bank.getString("bankaccount"), bank.getString("accountname"),
                            bank.get("bank"), bank.get("currency"), bank.getBoolean("isdefault_bank"));
                }
            }
        }
        return null;
    }

    /** Writes an account into the payee row: number, account name and bank; a missing account clears them. */
    public static void fillBankInfo(IDataModel model, AccountInfo accountInfo, Integer rowIndex) {
        setValueDIY(model, "payeraccount", accountInfo == null ? null : accountInfo.getAccount(), rowIndex);
        setValueDIY(model, "payeraccountname", accountInfo == null ? null : accountInfo.getAccountName(), rowIndex);
        setValueDIY(model, "payerbank", accountInfo == null ? null : accountInfo.getBeBank(), rowIndex);
    }
}
