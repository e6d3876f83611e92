package com.huawei.hms.iap.entity;

/** Stand-in for the HMS owned-purchases query. */
public class OwnedPurchasesReq {
    public int priceType;

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
