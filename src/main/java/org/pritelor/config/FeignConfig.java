/*
 * Spring configuration supplying a Feign logger level bean, so Feign clients log at FULL detail.
 */
package org.pritelor.config;

import feign.Logger;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FeignConfig {

    @Bean
    public Logger.Level feignLoggerLevel() {
        return Logger.Level.FULL;
    }
}
