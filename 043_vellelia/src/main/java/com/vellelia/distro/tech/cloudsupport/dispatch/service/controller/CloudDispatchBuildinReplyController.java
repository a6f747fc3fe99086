/*
 * Exposes two HTTP endpoint families that take a request body plus a service path and hand them to
 * the reply service. The in-cluster family runs with the "blank" auth handler and the admin family
 * with the "admin" one. Each family maps two patterns, with and without a trailing args segment.
 * The shared _doReply builds a service id from the path segments only for its log lines and
 * timing. Only the body and the chosen handler reach the reply service.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service.controller;

import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.ILocalAuthHandler;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.service.CloudDispatchReplyService;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.struc.CloudServiceResult;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct.ServiceIdParts;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CloudDispatchBuildinReplyController {
  private static Logger log = LoggerFactory.getLogger(CloudDispatchBuildinReplyController.class);

  public static final String URI_CALL_BY_ADMIN = "/service-dispatcher/call-by-admin";

  public static final String URI_CALL_IN_CLUSTER = "/service-dispatcher/call";
  /**
   * Auth handlers are picked by bean name, so beans named "blank" and "admin" must exist or
   * startup fails.
   */
  @Resource(name = "blank")
  private ILocalAuthHandler<?> authBlankHandler;

  @Resource(name = "admin")
  private ILocalAuthHandler<?> authAdminHandler;

  @Autowired
  CloudDispatchReplyService replyService;

  /**
   * When the shorter pattern matches, args is null because it is not required, and that null goes
   * on to ServiceIdParts.build.
   */
  @RequestMapping(value = { URI_CALL_IN_CLUSTER + "/{service}/{cmd}/{project}/{object}/{args}",
      URI_CALL_IN_CLUSTER + "/{service}/{cmd}/{project}/{object}" })
  public CloudServiceResult replyCluster(@RequestBody String reqData, @PathVariable("service") String service,
      @PathVariable("cmd") String cmd, @PathVariable("project") String project, @PathVariable("object") String object,
      @PathVariable(name = "args", required = false) String args) {
    return _doReply(reqData, authBlankHandler, service, cmd, project, object, args);
  }

  @RequestMapping(value = { URI_CALL_BY_ADMIN + "/{service}/{cmd}/{project}/{object}/{args}",
      URI_CALL_BY_ADMIN + "/{service}/{cmd}/{project}/{object}" })
  public CloudServiceResult replyCBA(@RequestBody final String reqData, @PathVariable("service") String service,
      @PathVariable("cmd") String cmd, @PathVariable("project") String project, @PathVariable("object") String object,
      @PathVariable(name = "args", required = false) String args) {
    return _doReply(reqData, authAdminHandler, service, cmd, project, object, args);
  }

  /**
   * Times the reply in milliseconds around doReply; the path-derived serviceId appears only in the
   * debug and info logs.
   */
  private CloudServiceResult _doReply(String reqData, ILocalAuthHandler<?> authHdl, String service, String cmd,
      String project, String object, String args) {
    ServiceIdParts parts = ServiceIdParts.build(service, cmd, project, object, args);
    String serviceId = parts.toServiceId();
    long tct = System.currentTimeMillis();
    log.debug("开始执行 Yigo 服务请求: /service-dispatcher/call/{} ...", serviceId);
    // Which endpoint was hit decides the auth handler; the request content itself comes only from
    // reqData.
    CloudServiceResult result = replyService.doReply(reqData, authHdl);
    log.info("耗时 {}ms: 执行 Yigo 服务请求: /service-dispatcher/call/{} .", System.currentTimeMillis() - tct, serviceId);
    return result;
  }

}
