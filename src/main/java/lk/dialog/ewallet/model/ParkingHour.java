package lk.dialog.ewallet.model;

public class ParkingHour {
    private String text;
    private String type;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDetail(String detail) {
    }

    /**
     * Shows the text, so each item displays as its text.
     */
    @Override
    public String toString() {
        return getText();
    }

    /**
     * The name is kept in text, so toString shows it.
     */
    public void setName(String name) {
        this.text = name;
    }

    /**
     * The type is the number of hours, e.g. "2".
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getHours() {
        return type;
    }
}
