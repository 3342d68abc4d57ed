/*
 * Plain data holder for one account entry, with no checks or derived values. Several getters are
 * aliases that read the same field, so a value written by one setter shows under every alias. For
 * example, setProviderId(7) makes getId, getIcon and getIconId all return 7. In the same way,
 * setProviderDomain("x") makes getCode, getDomain and getProvider all return "x".
 */
package lk.dialog.ewallet.model;

public class AccountInfo {

    private String reference;
    private String merchant;
    private String description;
    /**
     * Starts at 0 and keeps that value until setCount is called.
     */
    private int count;
    private String category;
    private String currency;
    private String remarks;
    private String accountAlias;
    private String accountNumber;
    private String txTypeCode;
    private int providerId;
    private String providerName;
    private String providerDomain;

    public String getReference() {
        return reference;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public int getCount() {
        return count;
    }

    /**
     * setCategory and setProviderType write the same field, so the later call replaces the earlier
     * one for both getCategory and getType.
     */
    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Reads accountAlias, the value given to setAccountAlias.
     */
    public String getAlias() {
        return accountAlias;
    }

    public void setAccountAlias(String accountAlias) {
        this.accountAlias = accountAlias;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    /**
     * Returns the same field as getAccountNumber.
     */
    public String getNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getTxTypeCode() {
        return txTypeCode;
    }

    /**
     * Returns the same field as getTxTypeCode.
     */
    public String getTransactionType() {
        return txTypeCode;
    }

    public void setTxTypeCode(String txTypeCode) {
        this.txTypeCode = txTypeCode;
    }

    /**
     * getId, getIcon and getIconId all return providerId, which stays 0 until setProviderId runs.
     */
    public int getId() {
        return providerId;
    }

    public int getIcon() {
        return providerId;
    }

    public int getIconId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    /**
     * getName and getAccountName both return providerName.
     */
    public String getName() {
        return providerName;
    }

    public String getAccountName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    /**
     * The provider type is kept in category, which getCategory also reads.
     */
    public String getType() {
        return category;
    }

    public void setProviderType(String providerType) {
        this.category = providerType;
    }

    /**
     * getCode, getDomain and getProvider all return providerDomain.
     */
    public String getCode() {
        return providerDomain;
    }

    public String getDomain() {
        return providerDomain;
    }

    public String getProvider() {
        return providerDomain;
    }

    public void setProviderDomain(String providerDomain) {
        this.providerDomain = providerDomain;
    }
}
