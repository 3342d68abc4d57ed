/*
 * Holds a vehicle's id, name, count, currency, type and number. getType and getNumber return the
 * same fields as getVehicleType and getVehicleNumber.
 */
package lk.dialog.ewallet.model;

public class Vehicle {
    private String name;
    /**
     * Starts at 0, like id, until the setter is called.
     */
    private int count;
    private String currency;
    private int id;
    private String vehicleType;
    private String vehicleNumber;

    public int getCount() {
        return count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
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

    /**
     * Returns the same field as getVehicleType.
     */
    public String getType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    /**
     * Returns the same field as getVehicleNumber.
     */
    public String getNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }
}
