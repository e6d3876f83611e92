/*
 * Extends Exception directly in this stub, unlike HMS, whose IapApiException extends ApiException.
 */
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

/** Stand-in for the HMS in-app purchase failure. */
public class IapApiException extends Exception {
    private final Status status;

    public IapApiException(Status status) {
        super("IAP status " + status.getStatusCode());
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }
}
