/*
 * Data object that serves two roles: a payment receipt (message, merchant, terminal, transaction
 * id, receipt time, approval) and an entry in a provider list. The provider id, name and code
 * share fields with the receipt's sequence, transactionId and message. A value written under one
 * name therefore replaces the value seen under every other name for that field. The class
 * implements Serializable, and all of its fields are primitives or Strings.
 */
package lk.dialog.ewallet.model;

import java.io.Serializable;

public class PaymentProvider implements Serializable {

    private String message;
    private String merchantCode;
    private String merchantName;
    private String terminalId;
    private String transactionId;
    private String receiptTime;
    /**
     * Starts true, so getApproved returns true until setApproved(false) is called.
     */
    private boolean approved = true;
    private int sequence;
    private String type;
    private String providerType;
    private int minLength;
    private int maxLength;
    private String logoUrl;
    private String category;
    private int imageResource;
    /**
     * Starts true: only the placeholder entry is made unselectable.
     */
    private boolean selectable = true;
    private String accountNumber;
    private String mobileNumber;

    /**
     * Leaves approved and selectable true, the ints at 0 and the Strings null.
     */
    public PaymentProvider() {
    }

    /**
     * For example, new PaymentProvider(3, "Bill", "BL") gives getId() 3, getName() "Bill",
     * getCode() "BL" and a toString of "Bill".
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

    @Override
    public String toString() {
        // Returns null while transactionId has never been set.
        return getTransactionId();
    }

    /*
     * The provider lists use this class too. Their id, name and code are kept in sequence,
     * transactionId and message: the (int, String, String) constructor fills them, and toString
     * shows the name.
     */
    public int getProviderId() {
        return sequence;
    }

    public int getId() {
        return sequence;
    }

    public int getIcon() {
        return sequence;
    }

    public int getIconId() {
        return sequence;
    }

    /**
     * setProviderId, setId and setSequence all write sequence, so the last one called wins.
     */
    public void setProviderId(int providerId) {
        this.sequence = providerId;
    }

    public void setId(int id) {
        this.sequence = id;
    }

    public String getProviderName() {
        return transactionId;
    }

    public String getName() {
        return transactionId;
    }

    /**
     * setProviderName, setName and setTransactionId all write transactionId, which also changes
     * what toString shows.
     */
    public void setProviderName(String providerName) {
        this.transactionId = providerName;
    }

    public void setName(String name) {
        this.transactionId = name;
    }

    public String getCode() {
        return message;
    }

    public String getDomain() {
        return message;
    }

    /**
     * Writes the same field as setMessage, so a provider code replaces any receipt message and the
     * other way round.
     */
    public void setCode(String code) {
        this.message = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * A separate field from type; setType does not change it.
     */
    public String getProviderType() {
        return providerType;
    }

    public void setProviderType(String providerType) {
        this.providerType = providerType;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    /**
     * Writes the same field as setMinLength.
     */
    public void setValMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Writes the same field as setMaxLength.
     */
    public void setValMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public String getIconPath() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    /**
     * setLogoUrl, setImageUrl and setUploadLogo all write logoUrl, which getIconPath returns; the
     * last one called wins.
     */
    public void setImageUrl(String imageUrl) {
        this.logoUrl = imageUrl;
    }

    public void setUploadLogo(String uploadLogo) {
        this.logoUrl = uploadLogo;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }
}
