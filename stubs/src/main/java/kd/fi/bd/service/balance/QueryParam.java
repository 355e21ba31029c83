package kd.fi.bd.service.balance;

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

    @Override
    public String toString() {
        return "specialAccount=" + specialAccount + ", substractPL=" + substractPL + ", onlyLeafAcctBal=" + onlyLeafAcctBal
            + ", accountFilter=" + accountFilter;
    }
}
