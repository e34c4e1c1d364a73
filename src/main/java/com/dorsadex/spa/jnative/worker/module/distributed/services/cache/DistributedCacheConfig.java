/*
 * Chooses one DistributedCache bean by the jnw-module-service-mock-enabled property: a
 * Hazelcast-backed cache when it is false or missing, and a StubCache when it is true.
 */
package com.dorsadex.spa.jnative.worker.module.distributed.services.cache;

import com.hazelcast.core.HazelcastInstance;
import com.dorsadex.spa.jnative.worker.module.distributed.services.DistributedCache;
import com.dorsadex.spa.jnative.worker.module.distributed.services.config.DistributedServiceConnectionProperties;
import com.dorsadex.spa.jnative.worker.module.distributed.services.config.HazelcastInstanceProvider;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * The hazelcastConfig bean is built first because it creates and names the client that the lookup
 * below finds.
 */
@Configuration
@DependsOn("hazelcastConfig")
class DistributedCacheConfig {

    @ConditionalOnProperty(value = "jnw-module-service-mock-enabled", havingValue = "false", matchIfMissing = true)
    @Bean
    public DistributedCache distributedCache(DistributedServiceConnectionProperties properties) {
        HazelcastInstanceProvider hazelcastInstanceProvider = new HazelcastInstanceProvider(properties);
        // Finds the already-started client by its configured instance name, retrying, and throws
        // ObjectPoolHzInitializationException if none is found.
        HazelcastInstance instance = hazelcastInstanceProvider.getHzInstanceWithRetry();
        // The cache and lock are fetched by fixed names, so workers on the same cluster share
        // them.
        return new HazelcastDistributedCache(instance.getCacheManager().getCache(HazelcastDistributedCache.CACHE_NAME), instance.getCPSubsystem().getLock(HazelcastDistributedCache.LOCK_NAME));
    }

    @ConditionalOnProperty(value = "jnw-module-service-mock-enabled", havingValue = "true")
    @Bean
    public DistributedCache stubDistributedCache() {
        return new StubCache();
    }

}
