// Stands in for Google+ (Plus), long removed: only the api token remains.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {

    public static final Api API = new Api();

    private Plus() {
    }
}
