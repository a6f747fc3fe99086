/*
 * Exposes two HTTP endpoints that take a serialized service request as the body and hand it to
 * CloudDispatchReplyService for local execution. The cluster endpoint passes the request through
 * unchanged, while the admin endpoint swaps in the admin user's session client id. Both delegate
 * to _doReply, which builds a service id from the path segments for logging and timing only. The
 * path segments never reach doReply, so what is executed depends on the body alone.
 */
package com.vellelia.yigoee.tech.cloudsupport.servicedispatch.controller;

import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.intf.ILocalAuthHandler;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.service.CloudDispatchReplyService;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.struct.CloudServiceResult;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.struct.ServiceIdParts;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 路由转发控制
 */
@RestController
public class CloudDispatchBuildinReplyController {
	private static Logger log = LoggerFactory.getLogger(CloudDispatchBuildinReplyController.class);
	
	/**
	 * Each prefix is mapped twice, with and without a trailing {args} segment, so args is null
	 * when the shorter path matches.
	 */
	public static final String URI_CALL_BY_ADMIN = "/service-dispatcher/call-by-admin";

	public static final String URI_CALL_IN_CLUSTER = "/service-dispatcher/call";
	
	@Autowired
	private CloudDispatchReplyService replyService;
	
	/**
	 * 集群内调用: `可能携带Trace``可能携带特定令牌``可能携带当前用户`
	 */
	@RequestMapping(value={
			URI_CALL_IN_CLUSTER+"/{service}/{cmd}/{project}/{object}/{args}",
			URI_CALL_IN_CLUSTER+"/{service}/{cmd}/{project}/{object}"})
	public CloudServiceResult replyCluster(
			@RequestBody String reqData,
			@PathVariable("service") String service,
			@PathVariable("cmd") String cmd,
			@PathVariable("project") String project,
			@PathVariable("object") String object,
			@PathVariable(name="args", required=false) String args
	) {
		// The blank handler returns the parsed request as is, keeping whatever client id the
		// caller sent.
		return this._doReply(reqData, this.replyService.buildBlankAuthHandler(), 
				service, cmd, project, object, args);
	}

	/**
	 * 以管理员账号调用 `可能携带Trace``可能携带特定令牌`
	 */
	@RequestMapping(value={
			URI_CALL_BY_ADMIN+"/{service}/{cmd}/{project}/{object}/{args}",
			URI_CALL_BY_ADMIN+"/{service}/{cmd}/{project}/{object}"})
	public CloudServiceResult replyCBA(
			@RequestBody final String reqData,
			@PathVariable("service") String service,
			@PathVariable("cmd") String cmd,
			@PathVariable("project") String project,
			@PathVariable("object") String object,
			@PathVariable(name="args", required=false) String args
	) {
		// The admin handler overwrites the request's client id with a cached or newly created
		// backend session for the configured admin user.
		return this._doReply(reqData, this.replyService.buildAdminAuthHandler(), 
				service, cmd, project, object, args);
	}
	
	/**执行服务请求
	 * @param reqData
	 * @param authHdl
	 * @return
	 */
	private CloudServiceResult _doReply(
			String reqData, ILocalAuthHandler authHdl, 
			String service, String cmd, String project, String object, String args
	) {
		// The id built here feeds the debug and info log lines only and is not handed to the reply
		// service.
		ServiceIdParts parts = ServiceIdParts.build(service, cmd, project, object, args);
		String serviceId = parts.toServiceId();
		long start = System.currentTimeMillis();
		log.debug("开始执行 Yigo 服务请求: /service-dispatcher/call/{} ...", serviceId);
		// Errors do not propagate: doReply catches every Throwable and returns an exception-shaped
		// result, so the elapsed-time line is logged on failure too.
		CloudServiceResult result = this.replyService.doReply(reqData, authHdl);
		log.info("耗时 {}ms: 执行 Yigo 服务请求: /service-dispatcher/call/{} .", System.currentTimeMillis()-start, serviceId);
		return result;
	}
}
