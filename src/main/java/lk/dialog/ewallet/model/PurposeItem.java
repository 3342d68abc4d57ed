package lk.dialog.ewallet.model;

public class PurposeItem {
    private int id;
    private String name;
    private String value;

    public PurposeItem(int id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    /**
     * Shows the name, so each spinner item displays as its name.
     */
    @Override
    public String toString() {
        return name;
    }
}
