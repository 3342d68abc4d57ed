package lk.dialog.ewallet.model;

import java.util.List;

/**
 * Holds owner, account number, reference, total, balance and an item list; total and balance start
 * at 0.0.
 */
public class Merchant {
    private String ownerName;
    private String accountNumber;
    private String reference;
    private double total;
    private double balance;
    private List<String> items;

    public String getReference() {
        return reference;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public void setLimit(int limit) {
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getItems.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public double getTotal() {
        return total;
    }

    public void setNote(String note) {
    }

    public double getBalance() {
        return balance;
    }

    public List<String> getItems() {
        return items;
    }
}
