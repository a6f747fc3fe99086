/*
 * REST endpoint GET /app-server-info/runtime. Each call returns, as JSON, a freshly built snapshot
 * from AppServerInfoService.info.
 */
package com.vellelia.distro.tech.bootsupport.starter.beans;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/app-server-info")
public class AppServerInfoController {

	private final AppServerInfoService appServerInfoService;

	public AppServerInfoController(AppServerInfoService appServerInfoService) {
		this.appServerInfoService = appServerInfoService;
	}

	/**
	 * Nothing is cached; the service recomputes the snapshot on every request.
	 */
	@GetMapping(value = "/runtime", produces = "application/json")
	public AppServerInfoService.ServerInfoVO info() {
		return appServerInfoService.info();
	}
}
