/*
 * Stops the worker once, on request, by handing the application's close-and-stop call to a single
 * background thread; HazelcastConfig calls it when its client shuts down.
 */
package com.dorsadex.spa.jnative.worker.module.distributed.services.config;

import com.dorsadex.spa.core.execution.control.ShutdownService;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class WorkerShutdownService {

    private static final Logger logger = LoggerFactory.getLogger(WorkerShutdownService.class);

    private final AtomicBoolean isShutdown = new AtomicBoolean(false);
    private final ShutdownService shutdownService;
    private final ExecutorService shutdownExecutor;

    @Autowired
    public WorkerShutdownService(ShutdownService shutdownService) {
        this.shutdownService = shutdownService;
        this.shutdownExecutor = Executors.newSingleThreadExecutor();
    }

    @PreDestroy
    public void stop() {
        this.shutdownExecutor.shutdown();
    }

    public void shutdownWorker() {
        // Only the first caller flips the flag; later calls, such as from a second lifecycle
        // event, just log and return.
        if (!isShutdown.compareAndSet(false, true)) {
            logger.warn("Shutdown process for worker has been already started.");
            return;
        }

        logger.warn("Shutdown process for worker will be started.");
        // Submitted rather than run inline so the calling thread, such as a Hazelcast event
        // thread, is not blocked while the context closes.
        shutdownExecutor.submit(shutdownService::closeContextAndStopApp);
    }

}
