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
 * organization's accounts are the bank accounts (am_accountbank) opened for it.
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
                for (DynamicObject bank : BusinessDataServiceHelper.load("am_accountbank", null,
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

    /** A payee field's value where the bill keeps it: on the given payee row, or in the header for a header field. */
    public static Object getValueDIY(IDataModel model, String field, int rowIndex) {
        return model.getProperty(field) == null ? null : model.getValue(field, rowIndex);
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

    /** Writes an account into a payee row: its number, name and bank (the fields the bill has). */
    public static void fillBankInfo(IDataModel model, AccountInfo accountInfo, int rowIndex) {
        setIfPresent(model, "payeraccount", accountInfo.getAccount(), rowIndex);
        setIfPresent(model, "payeraccountname", accountInfo.getAccountName(), rowIndex);
        setIfPresent(model, "payerbank", accountInfo.getBeBank(), rowIndex);
    }

    private static void setIfPresent(IDataModel model, String field, Object value, int rowIndex) {
        if (model.getProperty(field) != null) {
            model.setValue(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value, rowIndex);
        }
    }
}
