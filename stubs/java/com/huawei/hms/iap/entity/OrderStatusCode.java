package com.huawei.hms.iap.entity;

/** Stand-in for the HMS order status codes that the app compares. */
public class OrderStatusCode {
    public static final int ORDER_STATE_FAILED = -1;
    public static final int ORDER_HWID_NOT_LOGIN = 60050;
    public static final int ORDER_ACCOUNT_AREA_NOT_SUPPORTED = 60054;
}
