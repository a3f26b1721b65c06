/*
 * Starts the Kotlin demo application on a random port and checks over real HTTP that text posted
 * to /uppercase comes back in upper case.
 */
package com.example.kotlin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

@SpringBootTest(classes = DemoKotlinApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DemoKotlinApplicationTest {

    @Autowired
    private TestRestTemplate http;

    @Test
    void uppercaseOverHttp() {
        HttpHeaders headers = new HttpHeaders();
        // The text/plain content type sends the body as the raw string abc, and the expected reply
        // is ABC.
        headers.setContentType(MediaType.TEXT_PLAIN);
        assertEquals("ABC", http.postForObject("/uppercase", new HttpEntity<>("abc", headers), String.class));
    }
}
