/*
 * A plain bean with three private fields, each read and written through a getter and setter pair;
 * until set they keep the Java defaults null, 0 and false.
 */
package com.ibm.pvcws.test;

/** A bean the test service returns. */
public class Item {
    private String name;
    private int qty;
    private boolean sold;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public boolean getSold() {
        return sold;
    }

    public void setSold(boolean sold) {
        this.sold = sold;
    }
}
