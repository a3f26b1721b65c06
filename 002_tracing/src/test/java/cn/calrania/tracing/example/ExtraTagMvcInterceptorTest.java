/*
 * Boots the application on a random port and posts one JSON request that carries a password in
 * both the query and the body, plus an X-App-Id header. It then checks the tags of the server span
 * the reporter captured: the masked query and body, the client id and the URL pattern.
 */
package cn.calrania.tracing.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import zipkin2.Span;

@SpringBootTest(classes = ExtraTracingExample.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExtraTagMvcInterceptorTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void tagsServerSpanWithMaskedQueryAndBodyHeaderAndPattern() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("X-App-Id", "app-7");
        // The body's password value holds an escaped quote and has spaces around its colon, so the
        // mask must skip the whitespace and the escape and still replace the whole value; the
        // reply counts the two members user and password.
        String reply = rest.postForObject("/users/bob?password=secret&lang=en",
                new HttpEntity<>("{\"user\":\"bob\", \"password\" : \"se\\\"cret\"}", headers), String.class);
        assertEquals("hello bob, 2 fields", reply);

        Span span;
        // Spans come off the shared queue in reporting order, and spans of other kinds are skipped
        // until a server span appears; poll returns null after 5 seconds, which would make
        // span.kind() throw.
        do {
            span = ExtraTracingExample.SPANS.poll(5, TimeUnit.SECONDS);
        } while (span.kind() != Span.Kind.SERVER);
        Map<String, String> tags = span.tags();
        // Only the password value is replaced, and lang=en is kept as it was.
        assertEquals("password=******&lang=en", tags.get("http.query"));
        assertEquals("{\"user\":\"bob\", \"password\" : \"******\"}", tags.get("http.body"));
        assertEquals("app-7", tags.get("client.id"));
        assertEquals("/users/{name}", tags.get("http.urlPattern"));
    }
}
