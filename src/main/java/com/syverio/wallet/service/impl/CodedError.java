/*
 * An Error whose numeric code is fixed at construction and returned by getCode.
 */
package com.syverio.wallet.service.impl;

import com.syverio.wallet.service.api.Error;

final class CodedError extends Error {
    private int code;

    CodedError(String msg, int code) {
        super(msg);
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }
}
