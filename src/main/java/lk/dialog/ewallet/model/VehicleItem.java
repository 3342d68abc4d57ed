/*
 * Holds one vehicle list entry with an int code, a message, a description, an id and a type. The
 * vehicle number and the message share one field.
 */
package lk.dialog.ewallet.model;

public class VehicleItem {
    /**
     * A primitive int, so it reads 0 until setCode is called.
     */
    private int code;
    private String message;
    private String description;
    private int id;
    private String vehicleType;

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

    @Override
    public String toString() {
        // Returns message directly, so an entry whose message was never set shows as null.
        return message;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    /**
     * The vehicle number is kept in message, so toString shows it.
     */
    public String getVehicleNumber() {
        return message;
    }

    /**
     * setVehicleNumber and setMessage overwrite each other, and the last one called wins.
     */
    public void setVehicleNumber(String vehicleNumber) {
        this.message = vehicleNumber;
    }
}
