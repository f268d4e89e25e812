/*
 * A plain serializable value holder that carries one account between the payee account lookups and
 * a bill's payee row. Every field is set and read directly, except the default flag: its setter
 * takes a boxed value and stores it as a primitive.
 */
package kd.fi.er.business.daily.reimburse.topublic;

import java.io.Serializable;
import java.util.Map;

/**
 * One bank account of a payee: its number and name, its bank and currency, whether it is the payee's default,
 * and what an extension attached to it.
 */
public class AccountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long payerId;
    private String account;
    private String accountName;
    private Object beBank;
    private Object currency;
    private boolean isDefault;
    private Map<String, Object> extMap;

    public Long getPayerId() {
        return payerId;
    }

    public void setPayerId(Long payerId) {
        this.payerId = payerId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public Object getBeBank() {
        return beBank;
    }

    public void setBeBank(Object beBank) {
        this.beBank = beBank;
    }

    public Object getCurrency() {
        return currency;
    }

    public void setCurrency(Object currency) {
        this.currency = currency;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * A null flag counts as not default, so setDefault(null) stores false instead of failing on
     * unboxing.
     */
    public void setDefault(Boolean isDefault) {
        this.isDefault = isDefault != null && isDefault;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }

    @Override
    public String toString() {
        // The payer id, number and name always print; ", default" appears only for a default
        // account, and the extension map only when set, e.g. "AccountInfo{payer 5, 123, Main,
        // default}".
        return "AccountInfo{payer " + payerId + ", " + account + ", " + accountName + (isDefault ? ", default" : "")
                + (extMap == null ? "" : ", " + extMap) + "}";
    }
}
