package com.hcl.onetest.common.error.feign;

import feign.Response;
import feign.codec.ErrorDecoder;

/**
 * {@link ErrorDecoder} that tells whether it is able to manage a given error.
 */
public interface SelectiveErrorDecoder extends ErrorDecoder {

    /**
     * @param methodKey as methodKey from Feign's {@link #decode(String, Response)}
     * @param response as response from Feign's {@link #decode(String, Response)}
     * @return true when this decoder can decode the given error
     */
    boolean canDecode(String methodKey, Response response);
}
