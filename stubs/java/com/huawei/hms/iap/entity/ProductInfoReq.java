package com.huawei.hms.iap.entity;

import java.util.List;

/** Stand-in for the HMS product list query. */
public class ProductInfoReq {
    public int priceType;
    public List<String> productIds;

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public void setProductIds(List<String> productIds) {
        this.productIds = productIds;
    }
}
