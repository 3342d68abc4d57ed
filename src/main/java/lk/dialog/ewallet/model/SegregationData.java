/*
 * Carries a merchant's identifiers, location, category and currency codes, network type,
 * transaction flow and bank routing values. Setters store each value as given. Several getters
 * expose a field under a second name: getTerminalId returns tid, getDestBankCode returns
 * bankIdentification, getDestBranchCode returns subAcquringIdentification, and isOnUs returns
 * eZCashMerchant. toString prints every field.
 */
package lk.dialog.ewallet.model;

import java.io.Serializable;

/**
 * Serializable holder for merchant and network details. status and statusDescription have no
 * setters here, so they stay null unless filled another way, such as deserialization.
 */
public class SegregationData implements Serializable {

    private String status;
    private String statusDescription;
    private String merchantId;
    /**
     * A primitive long, so it reads 0 rather than null until setWalletId is called.
     */
    private long walletId;
    private String tid;
    /**
     * merchantCategoryCode and mcc are separate fields with their own setters, so setting one
     * leaves the other unchanged.
     */
    private String merchantCategoryCode;
    private String currencyCode;
    private String merchantCountry;
    private String merchantName;
    private String merchantCity;
    private String mcc;
    /**
     * Defaults to false, and both getEZCashMerchant and isOnUs return it.
     */
    private boolean eZCashMerchant;
    private String transactionFlow;
    private String networkType;
    private String bankIdentification;
    private String subAcquringIdentification;

    public String getBankIdentification() {
        return bankIdentification;
    }

    public void setWalletId(long walletId) {
        this.walletId = walletId;
    }

    public void setBankIdentification(String bankIdentification) {
        this.bankIdentification = bankIdentification;
    }

    public void setEZCashMerchant(boolean eZCashMerchant) {
        this.eZCashMerchant = eZCashMerchant;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    /**
     * The getter and setter names say "Acquiring", while the field they use is spelled
     * subAcquringIdentification.
     */
    public String getSubAcquiringIdentification() {
        return subAcquringIdentification;
    }

    public void setMerchantCategoryCode(String merchantCategoryCode) {
        this.merchantCategoryCode = merchantCategoryCode;
    }

    public String getTid() {
        return tid;
    }

    public void setMerchantCity(String merchantCity) {
        this.merchantCity = merchantCity;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public boolean getEZCashMerchant() {
        return eZCashMerchant;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setSubAcquiringIdentification(String subAcquringIdentification) {
        this.subAcquringIdentification = subAcquringIdentification;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setTransactionFlow(String transactionFlow) {
        this.transactionFlow = transactionFlow;
    }

    @Override
    public String toString() {
        // Lists all sixteen fields in declaration order under the label SegregationResponse. Unset
        // Strings print as null, so a fresh object starts "SegregationResponse [status=null,
        // statusDescription=null, merchantId=null, walletId=0, ...".
        return "SegregationResponse [status=" + status + ", statusDescription=" + statusDescription + ", merchantId=" + merchantId + ", walletId="
                + walletId + ", tid=" + tid + ", merchantCategoryCode=" + merchantCategoryCode + ", currencyCode=" + currencyCode + ", merchantCountry=" + merchantCountry + ", merchantName=" + merchantName
                + ", merchantCity=" + merchantCity + ", mcc=" + mcc + ", eZCashMerchant=" + eZCashMerchant + ", transactionFlow=" + transactionFlow + ", "
                + "networkType=" + networkType + ", bankIdentification=" + bankIdentification + ", subAcquringIdentification=" + subAcquringIdentification + "]";
    }

    public void setMerchantCountry(String merchantCountry) {
        this.merchantCountry = merchantCountry;
    }

    /**
     * True for a merchant of this wallet's own network (eZCashMerchant).
     */
    public boolean isOnUs() {
        return eZCashMerchant;
    }

    /**
     * Returns the same field as getTid.
     */
    public String getTerminalId() {
        return tid;
    }

    /**
     * Returns bankIdentification, the value given to setBankIdentification.
     */
    public String getDestBankCode() {
        return bankIdentification;
    }

    /**
     * Returns the field set through setSubAcquiringIdentification.
     */
    public String getDestBranchCode() {
        return subAcquringIdentification;
    }
}
