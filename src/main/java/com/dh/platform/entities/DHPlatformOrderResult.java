/*
 * Holds a verified order's id, product, price and currency. DHTransData.getOrderInfo fills these
 * through package access and leaves the result for setResult.
 */
package com.dh.platform.entities;

/**
 * A verified order as the server answers it; result 1 is verified.
 */
public class DHPlatformOrderResult {

    /**
     * Defaults to 0, so an order built by getOrderInfo reads as unverified until setResult(1).
     */
    int result;
    String dh_order;
    String proId;
    String price;
    String currency;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getDh_order() {
        return dh_order;
    }

    public String getProId() {
        return proId;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }
}
