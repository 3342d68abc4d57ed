package lk.dialog.ewallet.model;

public class TransactionType {
    private String value;

    public TransactionType() {
    }

    /**
     * getValue and toString depend only on value; prefix has no effect on either.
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
        return getValue();
    }
}
