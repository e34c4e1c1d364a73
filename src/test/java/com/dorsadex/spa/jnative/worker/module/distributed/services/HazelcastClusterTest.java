/*
 * Starts an embedded ZooKeeper and one Hazelcast member once per JVM, gives the Spring context the
 * ZooKeeper address, and checks the module against them: client discovery and client properties,
 * the cache as seen from the member, borrowing and returning pooled objects, lookup of an absent
 * client, and, in separate contexts built by worker(), how losing the client or closing the
 * context reaches ShutdownService and the client's lifecycle.
 */
package com.dorsadex.spa.jnative.worker.module.distributed.services;

import com.dorsadex.spa.ExampleWorker;
import com.dorsadex.spa.core.execution.control.ShutdownService;
import com.dorsadex.spa.jnative.worker.module.distributed.services.cache.HazelcastDistributedCache;
import com.dorsadex.spa.jnative.worker.module.distributed.services.config.DistributedServiceConnectionProperties;
import com.dorsadex.spa.jnative.worker.module.distributed.services.config.HazelcastInstanceProvider;
import com.dorsadex.spa.jnative.worker.module.distributed.services.impl.ObjectPoolRunnerFactory;
import com.dorsadex.spa.jnative.worker.module.distributed.services.impl.exception.ObjectPoolException;
import com.dorsadex.spa.jnative.worker.module.distributed.services.impl.exception.ObjectPoolHzInitializationException;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.impl.clientside.HazelcastClientProxy;
import com.hazelcast.cluster.Member;
import com.hazelcast.config.Config;
import com.hazelcast.config.FileSystemYamlConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The module's jobs on an embedded ZooKeeper and a Hazelcast member started from
 * cluster/hazelcast-member.yaml.
 */
@SpringBootTest(properties = {HazelcastClusterTest.GROUP, HazelcastClusterTest.PATH, HazelcastClusterTest.APP_ID,
        HazelcastClusterTest.CLIENT_PROPERTY})
class HazelcastClusterTest {

    // worker() reuses these settings, so its contexts share group, pool path, app id and client
    // property with the main context.
    static final String GROUP = "hazelcast.group.name=jnw";
    static final String PATH = "zookeeper.plugin.pool.path=/jnw/hazelcast";
    static final String APP_ID = "zookeeper.discovery.client.app.id=jnw-workers";
    static final String CLIENT_PROPERTY = "hazelcast.client.config[hazelcast.client.invocation.timeout.seconds]=7";
    // Only the key is constant; the value is the server's address, known only once the server has
    // started.
    private static final String CONNECT_STRING = "spring.cloud.zookeeper.connect-string";

    private static TestingServer zookeeper;
    private static HazelcastInstance member;

    @Autowired
    private DistributedCache cache;

    @Autowired
    private ObjectPoolRunnerFactory<String, String> runnerFactory;

    @DynamicPropertySource
    static void cluster(DynamicPropertyRegistry registry) throws Exception {
        // Both start only on the first call, so every later context reuses the same server and
        // member.
        if (zookeeper == null) {
            zookeeper = new TestingServer();
            Config config = new FileSystemYamlConfig("cluster/hazelcast-member.yaml");
            // Every discovery strategy from the YAML gets this server's address, so the member
            // registers in the ZooKeeper the clients use.
            config.getNetworkConfig().getJoin().getDiscoveryConfig().getDiscoveryStrategyConfigs()
                    .forEach(strategy -> strategy.addProperty("zookeeper_url", zookeeper.getConnectString()));
            member = Hazelcast.newHazelcastInstance(config);
        }
        // The address is registered as a supplier and is read when the property is resolved.
        registry.add(CONNECT_STRING, zookeeper::getConnectString);
    }

    @Test
    void clientFindsTheMemberThroughZookeeper() {
        HazelcastInstance client = HazelcastClient.getHazelcastClientByName("hzBotPluginsInstance");
        // Exactly one member UUID, the embedded one, shows the client reached it through
        // ZooKeeper.
        assertThat(client.getCluster().getMembers()).extracting(Member::getUuid)
                .containsExactly(member.getCluster().getLocalMember().getUuid());
        // The proxy cast exposes the client config; the value 7 comes from CLIENT_PROPERTY.
        assertThat(((HazelcastClientProxy) client).getClientConfig()
                .getProperty("hazelcast.client.invocation.timeout.seconds")).isEqualTo("7");
    }

    @Test
    void cacheIsSharedThroughTheMember() {
        AtomicInteger calls = new AtomicInteger();
        assertThat(cache).isInstanceOf(HazelcastDistributedCache.class);
        assertThat(cache.<String>getOrCompute("key", () -> "v" + calls.incrementAndGet())).isEqualTo("v1");
        // The counter is still 1, so the second supplier never ran; had it run, this would read
        // v2.
        assertThat(cache.<String>getOrCompute("key", () -> "v" + calls.incrementAndGet())).isEqualTo("v1");
        assertThat(cache.get("key")).isEqualTo("v1");
        // Reading through the member's own cache manager shows the entry lives in the cluster, not
        // only in the client.
        assertThat(member.getCacheManager().getCache(HazelcastDistributedCache.CACHE_NAME).get("key")).isEqualTo("v1");

        // Trace: the wrong-value remove keeps v1, getAndPut returns v1 and stores v2, getAndRemove
        // returns v2, so remove finds nothing; on the empty key getAndPut returns null and the
        // last remove succeeds.
        assertThat(cache.remove("key", "wrong")).isFalse();
        assertThat(cache.getAndPut("key", "v2")).isEqualTo("v1");
        assertThat(cache.getAndRemove("key")).isEqualTo("v2");
        assertThat(cache.remove("key")).isFalse();
        assertThat(cache.getAndPut("key", "v3")).isNull();
        assertThat(cache.remove("key")).isTrue();
    }

