/*
 * Registers a bean named "uppercase", which is a function that returns its String input converted
 * to upper case.
 */
package com.example.kotlin

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class DemoKotlinConfiguration {
    @Bean
    fun uppercase() = { input: String -> input.toUpperCase() }
}
