/*
 * Routes Yigo ILogSvr calls to SLF4J through YigoSlf4jUtil.callLogger, passing each level as a
 * lambda on the logger it supplies. The Env overloads prefix the message with the operator's user
 * ID.
 */
package com.vellelia.distro.tech.yigosupport.extension.base.log;

import com.vellelia.distro.tech.yigosupport.extension.base.log.util.YigoSlf4jUtil;
import com.vellelia.yigo.log.ILogSvr;
import com.vellelia.yigo.struct.env.Env;

/**
 * 通过SLF4J记录日志的 ILogSvr 实现
 */
public class LogSvrSlf4j implements ILogSvr {

	@Override
	public String getFile() {
		// No backing file exists for this logger, so getFile always throws.
		throw new UnsupportedOperationException("不支持 getFile() 方法");
	}
	
	@Override
	public void info(String message) {
		YigoSlf4jUtil.callLogger(log -> log.info(message));
	}
	
	@Override
	public void debug(String message) {
		YigoSlf4jUtil.callLogger(log -> log.debug(message));
	}
	
	@Override
	public void debug(String message, Throwable err) {
		YigoSlf4jUtil.callLogger(log -> log.debug(message, err));
	}
	
	@Override
	public void error(String message, Throwable err) {
		YigoSlf4jUtil.callLogger(log -> log.error(message, err));
	}
	
	@Override
	public void warn(String message) {
		YigoSlf4jUtil.callLogger(log -> log.warn(message));
	}
	
	/**
	 * For example, user ID 42 yields "OperatorID=42", and the info overload then adds a space and
	 * the message.
	 */
	private static String getEnvInfo(Env env) {
		return "OperatorID=" + env.getUserID();
	}
	
	@Override
	public void info(Env env, String message) throws Throwable {
		this.info(getEnvInfo(env) + ' ' + message);
	}
	
	@Override
	public void error(Env env, Throwable err) throws Throwable {
		// Only the env prefix becomes the message, and the throwable is logged with it.
		this.error(getEnvInfo(env), err);
	}

}