    @Test
    void runBorrowsTheFirstFreeObjectAndReturnsIt() {
        ObjectPoolRunner<String, String> runner = runnerFactory.createObjectPoolRunner("reused");
        List<String> objects = List.of("a", "b");
        for (int run = 0; run < 2; run++) {
            // The outer call holds a, so the nested call on the same runner gets b, giving ab; the
            // second pass proves both objects went back after the first.
            assertThat(runner.executeUsingObjectPool(objects, a -> a + runner.executeUsingObjectPool(objects, b -> b)))
                    .isEqualTo("ab");
        }
    }

    @Test
    void runFailsWhenNoObjectCanBeBorrowed() {
        ObjectPoolRunner<String, String> runner = runnerFactory.createObjectPoolRunner("busy", null, 200L, 20);
        // The only object is held by the outer call, so the nested borrow fails, with
        // IllegalStateException as the root cause under ObjectPoolException.
        assertThatThrownBy(() -> runner.executeUsingObjectPool(List.of("a"),
                a -> runner.executeUsingObjectPool(List.of("a"), b -> b)))
                .isInstanceOf(ObjectPoolException.class)
                .hasRootCauseInstanceOf(IllegalStateException.class);
        // An empty list is rejected with IllegalArgumentException as the direct cause.
        assertThatThrownBy(() -> runner.executeUsingObjectPool(List.of(), a -> a))
                .isInstanceOf(ObjectPoolException.class)
                .hasCauseInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void actionFailureIsWrappedAndTheObjectReturned() {
        ObjectPoolRunner<String, String> runner = runnerFactory.createObjectPoolRunner("failing", null, 200L, 20);
        RuntimeException failure = new RuntimeException("action failed");
        assertThatThrownBy(() -> runner.executeUsingObjectPool(List.of("a"), a -> {
            throw failure;
        })).isInstanceOf(ObjectPoolException.class).hasCause(failure);
        // This run succeeds only if a went back to the pool after the failed action.
        assertThat(runner.executeUsingObjectPool(List.of("a"), a -> a)).isEqualTo("a");
    }

    @Test
    void lookupWithoutClientFails() {
        DistributedServiceConnectionProperties properties = mock(DistributedServiceConnectionProperties.class);
        // No client is registered under this name, so the lookup must end in
        // ObjectPoolHzInitializationException.
        when(properties.getHazelcastBotPluginInstanceName()).thenReturn("absentInstance");
        assertThatThrownBy(() -> new HazelcastInstanceProvider(properties).getHzInstanceWithRetry(1, 0))
                .isInstanceOf(ObjectPoolHzInitializationException.class);
    }

    @Test
    void lostClientStopsTheWorkerOnce() {
        ShutdownService shutdownService = mock(ShutdownService.class);
        worker("stoppedInstance", shutdownService).run(context -> {
            // Shutting down the worker's client must lead to a stop request.
            HazelcastClient.getHazelcastClientByName("stoppedInstance").shutdown();
            // The reaction is asynchronous, so the check waits up to 60 s.
            verify(shutdownService, timeout(60_000)).closeContextAndStopApp();
        });
        // After run() closes the context, verify without a count still demands exactly one call,
        // so closing the context does not request a second stop.
        verify(shutdownService).closeContextAndStopApp();
    }

    @Test
    void closingTheContextShutsTheClientDown() {
        AtomicReference<HazelcastInstance> client = new AtomicReference<>();
        // The client is captured while the context is open, because run() closes the context when
        // the lambda returns.
        worker("closedInstance", mock(ShutdownService.class)).run(context ->
                client.set(HazelcastClient.getHazelcastClientByName("closedInstance")));
        assertThat(client.get().getLifecycleService().isRunning()).isFalse();
    }

    /**
     * A worker context of its own, with its own client name and a mocked ShutdownService, so that
     * stopping the worker leaves the test JVM running. The listener's second tearDown() holds the
     * client's shutdown for about 30 s.
     */
    private ApplicationContextRunner worker(String instanceName, ShutdownService shutdownService) {
        // The connect string is set inline because no DynamicPropertySource applies to this
        // runner; the bean named shutdownService replaces the real one.
        return new ApplicationContextRunner()
                .withUserConfiguration(ExampleWorker.class)
                .withPropertyValues(GROUP, PATH, APP_ID, CLIENT_PROPERTY,
                        CONNECT_STRING + "=" + zookeeper.getConnectString(),
                        "hazelcast.bot.plugin.instance.name=" + instanceName)
                .withBean("shutdownService", ShutdownService.class, () -> shutdownService);
    }
}
