package lk.dialog.ewallet.model;

/**
 * Holds a name, a count that starts at zero, and a currency; none of them is checked.
 */
public class Vehicle {
    private String name;
    private int count;
    private String currency;

    public int getCount() {
        return count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

}
