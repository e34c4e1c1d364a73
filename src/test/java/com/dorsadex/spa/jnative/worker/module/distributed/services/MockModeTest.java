/*
 * Runs the module with its mock switch on and checks the beans it gets: the cache must be a
 * StubCache that keeps the DistributedCache contract, and the object pool must lend nothing.
 */
package com.dorsadex.spa.jnative.worker.module.distributed.services;

import com.dorsadex.spa.jnative.worker.module.distributed.services.cache.StubCache;
import com.dorsadex.spa.jnative.worker.module.distributed.services.impl.ObjectPoolRunnerFactory;
import com.dorsadex.spa.jnative.worker.module.distributed.services.impl.exception.ObjectPoolException;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

@SpringBootTest(properties = {"jnw-module-service-mock-enabled=true", "hazelcast.group.name="})
class MockModeTest {

    @Autowired
    private DistributedCache cache;

    @Autowired
    private ObjectPoolRunnerFactory<String, String> runnerFactory;

    @Test
    void stubCacheKeepsTheContract() {
        assertThat(cache).isInstanceOf(StubCache.class);
        assertThat(cache.<String>getOrCompute("a", () -> "1")).isEqualTo("1");
        // The second supplier is ignored because a already holds 1.
        assertThat(cache.<String>getOrCompute("a", () -> "other")).isEqualTo("1");
        assertThat(cache.<String>getOrCompute("b", () -> "2")).isEqualTo("2");
        assertThat(cache.get("a")).isEqualTo("1");

        // Trace: the wrong value keeps a, the matching value removes it, so remove(a) is false; b
        // goes from 2 to 3 and then out, so a fresh put returns null.
        assertThat(cache.remove("a", "wrong")).isFalse();
        assertThat(cache.remove("a", "1")).isTrue();
        assertThat(cache.remove("a")).isFalse();
        assertThat(cache.getAndPut("b", "3")).isEqualTo("2");
        assertThat(cache.getAndRemove("b")).isEqualTo("3");
        assertThat(cache.getAndPut("b", "4")).isNull();
        assertThat(cache.remove("b")).isTrue();
        assertThat(cache.get("b")).isNull();
    }

    @Test
    void stubPoolLendsNothing() {
        // Even a one-object list cannot be borrowed from, and the IllegalStateException arrives
        // wrapped in ObjectPoolException.
        assertThatThrownBy(() -> runnerFactory.createObjectPoolRunner("pool", null, 100L, 10)
                .executeUsingObjectPool(List.of("x"), x -> x))
                .isInstanceOf(ObjectPoolException.class)
                .hasCauseInstanceOf(IllegalStateException.class);
        // A blank pool name fails at creation, unwrapped, before any run.
        assertThatThrownBy(() -> runnerFactory.createObjectPoolRunner(" "))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
