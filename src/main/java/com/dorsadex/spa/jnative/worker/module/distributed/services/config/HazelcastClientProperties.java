/*
 * Collects each hazelcast.client.config[name]=value setting into a name-to-value map through
 * Spring Boot binding; the map is final and has only a getter, so binding fills this instance's
 * map.
 */
package com.dorsadex.spa.jnative.worker.module.distributed.services.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Extra Hazelcast client properties, e.g.
 * hazelcast.client.config[hazelcast.client.invocation.timeout.seconds]=5. Empty when none are set.
 */
@Component
@ConfigurationProperties(prefix = "hazelcast.client")
public class HazelcastClientProperties {

    private final Map<String, String> config = new HashMap<>();

    public Map<String, String> getConfig() {
        return config;
    }
}
