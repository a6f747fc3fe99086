package com.vellelia.app;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Calls of the program's own routes that many tests share: /servlet services (form parameters), a
 * login as the platform's seeded operator "admin" (empty password) and bodies posted with a content
 * type.
 */
public class AppTestSupport {

	/**
	 * Form parameters from name, value, name, value ...
	 */
	public static MultiValueMap<String, String> form(String... nameValues) {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		for (int i = 0; i < nameValues.length; i += 2) {
			form.add(nameValues[i], nameValues[i + 1]);
		}
		return form;
	}

	/**
	 * POST /servlet with the given parameters (name, value, name, value ...).
	 */
	public static ResponseEntity<String> servlet(TestRestTemplate rest, String... nameValues) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		return rest.postForEntity("/servlet", new HttpEntity<>(form(nameValues), headers), String.class);
	}

	/**
	 * Logs in as admin through the platform's Login service and returns the clientID. The cmd is
	 * named as a client names it (the access-log rule keeps logins by it).
	 */
	public static String loginAdmin(TestRestTemplate rest) {
		ResponseEntity<String> resp = servlet(rest, "service", "Login", "cmd", "Login", "user", "admin", "password", "");
		return JSON.parseObject(resp.getBody()).getString("clientID");
	}

	/**
	 * POST /servlet InvokeExtService extSvcName as admin, with further parameters (name, value ...).
	 */
	public static ResponseEntity<String> extService(TestRestTemplate rest, String extSvcName, String... nameValues) {
		return servlet(rest, ArrayUtils.addAll(new String[] { "service", "InvokeExtService", "extSvcName", extSvcName,
				"clientID", loginAdmin(rest) }, nameValues));
	}

	/**
	 * POST path with the body as the given content type.
	 */
	public static ResponseEntity<String> post(TestRestTemplate rest, String path, MediaType contentType, String body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(contentType);
		return rest.postForEntity(path, new HttpEntity<>(body, headers), String.class);
	}
}
