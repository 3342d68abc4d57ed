package lk.dialog.ewallet.model;

public class VehicleItem {
    private int code;
    private String message;
    private String description;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the message field directly, so an item with no message yields null, not its code.
     */
    @Override
    public String toString() {
        return message;
    }
}
