/*
 * Exposes an HTTP endpoint that passes the incoming request to ReceiveDataService inside a context
 * obtained through SessionUtils, and returns the service's result as the response.
 */
package com.vellelia.distro.prod.datasync.starter.yigo.controller;

import com.vellelia.distro.prod.datasync.starter.yigo.services.ReceiveDataService;
import com.vellelia.distro.prod.datasync.struct.ServiceResult;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DatasyncController {
    private final ReceiveDataService receiveDataService;
    public DatasyncController(ReceiveDataService receiveDataService) {
        this.receiveDataService = receiveDataService;
    }
    /**
     * No method is restricted, so any HTTP method reaches this handler; the service reads the
     * request parameters, not this controller.
     */
    @RequestMapping(path = "/receiveData")
    public ServiceResult<String> receiveData(HttpServletRequest request){
        return SessionUtils.processWithContext(null, defaultContext ->
            receiveDataService.receiveData(request, defaultContext)
        );
    }
}
