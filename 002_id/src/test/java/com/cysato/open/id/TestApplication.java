package com.cysato.open.id;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

/**
 * The application the tests start: the starter comes in through its auto-configuration alone, as
 * in an application outside this package.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestApplication {
}
