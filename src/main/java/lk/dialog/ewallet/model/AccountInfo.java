package lk.dialog.ewallet.model;

/**
 * Holder for an account's reference, merchant, description, count, category, currency and remarks.
 * Each String starts null and count starts at zero until its setter runs, and no setter checks its
 * argument.
 */
public class AccountInfo {

    private String reference;
    private String merchant;
    private String description;
    private int count;
    private String category;
    private String currency;
    private String remarks;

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

}
