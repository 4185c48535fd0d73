/*
 * Holds one store product. Id, description, table price and gold are fixed at construction. Only
 * the two Google Play price fields can change after that, through their setters.
 */
package com.welriria.androidsdk.pay;

/**
 * A product of the game's store. The store price (price_amount_micros, price_currency_code) is
 * filled in by the pay activities from Google Play.
 */
public class ProductBean {

    private String productId;
    private String description;
    /**
     * The price text from IapUtils' table, such as "0.99", not the price Google Play reports.
     */
    private String price;
    /**
     * Starts empty so that PayAdapter shows blank columns until the store price is set.
     */
    private String price_amount_micros = "";
    private String price_currency_code = "";
    /**
     * The tail of the product id, for example "160", or "mon" for the month card.
     */
    private String gold;

    public ProductBean(String productId, String description, String price, String gold) {
        this.productId = productId;
        this.description = description;
        this.price = price;
        this.gold = gold;
    }

    public String getProductId() {
        return productId;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getPrice_amount_micros() {
        return price_amount_micros;
    }

    public void setPrice_amount_micros(String price_amount_micros) {
        this.price_amount_micros = price_amount_micros;
    }

    public String getPrice_currency_code() {
        return price_currency_code;
    }

    public void setPrice_currency_code(String price_currency_code) {
        this.price_currency_code = price_currency_code;
    }

    public String getGold() {
        return gold;
    }
}
