package com.example;

import com.google.api.gax.core.CredentialsProvider;
import com.google.cloud.NoCredentials;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The emulators take no credentials; without this the Spanner configuration asks for the machine's
 * Google application credentials, which it has none of.
 */
@Configuration
public class EmulatorCredentialsConfiguration {

	@Bean
	public CredentialsProvider credentialsProvider() {
		return NoCredentials::getInstance;
	}
}
