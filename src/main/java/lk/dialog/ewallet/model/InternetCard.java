/*
 * Value object for one internet card offer, holding its amount, value, currency, name and image,
 * each stored as it is given.
 */
package lk.dialog.ewallet.model;

public class InternetCard {

    /**
     * amount and value are separate doubles, and both read 0.0 until they are set.
     */
    private double amount;
    private String currency;
    private String name;
    private double value;
    private String image;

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

    public void setName(String name) {
        this.name = name;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    /**
     * Returns the field written by setImage, even though the getter and setter have different
     * names.
     */
    public String getImageUrl() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
