package com.dorsadex.spa.core.execution.control;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Stops the worker: closes the application context, then the JVM with the context's exit code.
 */
@Service
public class ShutdownService {

    private final ApplicationContext applicationContext;

    public ShutdownService(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void closeContextAndStopApp() {
        System.exit(SpringApplication.exit(applicationContext));
    }
}
