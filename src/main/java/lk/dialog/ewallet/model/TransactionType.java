/*
 * A choice item whose label is value, which toString returns.
 */
package lk.dialog.ewallet.model;

public class TransactionType {
    private String value;
    private String id;

    public TransactionType() {
    }

    /**
     * For example, new TransactionType("x", "Bill") has getValue() "Bill" and prints as Bill.
     */
    public TransactionType(String prefix, String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setPrefix(String prefix) {
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Returns null while neither setValue nor setName has run.
        return getValue();
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The name is the label that toString shows.
     */
    public void setName(String name) {
        this.value = name;
    }
}
