package com.example;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

// annotation to enable refresh of the configuration
@RefreshScope
@RestController
public class ExampleController {

    // map property example.message
    // use value `none` if example.message is missing
    @Value("${example.message:none}")
    private String message;

    // map GET calls to /message to getMessage()
    @GetMapping("/message")
    public String getMessage() {
        // Reflects the latest example.message after a configuration refresh, because RefreshScope
        // rebuilds this bean; returns "none" while the property is unset.
        return this.message;
    }
}
