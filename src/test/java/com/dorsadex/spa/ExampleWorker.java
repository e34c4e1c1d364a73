package com.dorsadex.spa;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The worker that boots the module; its scan reaches com.dorsadex.spa.core and the module.
 */
@SpringBootApplication
public class ExampleWorker {
}
