package com.huawei.hms.iap;

import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;

import d.c.f.a.e_2;

/**
 * Stand-in for the HMS in-app purchase client. It answers unpaid: the environment is ready, no
 * purchase is owned, no product is listed and a purchase can't be started.
 */
public class IapClient {
    public interface PriceType {
        int IN_APP_CONSUMABLE = 0;
        int IN_APP_NONCONSUMABLE = 1;
        int IN_APP_SUBSCRIPTION = 2;
    }

    public e_2<IsEnvReadyResult> isEnvReady() {
        return new e_2<>(new IsEnvReadyResult(), null);
    }

    public e_2<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        return new e_2<>(new OwnedPurchasesResult(new ArrayList<>(), new ArrayList<>()), null);
    }

    public e_2<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        return new e_2<>(new ProductInfoResult(), null);
    }

    public e_2<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        return new e_2<>(null, new IapApiException(new Status(OrderStatusCode.ORDER_STATE_FAILED)));
    }
}
