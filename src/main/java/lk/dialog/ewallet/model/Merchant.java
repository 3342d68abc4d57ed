/*
 * Holds one merchant or agent record: owner, account, reference, totals, item and service lists,
 * address and map position. Values go in through setters and come back unchanged. The two list
 * fields keep the caller's own list object, and the service list can be written under two setter
 * names.
 */
package lk.dialog.ewallet.model;

import java.util.List;

public class Merchant {
    private String ownerName;
    private String accountNumber;
    private String reference;
    /**
     * total and balance are independent doubles, and each reads 0.0 until it is set.
     */
    private double total;
    private double balance;
    /**
     * setItems keeps the list reference it is given, so a later change made through the caller's
     * list also shows through getItems.
     */
    private List<String> items;
    private int id;
    private String alias;
    private String name;
    private String address;
    private String status;
    /**
     * Written by both setTransactionTypes and setServices, so whichever is called last decides
     * what getTransactionTypes returns.
     */
    private List<String> transactionTypes;
    /**
     * Latitude and longitude default to 0.0, so a position that was never set reads as 0,0.
     */
    private double latitude;
    private double longitude;

    public String getReference() {
        return reference;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public void setLimit(int limit) {
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public double getTotal() {
        return total;
    }

    public void setNote(String note) {
    }

    public double getBalance() {
        return balance;
    }

    public List<String> getItems() {
        return items;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The agent alias is the merchant's contact number.
     */
    public String getContact() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same field as getName.
     */
    public String getDisplayName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<String> getTransactionTypes() {
        return transactionTypes;
    }

    public void setTransactionTypes(List<String> transactionTypes) {
        this.transactionTypes = transactionTypes;
    }

    public void setServices(List<String> services) {
        this.transactionTypes = services;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
