package lk.dialog.ewallet.model;

public class VehicleType {
    private String title;
    private String subtitle;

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

    /**
     * Shows only the title; subtitle is left out.
     */
    @Override
    public String toString() {
        return getTitle();
    }
}
