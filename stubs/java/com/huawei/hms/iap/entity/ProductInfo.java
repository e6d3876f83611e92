package com.huawei.hms.iap.entity;

/** Stand-in for one HMS product entry. */
public class ProductInfo {
    /**
     * Unlike the HMS class, this stub has no currency or micro-price getters.
     */
    public String productId;
    public String productName;
    public String price;
    public String productDesc;

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getPrice() {
        return price;
    }

    public String getProductDesc() {
        return productDesc;
    }
}
