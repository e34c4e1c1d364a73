/*
 * Holds Hazelcast and ZooKeeper connection settings injected from Spring properties, with defaults
 * for all but the group name, plus two checks that HazelcastConfig uses to decide whether to build
 * a client at all.
 */
package com.dorsadex.spa.jnative.worker.module.distributed.services.config;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DistributedServiceConnectionProperties {

    /**
     * No default, so startup fails if hazelcast.group.name is absent; an empty value is accepted
     * and makes isHazelcastConnectionConfigured false.
     */
    @Value("${hazelcast.group.name}")
    private String hazelcastGroupName;

    @Value("${hazelcast.connection.attempt.limit:10}")
    private int hazelcastConnectionAttemptLimit;

    /**
     * Used both as the fixed reconnect backoff and as part of the per-attempt time in
     * HazelcastConfig's total connect timeout.
     */
    @Value("${hazelcast.connection.attempt.period.ms:10000}")
    private int hazelcastConnectionAttemptPeriodMs;

    @Value("${hazelcast.bot.plugin.instance.name:hzBotPluginsInstance}")
    private String hazelcastBotPluginInstanceName;

    /**
     * Attempts and base wait for HazelcastInstanceProvider's lookup of the started client by name,
     * not for the cluster connection itself.
     */
    @Value("${hazelcast.init.retry.count:5}")
    private int hazelcastClientInitializationRetryCount;

    @Value("${hazelcast.init.retry.wait.seconds:5}")
    private int hazelcastClientInitializationRetryWaitSecs;


    /**
     * The #{null} defaults make these three null rather than empty when unset.
     */
    @Value("${spring.cloud.zookeeper.connect-string:#{null}}")
    private String zookeeperConnectionUrl;
    @Value("${zookeeper.plugin.pool.path:#{null}}")
    private String distributionServicePluginPoolPath;
    @Value("${zookeeper.discovery.client.app.id:#{null}}")
    private String distributionServiceDiscoveryClientAppId;

    public String getHazelcastGroupName() {
        return hazelcastGroupName;
    }

    public int getHazelcastConnectionAttemptLimit() {
        return hazelcastConnectionAttemptLimit;
    }

    public int getHazelcastConnectionAttemptPeriodMs() {
        return hazelcastConnectionAttemptPeriodMs;
    }

    public boolean isHazelcastConnectionConfigured() {
        return StringUtils.isNoneEmpty(getHazelcastGroupName());
    }

    public String getHazelcastBotPluginInstanceName() {
        return hazelcastBotPluginInstanceName;
    }

    public int getHazelcastClientInitializationRetryCount() {
        return hazelcastClientInitializationRetryCount;
    }

    public int getHazelcastClientInitializationRetryWaitSecs() {
        return hazelcastClientInitializationRetryWaitSecs;
    }

    public String getZookeeperConnectionUrl() {
        return zookeeperConnectionUrl;
    }

    public String getDistributionServicePluginPoolPath() {
        return distributionServicePluginPoolPath;
    }

    public String getDistributionServiceDiscoveryClientAppId() {
        return distributionServiceDiscoveryClientAppId;
    }

    /**
     * True only when all three ZooKeeper values are non-null and non-empty; one missing value
     * means no Hazelcast client is built.
     */
    public boolean isZkDiscoveryIntegrationConfigured() {
        return StringUtils.isNoneEmpty(getZookeeperConnectionUrl(), getDistributionServicePluginPoolPath(), getDistributionServiceDiscoveryClientAppId());
    }
}
