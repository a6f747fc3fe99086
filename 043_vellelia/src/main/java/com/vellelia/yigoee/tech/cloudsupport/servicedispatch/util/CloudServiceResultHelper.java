/*
 * Turns a service's return value or thrown error into a CloudServiceResult and back again.
 * buildData picks a JSON form by type and records the class name, and buildExceptionData packs
 * error details as a CloudServiceExceptionInfo and sends them through buildData. extractData
 * reverses this through doExtractData, throws a CloudServiceException when the payload is error
 * info, and hands JSONObject and JSONSerializable values back as JSON text.
 */
package com.vellelia.yigoee.tech.cloudsupport.servicedispatch.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.vellelia.distro.tech.yigosupport.extension.exception.Misc;
import com.vellelia.yigo.common.exception.CoreException;
import com.vellelia.yigo.common.json.JSONSerializable;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.struct.CloudServiceResult;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.struct.exception.CloudServiceException;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.struct.exception.CloudServiceExceptionInfo;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class CloudServiceResultHelper {

	private static final Logger logger = LoggerFactory.getLogger(CloudServiceResultHelper.class);

	private static final String JSONARRAY_CLASSNAME = JSONArray.class.getName();
	private static final String JSONOBJECT_CLASSNAME = JSONObject.class.getName();

	/**
	 * The type names that a reply may carry are limited to the program's own classes.
	 */
	private static final ParserConfig PARSER_CONFIG = new ParserConfig();
	static {
		PARSER_CONFIG.addAccept("com.vellelia.");
	}

	public static CloudServiceResult buildData(Object data) {
		CloudServiceResult resp = new CloudServiceResult();
		// A null value gives a result with both fields null, which doExtractData turns back into
		// null.
		if (null == data) {
			resp.setDataClassName(null);
			resp.setData(null);
			return resp;
		}

		String dataClassName = data.getClass().getName();
		resp.setDataClassName(dataClassName);

		// org.json values are stored as their own text and are rebuilt later by matching this
		// exact class name.
		if (data instanceof JSONArray || data instanceof JSONObject) {
			String json = data.toString();
			resp.setData(json);
		} else if (data instanceof JSONSerializable) {
			try {
				String json = ((JSONSerializable) data).toJSON().toString();
				resp.setData(json);
			} catch (Throwable t) {
				// Any failure in toJSON is converted to a Yigo exception and rethrown, so no
				// half-filled result is returned.
				ExceptionUtils.rethrow(Misc.convertToYigoException(t, logger));
			}
		} else {
			// Other objects go through fastjson with their type names embedded, which the
			// PARSER_CONFIG parse in doExtractData reads back.
			String json = JSON.toJSONString(data, SerializerFeature.WriteClassName);
			resp.setData(json);
		}

		return resp;
	}

	/**
	 * 构造异常响应
	 */
	public static CloudServiceResult buildExceptionData(Throwable tr) {
		Exception ex = null;
		if (tr instanceof Exception) {
			ex = (Exception) tr;
		} else {
			ex = new RuntimeException(tr);
		}
		// Only the code is taken from the converted exception; the message comes from the original
		// throwable, and the stack trace from its root cause.
		CoreException ye = Misc.convertToYigoException(ex, logger);
		// 先尝试找根异常, 如果找不着, 就用原始的异常代替.
		Throwable root = ExceptionUtils.getRootCause(tr);
		if (null == root) {
			root = tr;
		}
		// 重构异常信息
		CloudServiceExceptionInfo ei = new CloudServiceExceptionInfo();
		ei.setCode(ye.getCode());
		ei.setExceptionClass(tr.getClass().getName());
		ei.setRootCauseClass(root.getClass().getName());
		ei.setMessage(tr.getMessage());
		ei.setStackTrace(root.getStackTrace());
		// build response
		return buildData(ei);
	}

	public static Object extractData(CloudServiceResult resp) {
		Object data = doExtractData(resp);

		// 判断是否异常
		if (data instanceof CloudServiceExceptionInfo) {
			CloudServiceExceptionInfo ei = (CloudServiceExceptionInfo) data;
			throw new CloudServiceException(ei);
		} else {
			// JSONObject and JSONSerializable values are returned as JSON text rather than as
			// objects, while JSONArray and fastjson results are returned unchanged.
			if (null != data && data instanceof JSONObject) {
				return ((JSONObject) data).toString();
			} else if (null != data && data instanceof JSONSerializable) {
				try {
					JSONObject json = ((JSONSerializable) data).toJSON();
					return json.toString();
				} catch (Throwable t) {
					return ExceptionUtils.rethrow(Misc.convertToYigoException(t, logger));
				}
			} else {
				return data;
			}
		}
	}

	private static Object doExtractData(CloudServiceResult resp) {
		String dataClassName = resp.getDataClassName();
		String jsonData = resp.getData();
		if (null == jsonData) {
			return null;
		}

		if (JSONOBJECT_CLASSNAME.equals(dataClassName)) {
			return new JSONObject(jsonData);
		} else if (JSONARRAY_CLASSNAME.equals(dataClassName)) {
			return new JSONArray(jsonData);
		}

		try {
			@SuppressWarnings("rawtypes")
			Class cls = Class.forName(dataClassName);
			if (JSONSerializable.class.isAssignableFrom(cls)) {
				// The class needs a no-argument constructor, and the new instance is filled by
				// fromJSON from the stored text.
				JSONSerializable tmp = (JSONSerializable) cls.getDeclaredConstructor().newInstance();
				tmp.fromJSON(new JSONObject(jsonData));
				return tmp;
			}
		} catch (Throwable t) {
			// A class that cannot be loaded or instantiated ends the extraction with a converted
			// exception instead of falling back to fastjson.
			return ExceptionUtils.rethrow(Misc.convertToYigoException(t, logger));
		}

		// This is reached for classes that are not JSONSerializable, and fastjson resolves the
		// embedded type names against PARSER_CONFIG.
		return JSON.parse(jsonData, PARSER_CONFIG);
	}

	/**
	 * 检测返回结果, 如果是带异常信息, 就抛出此异常.
	 * 
	 * @param resp
	 * @param errorInfo 对抛出的异常给个补充说明, 以阐明哪个服务报错了.
	 */
	public static void check4Exception(CloudServiceResult resp, String errorInfo) {
		Object data = extractData(resp); // - 这里会抛出 CloudServiceException
		if (data instanceof CloudServiceExceptionInfo) {
			CloudServiceExceptionInfo exi = (CloudServiceExceptionInfo) data;
			throw new RuntimeException(errorInfo + " error: " + exi.getCode() + "/" + exi.getMessage());
		}
	}
}
