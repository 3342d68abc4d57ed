/*
 * Holds one transaction or bill line: codes, label, notes, description, customer, quantity,
 * totals, dates, and the parties and type of a transfer. Setters store values unchanged. Several
 * getters read a field under a different name, for instance getFromAccount for initiatorAlias and
 * getReferenceNumber for transactionSerial. Nothing is computed: total is stored, not worked out
 * from quantity or amount.
 */
package lk.dialog.ewallet.model;

import java.util.Date;

public class Transaction {
    private String code;
    private String label;
    private String notes;
    /**
     * dueDate and date are separate Date references, and each is stored without a copy.
     */
    private Date dueDate;
    private String description;
    private String customer;
    private int quantity;
    /**
     * total and amount are independent, so setTotal does not change what getAmount returns.
     */
    private double total;
    private Date date;
    private double amount;
    private String transactionTypeName;
    private String initiatorAlias;
    private int initiatorCrDrType;
    private String recipientAlias;
    private String transactionTypeCode;
    private String transactionSerial;
    private String title;

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setSubject(String subject) {
    }

    public String getCustomer() {
        return customer;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getCode() {
        return code;
    }

    public String getNotes() {
        return notes;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * Returns transactionTypeName, while getTypeCode returns the separate transactionTypeCode.
     */
    public String getTypeName() {
        return transactionTypeName;
    }

    public void setTransactionTypeName(String transactionTypeName) {
        this.transactionTypeName = transactionTypeName;
    }

    /**
     * getFromAccount returns initiatorAlias and getToAccount returns recipientAlias.
     */
    public String getFromAccount() {
        return initiatorAlias;
    }

    public void setInitiatorAlias(String initiatorAlias) {
        this.initiatorAlias = initiatorAlias;
    }

    /**
     * Returns the stored initiatorCrDrType number exactly as set, or 0 before it is set; no
     * mapping to a named direction happens here.
     */
    public int getDirection() {
        return initiatorCrDrType;
    }

    public void setInitiatorCrDrType(int initiatorCrDrType) {
        this.initiatorCrDrType = initiatorCrDrType;
    }

    public String getToAccount() {
        return recipientAlias;
    }

    public void setRecipientAlias(String recipientAlias) {
        this.recipientAlias = recipientAlias;
    }

    public String getTypeCode() {
        return transactionTypeCode;
    }

    public void setTransactionTypeCode(String transactionTypeCode) {
        this.transactionTypeCode = transactionTypeCode;
    }

    /**
     * Returns transactionSerial, the value given to setTransactionSerial.
     */
    public String getReferenceNumber() {
        return transactionSerial;
    }

    public void setTransactionSerial(String transactionSerial) {
        this.transactionSerial = transactionSerial;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
