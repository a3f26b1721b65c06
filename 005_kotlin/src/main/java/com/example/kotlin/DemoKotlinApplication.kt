/*
 * Launches Spring Boot with the command-line arguments, with this annotated class as the root for
 * auto-configuration and scanning for components in this package.
 */
package com.example.kotlin

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

@SpringBootApplication
class DemoKotlinApplication

fun main(args: Array<String>) {
    runApplication<DemoKotlinApplication>(*args)
}
