/*
 * Boots the worker context, runs one object-pool action over the command-line objects, then takes
 * one cache key through each DistributedCache operation and prints every result.
 */
package com.dorsadex.spa;

import com.dorsadex.spa.jnative.worker.module.distributed.services.DistributedCache;
import com.dorsadex.spa.jnative.worker.module.distributed.services.impl.ObjectPoolRunnerFactory;

import java.util.List;

import org.springframework.boot.DefaultApplicationArguments;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The worker that boots the module; its scan reaches com.dorsadex.spa.core and the module. Its
 * non-option arguments are the pool's objects.
 */
@SpringBootApplication
public class ExampleWorker {

    public static void main(String[] args) {
        // keep-alive holds the JVM open after main returns, so the worker keeps running.
        ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleWorker.class)
                .properties("spring.main.keep-alive=true").run(args);
        List<String> objects = new DefaultApplicationArguments(args).getNonOptionArgs();

        // The bean is looked up by raw class, so assigning it to the generic types is unchecked.
        ObjectPoolRunnerFactory<String, String> runnerFactory = context.getBean(ObjectPoolRunnerFactory.class);
        try {
            System.out.println("pool run: " + runnerFactory.createObjectPoolRunner("example-pool")
                    .executeUsingObjectPool(objects, object -> "borrowed " + object));
        } catch (RuntimeException e) {
            // A failed run is printed with its cause instead of ending main, so the cache steps
            // still run.
            System.out.println("pool run failed: " + e + ", cause: " + e.getCause());
        }

        DistributedCache cache = context.getBean(DistributedCache.class);
        System.out.println("getOrCompute: " + cache.getOrCompute("objects", objects::toString));
        System.out.println("get: " + cache.get("objects"));
        // On an empty cache with arguments a b, getOrCompute and get print [a, b]; this line
        // prints [a, b] and stores a+b, the wrong-value remove prints false, getAndRemove prints
        // a+b and the last remove prints false.
        System.out.println("getAndPut: " + cache.getAndPut("objects", String.join("+", objects)));
        System.out.println("remove(key, wrong value): " + cache.remove("objects", "wrong"));
        System.out.println("getAndRemove: " + cache.getAndRemove("objects"));
        System.out.println("remove: " + cache.remove("objects"));
    }
}
