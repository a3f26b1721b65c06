package com.hcl.onetest.common.error.feign;

import feign.Response;
import feign.codec.ErrorDecoder;

import jakarta.validation.constraints.NotNull;

/**
 * Abstract implementation of {@link ErrorDecoder} that uses an extended version of the API. This version of the API allows to detect if the given {@link ErrorDecoder}
 * is able to manage a given error.
 *
 */
public abstract class AbstractSelectiveErrorDecoder implements ErrorDecoder, SelectiveErrorDecoder {

    @Override
    public final Exception decode(String methodKey, Response response) {
        // Unsupported errors throw instead of returning an exception, so a caller combining
        // decoders should check canDecode before calling decode.
        if (!canDecode(methodKey, response)) {
            throw new IncompatibleErrorDecoderException("Asked to decode error not supported by this decoder");
        }
        return decodeInternal(methodKey, response);
    }

    @Override
    public boolean canDecode(String methodKey, Response response) {
        // By default every error is accepted; subclasses override this to narrow what they handle.
        return true;
    }

    /** hook method to implement internal logic
     * @param methodKey as methodKey from Feign's {@link #decode(String, Response)}
     * @param response as response from Feign's {@link #decode(String, Response)}
     * @return resolved exception for the supported error
     */
    protected abstract Exception decodeInternal(final String methodKey, final Response response);

    @NotNull
    public String name() {
        // Two decoders of the same class share this name.
        return this.getClass().getSimpleName();
    }
}
