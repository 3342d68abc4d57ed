package lk.dialog.ewallet.model;

import java.io.Serializable;

/**
 * Serializable record of a payment result; every field is a String, boolean or int, so the whole
 * object can be written out.
 */
public class PaymentProvider implements Serializable {

    private String message;
    private String merchantCode;
    private String merchantName;
    private String terminalId;
    private String transactionId;
    private String receiptTime;
    /**
     * Starts true, so a record counts as approved unless setApproved(false) is called.
     */
    private boolean approved = true;
    private int sequence;

    public PaymentProvider() {
    }

    /**
     * Sets only sequence, transaction id and message; the other strings stay null and approved
     * stays true.
     */
    public PaymentProvider(int sequence, String transactionId, String message) {
        super();
        this.sequence = sequence;
        this.transactionId = transactionId;
        this.message = message;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    public void setTimeout(int timeout) {
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public String getReceiptTime() {
        return receiptTime;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setReceiptTime(String receiptTime) {
        this.receiptTime = receiptTime;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setLimit(int limit) {
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public int getSequence() {
        return sequence;
    }

    public void setVersion(int version) {
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getTerminalId() {
        return terminalId;
    }


    public boolean getApproved() {
        return approved;
    }

    /**
     * Shows the transaction id, which is null until one is set.
     */
    @Override
    public String toString() {
        return getTransactionId();
    }

}
