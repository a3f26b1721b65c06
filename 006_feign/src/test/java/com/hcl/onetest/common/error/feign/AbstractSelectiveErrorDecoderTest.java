/*
 * Checks AbstractSelectiveErrorDecoder through a real Feign client on a mock server. An error that
 * canDecode accepts becomes the exception from decodeInternal. An error that canDecode refuses is
 * expected to surface as IncompatibleErrorDecoderException.
 */
package com.hcl.onetest.common.error.feign;

import static org.junit.jupiter.api.Assertions.assertThrows;

import feign.Feign;
import feign.RequestLine;
import feign.Response;
import feign.mock.HttpMethod;
import feign.mock.MockClient;
import feign.mock.MockTarget;
import org.junit.jupiter.api.Test;

class AbstractSelectiveErrorDecoderTest {

    interface Items {
        @RequestLine("GET /items/1")
        String item();

        @RequestLine("GET /items/2")
        String broken();
    }

    static class NotFound extends RuntimeException {
    }

    /**
     * Accepts only 404 responses and turns each of them into NotFound.
     */
    static class NotFoundDecoder extends AbstractSelectiveErrorDecoder {
        @Override
        public boolean canDecode(String methodKey, Response response) {
            return response.status() == 404;
        }

        @Override
        protected Exception decodeInternal(String methodKey, Response response) {
            return new NotFound();
        }
    }

    @Test
    void decodesAcceptedErrorsAndRefusesOthers() {
        // /items/1 answers 404 and /items/2 answers 500, which gives one status on each side of
        // canDecode.
        MockClient server = new MockClient()
                .add(HttpMethod.GET, "/items/1", 404)
                .add(HttpMethod.GET, "/items/2", 500);
        Items items = Feign.builder().client(server).errorDecoder(new NotFoundDecoder())
                .target(new MockTarget<>(Items.class));

        assertThrows(NotFound.class, items::item);
        // The test expects the 500, which canDecode refuses, to come out as
        // IncompatibleErrorDecoderException rather than NotFound.
        assertThrows(IncompatibleErrorDecoderException.class, items::broken);
    }
}
