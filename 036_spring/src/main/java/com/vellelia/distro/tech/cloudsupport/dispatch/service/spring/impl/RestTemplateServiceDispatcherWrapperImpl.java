/*
 * Forwards Yigo service calls to a remote endpoint over HTTP. wrap binds a service ID to a
 * Dispatcher. Its processService posts the request's JSON to the base URL plus that ID, unpacks
 * the CloudServiceResult with CloudServiceResultHelper and stores the result on the response.
 * Failures are converted and stored as the response's exception instead of being thrown. Filters
 * and custom commands are only logged, never applied.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service.spring.impl;

import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceDispatcherWrapper;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.struc.CloudServiceResult;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct.ServiceIdParts;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.util.CloudServiceResultHelper;
import com.vellelia.distro.tech.yigosupport.extension.exception.Misc;
import com.vellelia.yigo.common.exception.CoreException;
import com.vellelia.yigo.mid.server.IServiceRequest;
import com.vellelia.yigo.mid.server.IServiceResponse;
import com.vellelia.yigo.mid.server.dispatcher.IServiceDispatcher;
import com.vellelia.yigo.mid.service.ICustomCmd;
import com.vellelia.yigo.mid.service.IServiceFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

public class RestTemplateServiceDispatcherWrapperImpl
        implements IServiceDispatcherWrapper<IServiceDispatcher> {

    private static Logger log = LoggerFactory
            .getLogger(RestTemplateServiceDispatcherWrapperImpl.class);

    private RestTemplate restTemplate;
    private String postUrl;

    public RestTemplateServiceDispatcherWrapperImpl(
            RestTemplate restTemplate, String postUrl) {
        super();
        this.restTemplate = restTemplate;
        this.postUrl = postUrl;
    }

    @Override
    public IServiceDispatcher wrap(ServiceIdParts serviceIdParts) {
        return new Dispatcher(serviceIdParts);
    }

    /**
     * Inner, non-static class, so each dispatcher reads the outer restTemplate and postUrl. Its
     * constructor is private, so instances come only from wrap.
     */
    public class Dispatcher implements IServiceDispatcher {

        private ServiceIdParts serviceIdParts;

        private Dispatcher(ServiceIdParts serviceIdParts) {
            this.serviceIdParts = serviceIdParts;
        }

        @Override
        public void processService(IServiceRequest req, IServiceResponse resp)
                throws Throwable {
            // Serialisation happens outside the try, so a failure in toJSON propagates to the
            // caller instead of landing on the response.
            String reqStr = req.toJSON().toString();
            try {
                // The ID is appended after a slash: a base of "base" and a service ID of "X" give
                // "base/X".
                String url = postUrl + "/" + serviceIdParts.toServiceId();
                CloudServiceResult respData = restTemplate.postForObject(url,
                        reqStr, CloudServiceResult.class);

                Object result = CloudServiceResultHelper.extractData(respData);
                resp.setResult(result);
            } catch (Exception e) {
                CoreException ye = Misc.convertToYigoException(e,
                        log);
                resp.setException(ye);
            }

        }

        @Override
        public void setCustomCmd(ICustomCmd cc) {
            log.debug("setCustomCmd '{}' ...", cc);
        }

        @Override
        public void setFilter(IServiceFilter filter) {
            log.debug("setFilter '{}' ...", filter);
        }

        public void setUserData(String key, String value) {
            // Always throws UnsupportedOperationException; user data cannot be attached to a
            // remote dispatch.
            throw new UnsupportedOperationException();
        }

    }

}
