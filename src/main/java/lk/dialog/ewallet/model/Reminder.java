package lk.dialog.ewallet.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable record whose fields are Strings, a double, ints and a java.util.Date.
 */
public class Reminder implements Serializable {
    private String merchantId;
    private String customerId;
    private String reference;
    private double amount;
    private String remarks;
    private String channel;
    /**
     * Attempts and status start at zero and amount at 0.0 until set; no setter checks the range.
     */
    private int attempts;
    private Date paymentDate;
    private int status;
    private String receipt;
    private String bankCode;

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

    /**
     * Keeps the caller's Date object rather than a copy, so changing that Date later changes this
     * record.
     */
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
}
