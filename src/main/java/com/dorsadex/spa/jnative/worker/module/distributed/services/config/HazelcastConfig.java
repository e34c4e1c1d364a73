/*
 * Builds, while this bean is constructed, a Hazelcast client that finds cluster members through
 * ZooKeeper discovery, unless the ZooKeeper or Hazelcast group settings are missing, in which case
 * no client exists and only a warning is logged. The client is registered under the configured
 * instance name, which is how HazelcastInstanceProvider later finds it. Lifecycle listeners log
 * connection changes and, once the client is shutting down or shut down, stop the client and ask
 * WorkerShutdownService to stop the whole worker. The client is also shut down when Spring
 * destroys this bean.
 */
package com.dorsadex.spa.jnative.worker.module.distributed.services.config;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientConnectionStrategyConfig;
import com.hazelcast.client.config.ConnectionRetryConfig;
import com.hazelcast.config.AwsConfig;
import com.hazelcast.config.DiscoveryStrategyConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.spi.properties.ClusterProperty;
import com.hazelcast.zookeeper.ZookeeperDiscoveryProperties;
import com.hazelcast.zookeeper.ZookeeperDiscoveryStrategyFactory;

import jakarta.annotation.PreDestroy;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

@Configuration
class HazelcastConfig {

    private static final Logger logger = LoggerFactory.getLogger(HazelcastConfig.class);

    /**
     * Empty when discovery or Hazelcast settings are missing, so tearDown then has nothing to
     * stop.
     */
    private final Optional<HazelcastInstance> hazelcastInstance;
    private final WorkerShutdownService workerShutdownService;

    @Autowired
    public HazelcastConfig(DistributedServiceConnectionProperties distributedServiceConnectionProperties,
                           HazelcastClientProperties hazelcastClientProperties,
                           WorkerShutdownService workerShutdownService) {
        this.workerShutdownService = workerShutdownService;
        this.hazelcastInstance = registerHzPoolPluginInstance(distributedServiceConnectionProperties, hazelcastClientProperties);
    }

    @PreDestroy
    public void tearDown() {
        hazelcastInstance.ifPresent(HazelcastInstance::shutdown);
    }

    private Optional<HazelcastInstance> registerHzPoolPluginInstance(DistributedServiceConnectionProperties distributedServiceConnectionProperties,
                                                                     HazelcastClientProperties hazelcastClientProperties) {
        // ZooKeeper is checked first, so when both are missing only the ZooKeeper warning is
        // logged.
        if (!distributedServiceConnectionProperties.isZkDiscoveryIntegrationConfigured()) {
            logger.warn("Zookeeper isn't configured. Services which need to share the state between JVMs can't work correctly.");
            return Optional.empty();
        }

        if (!distributedServiceConnectionProperties.isHazelcastConnectionConfigured()) {
            logger.warn("Hazelcast credentials aren't configured. Services which need to share the state between JVMs can't work correctly.");
            return Optional.empty();
        }

        ClientConfig config = new ClientConfig();

        // Free-form client properties are applied first, so the logging type set below overrides
        // any value given there.
        hazelcastClientProperties.getConfig().forEach(config::setProperty);

        config.setInstanceName(distributedServiceConnectionProperties.getHazelcastBotPluginInstanceName());
        config.setClusterName(distributedServiceConnectionProperties.getHazelcastGroupName());
        config.setProperty("hazelcast.logging.type", "slf4j");
        // AWS discovery is switched off so it does not compete with the ZooKeeper discovery added
        // below.
        AwsConfig awsConfig = config.getNetworkConfig().getAwsConfig();
        if (awsConfig != null) {
            awsConfig.setEnabled(false);
        }
        //zookeeper auto discovery
        config.setProperty(ClusterProperty.DISCOVERY_SPI_ENABLED.getName(), Boolean.TRUE.toString());
        // URL, path and group come from the three ZooKeeper properties already checked non-empty
        // above.
        config.getNetworkConfig().getDiscoveryConfig().addDiscoveryStrategyConfig(
                createDiscoveryStrategyConfig(distributedServiceConnectionProperties));
        ConnectionRetryConfig connectionRetryConfig = config.getConnectionStrategyConfig().getConnectionRetryConfig();
        // A multiplier of 1 keeps the backoff fixed, so every reconnect attempt waits the same
        // configured period instead of a growing one.
        connectionRetryConfig.setMultiplier(1);
        connectionRetryConfig.setInitialBackoffMillis(distributedServiceConnectionProperties.getHazelcastConnectionAttemptPeriodMs());

        //In order to set timout on the initial connection we must multiply the attempt max duration by the number of attempts
        final int attemptMaxDurationMs = distributedServiceConnectionProperties.getHazelcastConnectionAttemptPeriodMs() + config.getNetworkConfig().getConnectionTimeout();
        // Example with the default 10 attempts and 10000 ms period and a 5000 ms connection
        // timeout: each attempt may take 15000 ms, so the client gives up connecting after 10 ×
        // 15000 = 150000 ms.
        final int totalTimeout = distributedServiceConnectionProperties.getHazelcastConnectionAttemptLimit() * attemptMaxDurationMs;
        connectionRetryConfig.setClusterConnectTimeoutMillis(totalTimeout);
        // Reconnect mode ON makes the client keep trying to reconnect after losing the cluster
        // instead of shutting itself down.
        config.getConnectionStrategyConfig().setReconnectMode(ClientConnectionStrategyConfig.ReconnectMode.ON);
        logger.info("Retry config for Hazelcast instance : {}", connectionRetryConfig);
        // Creating the client blocks this constructor until it connects or the timeout above
        // expires, in which case the exception fails creation of this bean and thus context
        // startup.
        Optional<HazelcastInstance> clientInstance = Optional.of(HazelcastClient.newHazelcastClient(config));
        clientInstance.ifPresent(this::registerLifecycleListeners);
        return clientInstance;
    }

