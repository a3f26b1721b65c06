// Stand-in for the request-signing SDK: the answer to a permission check.
package com.taobao.spas.sdk.common.service;

public class SpasAuthorityResult {
    private final boolean result;

    public SpasAuthorityResult(boolean result) {
        this.result = result;
    }

    public Boolean getResult() {
        return result;
    }
}
