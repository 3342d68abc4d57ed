/*
 * Holds the text and image URL of one banner, each returned by its getter exactly as it was set.
 */
package lk.dialog.ewallet.model;

/**
 * getText returns null until setText is called, and getImageUrl until setImageUrl is.
 */
public class Banner {
    private String text;
    private String name;
    private int status;
    /**
     * Stored as given; nothing here checks that it is a well-formed URL.
     */
    private String imageUrl;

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

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
