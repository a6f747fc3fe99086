/*
 * Contract for handling one received payload from its raw request data and business type,
 * returning a result map.
 */
package com.vellelia.distro.prod.datasync.common;

import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.Map;

public interface IReceiveData {
	Map<String, Object> receiveData(DefaultContext context, String requestData, String businessType) throws Throwable;
}
