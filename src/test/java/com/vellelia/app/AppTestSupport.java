package com.vellelia.app;

import com.alibaba.fastjson.JSON;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Calls of the program's own routes that many tests share: /servlet services (form parameters) and
 * a login as the platform's seeded operator "admin" (empty password).
 */
public class AppTestSupport {

	/**
	 * POST /servlet with the given parameters (name, value, name, value ...).
	 */
	public static ResponseEntity<String> servlet(TestRestTemplate rest, String... nameValues) {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		for (int i = 0; i < nameValues.length; i += 2) {
			form.add(nameValues[i], nameValues[i + 1]);
		}
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		return rest.postForEntity("/servlet", new HttpEntity<>(form, headers), String.class);
	}

	/**
	 * Logs in as admin through the platform's Login service and returns the clientID.
	 */
	public static String loginAdmin(TestRestTemplate rest) {
		ResponseEntity<String> resp = servlet(rest, "service", "Login", "user", "admin", "password", "");
		return JSON.parseObject(resp.getBody()).getString("clientID");
	}
}
