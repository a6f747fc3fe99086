/*
 * Builds REST-backed dispatcher wrappers. It keeps one RestTemplate and one base post URL, and
 * each build call returns a new RestTemplateServiceDispatcherWrapperImpl that shares them, so
 * every wrapper posts to the same endpoint.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service.spring.impl;

import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceDispatcherProvider;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceDispatcherWrapper;
import com.vellelia.yigo.mid.server.dispatcher.IServiceDispatcher;

import org.springframework.web.client.RestTemplate;

public class RestTemplateServiceDispatcherProviderImpl
        implements IServiceDispatcherProvider<IServiceDispatcher> {

    private RestTemplate restTemplate;
    private String postUrl;

    public RestTemplateServiceDispatcherProviderImpl(
            RestTemplate restTemplate, String postUrl) {
        super();
        this.restTemplate = restTemplate;
        this.postUrl = postUrl;
    }

    @Override
    public IServiceDispatcherWrapper<IServiceDispatcher> build() {
        return new RestTemplateServiceDispatcherWrapperImpl(restTemplate,
                postUrl);
    }

}