    private DiscoveryStrategyConfig createDiscoveryStrategyConfig(DistributedServiceConnectionProperties properties) {
        DiscoveryStrategyConfig discoveryStrategyConfig = new DiscoveryStrategyConfig(new ZookeeperDiscoveryStrategyFactory());
        discoveryStrategyConfig.addProperty(ZookeeperDiscoveryProperties.ZOOKEEPER_URL.key(), properties.getZookeeperConnectionUrl());
        discoveryStrategyConfig.addProperty(ZookeeperDiscoveryProperties.ZOOKEEPER_PATH.key(), properties.getDistributionServicePluginPoolPath());
        discoveryStrategyConfig.addProperty(ZookeeperDiscoveryProperties.GROUP.key(), properties.getDistributionServiceDiscoveryClientAppId());
        return discoveryStrategyConfig;
    }

    private void registerLifecycleListeners(HazelcastInstance hazelcastInstance) {
        // Shared by SHUTTING_DOWN and SHUTDOWN, which may both fire for one shutdown; the
        // compare-and-set guard in WorkerShutdownService keeps the worker stop from being
        // submitted twice.
        Consumer<LifecycleEvent> shutdownLogic = event -> {
            logger.warn("Attention!!! Worker Hazelcast Client is {}. " +
                    "For this reason, the worker will be killed by system.exit.", event.getState());
            tearDown();
            workerShutdownService.shutdownWorker();
        };
        Consumer<LifecycleEvent> connectedLogic = event ->
                logger.warn("Worker Hazelcast Client has been connected (event: {}) to Hazelcast server.", event.getState());
        Map<LifecycleEvent.LifecycleState, Consumer<LifecycleEvent>> stateHandlers = new EnumMap<>(LifecycleEvent.LifecycleState.class);
        stateHandlers.put(LifecycleEvent.LifecycleState.SHUTTING_DOWN, shutdownLogic);
        stateHandlers.put(LifecycleEvent.LifecycleState.SHUTDOWN, shutdownLogic);
        stateHandlers.put(LifecycleEvent.LifecycleState.CLIENT_CONNECTED, connectedLogic);
        stateHandlers.put(LifecycleEvent.LifecycleState.CLIENT_DISCONNECTED, event ->
                logger.warn("Worker Hazelcast Client has lost connection to Hazelcast server."));

        // States without a handler, such as STARTING or STARTED, fall through to a no-op consumer
        // instead of a null lookup.
        hazelcastInstance.getLifecycleService().addLifecycleListener(event ->
                stateHandlers.getOrDefault(event.getState(), ignored -> {
                }).accept(event)
        );
    }

}
