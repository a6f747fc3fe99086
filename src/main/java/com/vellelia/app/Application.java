package com.vellelia.app;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the program. This package holds no parts, so nothing is component-scanned from here: the
 * parts' configurations come in through META-INF/spring.factories.
 */
@SpringBootApplication
public class Application {

	public static void main(String[] args) {
		SpringApplication.run(Application.class, args);
	}

}
