package lk.dialog.ewallet.model;

/**
 * Holds only the text; getText returns null until setText is called.
 */
public class Banner {
    private String text;

    public void setPriority(int priority) {
    }

    public String getText() {
        return text;
    }

    public void setTitle(String title) {
    }

    public void setText(String text) {
        this.text = text;
    }

}
