/*
 * Converts values to and from CloudServiceResult. buildData picks a serialization by runtime type
 * and records the class name. buildExceptionData turns a failure into a CloudServiceExceptionInfo
 * and sends it through the same path. extractData reverses this via doExtractData, using the
 * recorded class name to choose a parser. An exception reply is rethrown as CloudServiceException
 * on extraction, so extractData yields either a value or an exception. Conversion failures are
 * turned into a CoreException through Misc.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.struc.CloudServiceResult;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.struc.exception.CloudServiceException;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.struc.exception.CloudServiceExceptionInfo;
import com.vellelia.distro.tech.yigosupport.extension.exception.Misc;
import com.vellelia.yigo.common.exception.CoreException;
import com.vellelia.yigo.common.json.JSONSerializable;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CloudServiceResult 工具类，提供快捷方法。
 *
 */
public class CloudServiceResultHelper {

    private static final Logger logger = LoggerFactory.getLogger(CloudServiceResultHelper.class);

    /**
     * Compared with the recorded dataClassName to spot org.json values, which are rebuilt directly
     * instead of by reflection.
     */
    private static final String JSONARRAY_CLASSNAME = JSONArray.class.getName();
    private static final String JSONOBJECT_CLASSNAME = JSONObject.class.getName();

    /**
     * The type names that a reply may carry are limited to the program's own classes.
     */
    private static final ParserConfig PARSER_CONFIG = new ParserConfig();
    static {
        // Adds this package prefix to the types fastjson accepts when resolving type names written
        // into the JSON by WriteClassName.
        PARSER_CONFIG.addAccept("com.vellelia.");
    }
    
    /**
     * 生成 Data 模式的 CloudServiceResult 对象。
     * @param data
     * @return
     */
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
        
        //JSONArray / JSONObject 通过 toString 处理
        if (data instanceof JSONArray || data instanceof JSONObject) {
            String json = data.toString();
            resp.setData(json);
            return resp;
        }
        
        //一般 JSONSerializable 通过其 toJSON 处理
        if (data instanceof JSONSerializable) {
            try {
                String json = ((JSONSerializable) data).toJSON().toString();
                resp.setData(json);
            } catch (Throwable t) {
                throw Misc.convertToYigoException(t, logger);
            }
            return resp;
        }
        
        //其他类型通过 Fastjson 通用转换处理（支持原生类型包装类/String/Date等）
        String json = JSON.toJSONString(data, SerializerFeature.WriteClassName);
        resp.setData(json);
        
        return resp;
    }
    
    /**
     * 把服务调用异常转换为 CloudServiceResult 对象。
     *
     * @param tr
     * @return
     */
    public static CloudServiceResult buildExceptionData(Throwable tr) {
        //原生异常
        Exception ex;

        // Non-Exception throwables such as Error are wrapped before conversion; only the converted
        // error code is used, while class names and message come from the original tr.
        if (tr instanceof Exception) {
            ex = (Exception) tr;
        } else {
            ex = new RuntimeException(tr);
        }

        //转换为 YigoException
        CoreException ye = Misc.convertToYigoException(ex, logger);

        //ROOT 异常
        Throwable root = ExceptionUtils.getRootCause(tr);
        // Falls back to tr itself when no root cause is reported, so the info always names a root
        // class and carries a stack trace.
        if (null == root) {
            root = tr;
        }

        CloudServiceExceptionInfo ei = new CloudServiceExceptionInfo();
        ei.setCode(ye.getCode());
        ei.setExceptionClass(tr.getClass().getName());
        ei.setRootCauseClass(root.getClass().getName());
        ei.setMessage(tr.getMessage());

        //获取 ROOT 异常栈
        ei.setStackTrace(root.getStackTrace());

        // The info goes through buildData like any other value, so its recorded class name is what
        // marks the reply as an exception.
        return buildData(ei);
    }
    
    /**
     * 获取 CloudServiceResult 的数据内容。
     *
     * @param resp
     * @return
     */
    public static Object extractData(CloudServiceResult resp) {
        Object data = doExtractData(resp);

        // An exception reply is rethrown here, so callers never receive the info object as a plain
        // value.
        if (data instanceof CloudServiceExceptionInfo) {
            throw new CloudServiceException((CloudServiceExceptionInfo) data);
        }

        //JSONObject 返回其 String 格式
        if (null != data && (data instanceof JSONObject)) {
            return data.toString();
        }
        
        //JSONSerializable 返回其 JSON String 格式
        if (null != data && (data instanceof JSONSerializable)) {
            try {
                return ((JSONSerializable) data).toJSON().toString();
            } catch (Throwable t) {
                throw Misc.convertToYigoException(t, logger);
            }
        }

        return data;
    }

    /**
     * 从 CloudServiceResult 中提取对等类型的数据对象，1)高层直接使用数据；2)脚本转换为等效数据类型。
     * @param resp
     */
    private static Object doExtractData(CloudServiceResult resp) {
        String dataClassName = resp.getDataClassName();
        String jsonData = resp.getData();

        // Null data means buildData was given null, whatever the class name says.
        if (null == jsonData) {
            return null;
        }

        //JSONObject 类型直接构造
        if (JSONOBJECT_CLASSNAME.equals(dataClassName)) {
            return new JSONObject(jsonData);
        }

        //JSONArray 类型直接构造
        if (JSONARRAY_CLASSNAME.equals(dataClassName)) {
            return new JSONArray(jsonData);
        }

        //JSONSerializable 调用 fromJSON 填充对象
        try {
            // The class must be loadable and, if JSONSerializable, have an accessible no-arg
            // constructor for newInstance; any failure here, including an unknown class name, is
            // converted and thrown rather than falling back to fastjson.
            Class<?> cls = Class.forName(dataClassName);
            if (JSONSerializable.class.isAssignableFrom(cls)) {
                JSONSerializable tmp = (JSONSerializable) cls.newInstance();
                tmp.fromJSON(new JSONObject(jsonData));
                return tmp;
            }
        } catch (Throwable t) {
            throw Misc.convertToYigoException(t, logger);
        }
        
        //其他类型, 调用 Fastjson 自动处理
        return JSON.parse(jsonData, PARSER_CONFIG);
    }

    /**
     * 检查当前 CloudServiceResult 是否异常对象。
     *
     * @param resp
     * @param errorInfo 服务方法描述
     */
    public static void check4Exception(CloudServiceResult resp, String errorInfo) {
        // Extracting the data is what surfaces a remote exception, since extractData throws
        // CloudServiceException for an exception reply.
        Object data = extractData(resp);
        if (data instanceof CloudServiceExceptionInfo) {
            CloudServiceExceptionInfo exi = (CloudServiceExceptionInfo) data;
            throw new RuntimeException(errorInfo + " error: " + exi.getCode() + "/" + exi.getMessage());
        }
    }
}
