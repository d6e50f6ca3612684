// Stand-in for the door-access SDK (com.assaabloy.mobilekeys.api, not served by any registry), written from the
// app's calls. A plain stand-in, not a rebuild.
package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

public class ApiException extends RuntimeException {
    private final InternalErrorCode code;

    public ApiException(InternalErrorCode code) {
        super(code.name());
        this.code = code;
    }

    public InternalErrorCode getCode() {
        return code;
    }
}
