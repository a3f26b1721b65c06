/*
 * Runs a Feign client against a mock server for ids 1 to 3 and prints each result, or the
 * exception type and message. The anonymous decoder accepts only 404, so the three ids show a
 * success, an accepted error and a refused error.
 */
package com.hcl.onetest.common.error.feign;

import feign.Feign;
import feign.RequestLine;
import feign.Response;
import feign.mock.HttpMethod;
import feign.mock.MockClient;
import feign.mock.MockTarget;

/** Example: a Feign client whose decoder handles 404 only. */
public class SelectiveErrorDecoderExample {

    interface Items {
        @RequestLine("GET /items/{id}")
        String item(@feign.Param("id") int id);
    }

    public static void main(String[] args) {
        AbstractSelectiveErrorDecoder decoder = new AbstractSelectiveErrorDecoder() {
            @Override
            public boolean canDecode(String methodKey, Response response) {
                return response.status() == 404;
            }

            @Override
            protected Exception decodeInternal(String methodKey, Response response) {
                // methodKey names the Feign method that failed, so the message shows which call
                // found no item.
                return new IllegalStateException("no such item (" + methodKey + ")");
            }
        };
        // Id 1 returns the body first with status 200, id 2 returns a 404 that canDecode accepts,
        // and id 3 returns a 500 that it refuses.
        MockClient server = new MockClient()
                .ok(HttpMethod.GET, "/items/1", "first")
                .add(HttpMethod.GET, "/items/2", 404)
                .add(HttpMethod.GET, "/items/3", 500);
        Items items = Feign.builder().client(server).errorDecoder(decoder).target(new MockTarget<>(Items.class));
        for (int id = 1; id <= 3; id++) {
            try {
                System.out.println(id + ": " + items.item(id));
            } catch (RuntimeException e) {
                // Catching RuntimeException covers both the IllegalStateException from
                // decodeInternal and the exception for the refused 500, so the loop carries on and
                // prints every id.
                System.out.println(id + ": " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }
}
