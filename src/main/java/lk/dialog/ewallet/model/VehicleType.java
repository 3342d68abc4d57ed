/*
 * A vehicle type option with a title, subtitle and type code; toString shows the title.
 */
package lk.dialog.ewallet.model;

public class VehicleType {
    private String title;
    private String subtitle;
    private String type;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public String toString() {
        // Returns null until setTitle or setName is called.
        return getTitle();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The name is kept in title, so toString shows it.
     */
    public void setName(String name) {
        this.title = name;
    }
}
