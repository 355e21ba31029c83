package kd.fi.bd.service.balance;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the neighbouring module's balance query options (see BalanceQueryExecutor).
 */
public class QueryParam {

    private boolean specialAccount;
    private boolean substractPL;
    private boolean onlyLeafAcctBal = true;
    private QFilter accountFilter;
    private Long[] currencyIds;
    private MainEntityType balEntityType;
    private List<QFilter> customFilter;

    public void setSpecialAccount(boolean specialAccount) {
        this.specialAccount = specialAccount;
    }

    public void setSubstractPL(boolean substractPL) {
        this.substractPL = substractPL;
    }

    public boolean isOnlyLeafAcctBal() {
        return onlyLeafAcctBal;
    }

    public void setOnlyLeafAcctBal(boolean onlyLeafAcctBal) {
        this.onlyLeafAcctBal = onlyLeafAcctBal;
    }

    public QFilter getAccountFilter() {
        return accountFilter;
    }

    public void setAccountFilter(QFilter accountFilter) {
        this.accountFilter = accountFilter;
    }

    public Long[] getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Long[] currencyIds) {
        this.currencyIds = currencyIds;
    }

    public MainEntityType getBalEntityType() {
        return balEntityType;
    }

    /** The balance type with reference properties added (see BalanceQueryExecutor). */
    public void setBalEntityType(MainEntityType balEntityType) {
        this.balEntityType = balEntityType;
    }

    public List<QFilter> getCustomFilter() {
        return customFilter;
    }

    /** Further filters on the balance rows, over the balance type's properties. */
    public void setCustomFilter(List<QFilter> customFilter) {
        this.customFilter = customFilter;
    }

    @Override
    public String toString() {
        return "specialAccount=" + specialAccount + ", substractPL=" + substractPL + ", onlyLeafAcctBal=" + onlyLeafAcctBal
            + ", accountFilter=" + accountFilter + ", customFilter=" + customFilter;
    }
}
