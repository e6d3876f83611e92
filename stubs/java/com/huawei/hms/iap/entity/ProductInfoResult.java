package com.huawei.hms.iap.entity;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the HMS product list result; the stand-in client lists no product. */
public class ProductInfoResult {
    private final List<ProductInfo> products = new ArrayList<>();

    public List<ProductInfo> getProductInfoList() {
        return products;
    }
}
