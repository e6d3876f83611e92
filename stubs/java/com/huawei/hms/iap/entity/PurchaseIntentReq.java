package com.huawei.hms.iap.entity;

/** Stand-in for the HMS purchase request. */
public class PurchaseIntentReq {
    public int priceType;
    public String productId;

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
