package com.huawei.updatesdk.service.appmgr.bean;

import java.io.Serializable;

/** Stand-in for the HMS update description (the stand-in update client never hands one out). */
public class ApkUpgradeInfo implements Serializable {
}
