/*
 * Turns any throwable into a CustomUserException for Yigo. It prefers the first CoreException in
 * the cause chain and keeps its code; otherwise it uses the root cause with BASE_ERROR. The
 * original exception is logged with a timestamped message, and the new exception is returned for
 * the caller to throw.
 */
package com.vellelia.distro.tech.yigosupport.extension.exception;

import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.yigo.common.exception.CoreException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

public class Misc
{
	private Misc()
	{
	}

	public static CoreException convertToYigoException(Exception ex, Logger logger)
	{
		return convertToYigoException((Throwable) ex, logger);
	}
	
	public static CoreException convertToYigoException(Throwable ex, Logger logger)
	{
		int errCode = CustomUserException.BASE_ERROR;
		Throwable root = ExceptionUtils.getRootCause(ex);
		CoreException core = MiscUtil.findCause(ex, CoreException.class);
		if (null != core)
		{
			errCode = core.getCode();
			root = core;
		}
		// Falls back to the exception itself when getRootCause yields null.
		if (null == root)
			root = ex;
		long timestamp = System.currentTimeMillis();
		String msg = root.getMessage();
		// A blank message is replaced by the exception's class name.
		if (StringUtils.isBlank(msg))
			msg = root.getClass().getName();
		// The same millisecond-prefixed text goes into the log entry and the returned exception,
		// so the two can be matched.
		msg = "[" + timestamp + "] " + msg;
		logger.error(msg, ex);
		return new CustomUserException(errCode, msg);
	}
	
}
