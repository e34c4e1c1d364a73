/*
 * Chooses the ObjectPoolProcessor bean by the property jnw-module-service-mock-enabled. The
 * Hazelcast-backed processor is used when the property is absent or "false", and the stub when it
 * is "true".
 */
package com.dorsadex.spa.jnative.worker.module.distributed.services.impl;

import com.dorsadex.spa.jnative.worker.module.distributed.services.ObjectPoolProcessor;
import com.dorsadex.spa.jnative.worker.module.distributed.services.config.DistributedServiceConnectionProperties;

import java.io.Serializable;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
@DependsOn("hazelcastConfig")
class ObjectPoolProcessorConfig {

    @ConditionalOnProperty(value = "jnw-module-service-mock-enabled", havingValue = "false", matchIfMissing = true)
    @Bean
    public <T extends Serializable> ObjectPoolProcessor<T> objectPoolProcessor(DistributedServiceConnectionProperties distributedServiceConnectionProperties) {
        return new HazelcastObjectPoolProcessor<>(distributedServiceConnectionProperties);
    }

    /**
     * A value other than "true" or "false" matches neither condition, so this class then defines
     * no processor bean.
     */
    @ConditionalOnProperty(value = "jnw-module-service-mock-enabled", havingValue = "true")
    @Bean
    public <T extends Serializable> ObjectPoolProcessor<T> stubObjectPoolProcessor() {
        return new StubObjectPoolProcessor<>();
    }
}
