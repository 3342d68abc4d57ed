package lk.dialog.ewallet.model;

public class ParkingHour {
    private String text;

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
}
