/*
 * Entry for a frequently used account, marked at construction as a contact or a recent one. The
 * kind has no setter, so it is fixed once the object is built.
 */
package lk.dialog.ewallet.model;

public class FrequentAccount {
    private String name;
    private Kind type;
    /**
     * Starts as an empty string rather than null, so getFilter returns "" until setFilter is
     * called.
     */
    private String filter = "";
    private String number;

    public FrequentAccount(Kind type) {
        this.type = type;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Kind getType() {
        return type;
    }

    @Override
    public String toString() {
        // Shows the name, and returns null while setName has not been called.
        return getName();
    }

    public enum Kind {CONTACT, RECENT}

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
