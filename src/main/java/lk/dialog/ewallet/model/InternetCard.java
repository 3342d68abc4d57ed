package lk.dialog.ewallet.model;

/**
 * Amount starts at 0.0 and currency at null until set.
 */
public class InternetCard {

    private double amount;
    private String currency;

    public String getCurrency() {
        return currency;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getAmount() {
        return amount;
    }

    public void setNote(String note) {
    }
}
