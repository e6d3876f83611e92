package com.huawei.hms.iap.entity;

import java.util.List;

/** Stand-in for the HMS owned-purchases result: purchase records and their signatures, index by index. */
public class OwnedPurchasesResult {
    private final List<String> data;
    private final List<String> signatures;

    public OwnedPurchasesResult(List<String> data, List<String> signatures) {
        this.data = data;
        this.signatures = signatures;
    }

    public List<String> getInAppPurchaseDataList() {
        return data;
    }

    public List<String> getInAppSignature() {
        return signatures;
    }
}
