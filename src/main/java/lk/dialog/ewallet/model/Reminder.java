/*
 * Holds one payment reminder, described both in the terms of the reminder screens and in those of
 * a payment record. Each value lives in one field that several getter and setter names reach, so a
 * write under any name replaces what all the other names return. The class implements
 * Serializable, and its fields are primitives, Strings and a Date.
 */
package lk.dialog.ewallet.model;

import java.io.Serializable;
import java.util.Date;

public class Reminder implements Serializable {
    private String merchantId;
    private String customerId;
    private String reference;
    private double amount;
    private String remarks;
    private String channel;
    private int attempts;
    /**
     * setPaymentDate and setDate keep the Date object they are passed, not a copy, so later
     * changes to that object show through getDate, getDateTime and getPaymentDate.
     */
    private Date paymentDate;
    /**
     * setStatus and setPayment overwrite each other, and getProviderTypePosition and getStatus
     * read the result.
     */
    private int status;
    private String receipt;
    private String bankCode;
    /**
     * Kept apart from every shared field, and read by both getReminderId and getId.
     */
    private int reminderId;
    private String remindRepeat;
    private String userId;

    public String getCustomerId() {
        return customerId;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }

    public double getAmount() {
        return amount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public Date getPaymentDate() {
        return paymentDate;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public int getStatus() {
        return status;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getChannel() {
        return channel;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setNote(String note) {
    }

    public String getReceipt() {
        return receipt;
    }

    public String getReference() {
        return reference;
    }

    public String getMerchantId() {
        return merchantId;
    }

    /*
     * The screens name the reminder's values otherwise than the push message does, and both names
     * share one field: title is kept in reference, payment in status, account in channel,
     * account_number in customerId, notes in remarks, tx_type_code in merchantId, provider_name in
     * bankCode and the date in paymentDate.
     */
    public int getReminderId() {
        return reminderId;
    }

    public int getId() {
        return reminderId;
    }

    public void setReminderId(int reminderId) {
        this.reminderId = reminderId;
    }

    public String getTitle() {
        return reference;
    }

    public void setTitle(String title) {
        this.reference = title;
    }

    public Date getDate() {
        return paymentDate;
    }

    public Date getDateTime() {
        return paymentDate;
    }

    public void setDate(Date date) {
        this.paymentDate = date;
    }

    public int getProviderTypePosition() {
        return status;
    }

    public void setPayment(int payment) {
        this.status = payment;
    }

    /**
     * getCode, getDomain and getProviderCode all return channel. setChannel, setAccount and
     * setServiceCode all write it, and the last call wins.
     */
    public String getCode() {
        return channel;
    }

    public String getDomain() {
        return channel;
    }

    public String getProviderCode() {
        return channel;
    }

    public void setAccount(String account) {
        this.channel = account;
    }

    public void setServiceCode(String serviceCode) {
        this.channel = serviceCode;
    }

    public String getAccountNumber() {
        return customerId;
    }

    public void setAccountNumber(String accountNumber) {
        this.customerId = accountNumber;
    }

    public String getTransactionType() {
        return merchantId;
    }

    public void setTxTypeCode(String txTypeCode) {
        this.merchantId = txTypeCode;
    }

    /**
     * getName and getAccountName both return bankCode, which setBankCode, setProviderName and
     * setServiceName all write.
     */
    public String getName() {
        return bankCode;
    }

    public String getAccountName() {
        return bankCode;
    }

    public void setProviderName(String providerName) {
        this.bankCode = providerName;
    }

    public void setServiceName(String serviceName) {
        this.bankCode = serviceName;
    }

    /**
     * Returns remindRepeat, which stays null until setRemindRepeat is called.
     */
    public String getRepeat() {
        return remindRepeat;
    }

    public void setRemindRepeat(String remindRepeat) {
        this.remindRepeat = remindRepeat;
    }

    /**
     * Reads the same field as getRemarks.
     */
    public String getNotes() {
        return remarks;
    }

    public void setNotes(String notes) {
        this.remarks = notes;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
