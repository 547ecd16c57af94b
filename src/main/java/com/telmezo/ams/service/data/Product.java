package com.telmezo.ams.service.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app product: the store's SKU details (productId, price as the store formats it, title)
 * joined with the server's own properties for the SKU (whether it is a rental and for how many
 * days).
 */
public class Product {

    private String itemType;
    private String sku;
    private String price;
    private String title;
    private boolean rental;
    private int validityDays;

    /**
     * marketJson is the store's SKU details JSON; productId is required.
     */
    public Product(String itemType, String marketJson) throws JSONException {
        this.itemType = itemType;
        JSONObject json = new JSONObject(marketJson);
        this.sku = json.getString("productId");
        this.price = json.optString("price", null);
        this.title = json.optString("title", null);
    }

    /**
     * Reads "isRental" and "validityDays" from the server's properties of this SKU. A null
     * object leaves the product a non-rental with 0 days.
     */
    public void parseAdditionalProperties(JSONObject serverProps) {
        if (serverProps == null) {
            return;
        }
        this.rental = serverProps.optBoolean("isRental", false);
        this.validityDays = serverProps.optInt("validityDays", 0);
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public boolean isRental() {
        return rental;
    }

    public int getValidityDays() {
        return validityDays;
    }

    @Override
    public String toString() {
        return "Product [type=" + itemType + ", sku=" + sku + ", title=" + title + ", price=" + price
                + ", rental=" + rental + ", validityDays=" + validityDays + "]";
    }
}
