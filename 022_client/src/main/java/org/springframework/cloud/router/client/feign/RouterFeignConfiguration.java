/*
 * Gives Feign clients a Client bean that wraps the injected Client in a RouterFeignClient.
 */
package org.springframework.cloud.router.client.feign;

import feign.Client;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RouterFeignConfiguration {

    @Bean
    public Client getFeignClient(Client feignClient) {
        return new RouterFeignClient(feignClient);
    }

}
