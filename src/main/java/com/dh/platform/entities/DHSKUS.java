package com.dh.platform.entities;

/**
 * A store product, as reported to the game by a product query.
 */
public class DHSKUS {

    /**
     * All strings; productPrice is text, not a number.
     */
    public String productId, productName, productPrice, productCurrency, productTitle, productDescription,
            originalData;
}
