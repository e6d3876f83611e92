package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.IntentSender;

/** Stand-in for the HMS result status: a code with no resolution, so nothing can be bought. */
public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no billing service");
    }
}
