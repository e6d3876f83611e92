package com.huawei.hms.iap.entity;

/** Stand-in for the HMS environment check result (no members are read). */
public class IsEnvReadyResult {
}
