/*
 * Holds a promotion's title, description and banner image, together with a bank name, branch name
 * and account number. Each value is set and read back unchanged.
 */
package lk.dialog.ewallet.model;

public class Promotion {
    /**
     * The bank fields are independent of the promotion fields, and nothing here links or checks
     * them against each other.
     */
    private String bankName;
    private String accountNumber;
    private String branchName;
    private int id;
    private String title;
    private String description;
    private String bannerImage;

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public void setType(int type) {
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the value given to setBannerImage, or null before it is set.
     */
    public String getBannerImage() {
        return bannerImage;
    }

    public void setBannerImage(String bannerImage) {
        this.bannerImage = bannerImage;
    }
}
