package com.vellelia.app;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Base of every test that needs the program: the real Application on the fixed port server.port
 * (the Yigo boot only runs on the web context listening on server.port, so RANDOM_PORT cannot be
 * used), configured by the main application.yml plus the test settings of
 * src/test/resources/application.yml. Every subclass shares this one configuration, so the context
 * (and the platform stand-in, which is global) boots once per test run: subclasses add no
 * properties, profiles, @MockBean or @DirtiesContext.
 * Run from the project root (the two settings files are read from there).
 */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
		"spring.config.location=file:src/main/resources/application.yml,file:src/test/resources/application.yml" })
public abstract class AbstractAppTest {

	/**
	 * Client of the running program: relative URLs go to http://localhost:${server.port}.
	 */
	@Autowired
	protected TestRestTemplate rest;

}
