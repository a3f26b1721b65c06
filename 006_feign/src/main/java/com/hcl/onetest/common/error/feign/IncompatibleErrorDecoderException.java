package com.hcl.onetest.common.error.feign;

/**
 * Thrown when a {@link SelectiveErrorDecoder} is asked to decode an error it does not support.
 */
public class IncompatibleErrorDecoderException extends RuntimeException {

    public IncompatibleErrorDecoderException(String message) {
        super(message);
    }
}
