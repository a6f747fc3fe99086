/*
 * Keeps B3-style trace, span and parent-span ids plus per-call timing in the SLF4J MDC so log
 * lines can be correlated. wrapFilter seeds the ids for one HTTP request, runs the filter chain
 * through withTraceLog, and removes the ids afterwards. withTraceLog can be nested around any unit
 * of work, optionally opening a child span and restoring the outer one when it returns. The
 * getters and updateTraceId read or overwrite the current MDC entries.
 */
package com.vellelia.distro.tech.commons.basis.trace;

import com.vellelia.distro.tech.commons.basis.data.InstanceNode;
import com.vellelia.distro.tech.commons.basis.trace.intf.ITraceSupplier;
import com.vellelia.distro.tech.commons.basis.trace.intf.InstanceInspectable;
import com.vellelia.distro.tech.commons.basis.trace.utils.TraceTools;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.event.Level;

public class TraceUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(TraceUtil.class);

    public static final String X_B3_PARENTSPANID = "x-b3-parentspanid";
    public static final String X_B3_TRACEID = "x-b3-traceid";
    public static final String X_B3_SPANID = "x-b3-spanid";

    /**
     * MDC keys filled only while withTraceLog runs: the instance path, its start time in epoch
     * milliseconds, and the elapsed milliseconds once it finishes.
     */
    public static final String X_YES_INSTANCEPATH = "x-yes-instancepath";
    public static final String X_YES_STARTTIME = "x-yes-starttime";
    public static final String X_YES_CONSUMETIME = "x-yes-consumetime";

    /**
     * Request parameter holding a JSON object, and the field in it used as a fallback trace id
     * when the trace header is absent.
     */
    private static final String YES_HEADINFOS = "headinfos";
    private static final String YES_SYS_OPT_ID = "Sys_Opt_ID";

    /**
     * 用于对 HTTP Filter 的日志处理
     */
    @Deprecated
    public static void wrapFilter(HttpServletRequest request,
                                  HttpServletResponse response,
                                  FilterChain chain){
        // Logs start and end at DEBUG through this class's own logger.
        wrapFilter(request,response,chain,LOGGER,Level.DEBUG);
    }


    public static void wrapFilter(HttpServletRequest request,
                                  HttpServletResponse response,
                                  FilterChain chain,
                                  final Logger logger,
                                  final Level logLevel){
        String spanId = TraceTools.createNanoId();
        String traceId = "";
        // Trace id precedence: the x-b3-traceid header, then Sys_Opt_ID inside the headinfos JSON
        // parameter, then a fresh id. Malformed JSON makes the JSONObject constructor throw before
        // anything is put in the MDC.
        traceId = request.getHeader( X_B3_TRACEID);
        if(StringUtils.isBlank(traceId)){
            String headInfoStr = request.getParameter(YES_HEADINFOS);
            if(StringUtils.isNotBlank(headInfoStr)){
                JSONObject headInfos = new JSONObject(headInfoStr);
                if(!headInfos.isNull(YES_SYS_OPT_ID)){
                    traceId = headInfos.getString(YES_SYS_OPT_ID);
                }
            }
        }
        if(StringUtils.isBlank(traceId)){
            traceId = TraceTools.createNanoId();
        }
        String parentSpanId = request.getHeader( X_B3_SPANID);
        if(StringUtils.isBlank(parentSpanId)){
            // An empty string keeps the parent-span key present in the MDC for a request that
            // starts a new trace.
            parentSpanId=""; // 不能为空值
        }
        MDC.put( X_B3_TRACEID, traceId);
        MDC.put( X_B3_PARENTSPANID, parentSpanId);
        MDC.put( X_B3_SPANID, spanId);
        // 利用函数式方式将 控制权交给 Filter Chain
        try {
            // The request URI is a String, so withTraceLog uses it verbatim as the instance path;
            // withNewSpan is false because the span id was just created above.
            TraceUtil.withTraceLog(()->{
                try {
                    chain.doFilter(request,response);
                } catch (IOException |ServletException e) {
                    // ExceptionUtils.rethrow throws the checked exception unchanged; its generic
                    // return type only lets the lambda compile.
                    return ExceptionUtils.rethrow(e);
                }
                return null;
            }, request.getRequestURI(),false, logger,logLevel);
        } finally {
            // Removing the ids in finally keeps them from remaining on the thread for whatever it
            // runs next.
            MDC.remove( X_B3_TRACEID);
            MDC.remove( X_B3_PARENTSPANID);
            MDC.remove( X_B3_SPANID);
        }
    }

    public static void updateTraceId(String traceId){
        MDC.put(X_B3_TRACEID, traceId);
    }

    public static String getTraceId(){
        return MDC.get(X_B3_TRACEID);
    }

    public static String getParentSpanId(){
        return MDC.get(X_B3_PARENTSPANID);
    }

    public static String getSpanId(){
        return MDC.get(X_B3_SPANID);
    }

    // 记录消息处理链条的相关拦截日志
    public static <T> T withTraceLog(ITraceSupplier<T> supplier,
                                     Object instance,
                                     boolean withNewSpan,
                                     Logger processLogger, Level processLogLevel){
        if(null == processLogLevel){
            processLogLevel = Level.INFO;
        }

        if(null == processLogger){
            processLogger = LOGGER;
        }

        String oldSpan = null,oldParentSpan=null;
        // 记录此实例处理耗时
        final long insStartTime = System.currentTimeMillis();
        // Resolved before the try, so a null instance throws NullPointerException without the
        // error log.
        final String instancePath = getInstancePath(instance);

        try {
            // With a new span, the current span becomes the parent and a fresh id becomes the
            // span; the saved pair is put back in finally, so the enclosing call sees its own ids
            // again.
            if(withNewSpan){
                // 生成新的埋点 ID 数据
                oldSpan = MDC.get(X_B3_SPANID);
                oldParentSpan = MDC.get(X_B3_PARENTSPANID);
                MDC.put(X_B3_PARENTSPANID, oldSpan);
                MDC.put(X_B3_SPANID, TraceTools.createNanoId());
            }
            MDC.put(X_YES_INSTANCEPATH, instancePath);
            MDC.put(X_YES_STARTTIME, String.valueOf(insStartTime));
            applyLog(processLogger,processLogLevel,"instance [{}] process starting ...", instancePath);

            T result = supplier.get();

            // A nested withTraceLog removes these keys in its finally, so they are put back before
            // the completion log.
            MDC.put(X_YES_INSTANCEPATH, instancePath);
            MDC.put(X_YES_STARTTIME, String.valueOf(insStartTime));
            long consumeTime = System.currentTimeMillis() - insStartTime;
            String insConsumeLevel = TraceTools.calcConsumeLevel(consumeTime);
            MDC.put(X_YES_CONSUMETIME, String.valueOf(consumeTime));
            applyLog(processLogger,processLogLevel,"instance [{}] process completed, consume time: {}",
                    instancePath, insConsumeLevel);

            return result;
        } catch (Throwable e) {
            MDC.put(X_YES_INSTANCEPATH, instancePath);
            MDC.put(X_YES_STARTTIME, String.valueOf(insStartTime));
            long consumeTime = System.currentTimeMillis() - insStartTime;
            String insConsumeLevel = TraceTools.calcConsumeLevel(consumeTime);
            MDC.put(X_YES_CONSUMETIME, String.valueOf(consumeTime));
            // Failures are logged at error level whatever processLogLevel says, then the same
            // Throwable is rethrown. With processLogLevel ERROR, the first applyLog throws, so the
            // supplier never runs and that exception is logged and rethrown here.
            processLogger.error("instance [{}] process error: {}/{}, consume time: {}",new Object[]{
                    instancePath, e.getClass(), e.getMessage(), insConsumeLevel
            });
            return ExceptionUtils.rethrow(e);
        } finally {
            if(withNewSpan){
                MDC.put(X_B3_PARENTSPANID, oldParentSpan);
                MDC.put(X_B3_SPANID, oldSpan);
            }
            MDC.remove(X_YES_INSTANCEPATH);
            MDC.remove(X_YES_STARTTIME);
            MDC.remove(X_YES_CONSUMETIME);
        }
    }

    private static void applyLog(Logger processLogger, Level processLogLevel, String content, String... logArgs) {
        // TRACE is folded into DEBUG and guarded by isDebugEnabled; INFO and WARN pass straight
        // through; ERROR or any other level throws.
        if(processLogLevel==Level.DEBUG || processLogLevel == Level.TRACE){
            if(processLogger.isDebugEnabled()){
                processLogger.debug(content,(Object[]) logArgs);
            }
        }else if(processLogLevel==Level.INFO){
            processLogger.info(content,(Object[]) logArgs);
        }else if(processLogLevel==Level.WARN){
            processLogger.warn(content,(Object[]) logArgs);
        }else {
            throw new UnsupportedOperationException("当前日志级别["+processLogLevel.toString()+"]不支持!");
        }
    }

    private static String getInstancePath(Object instance){
        final String result;
        // An InstanceInspectable yields its node-chain path, a String is used as is, and any other
        // object becomes class name@hex hash code, e.g. java.lang.Object@1b6d3586.
        if(instance instanceof InstanceInspectable){
            final InstanceNode instanceNode = ((InstanceInspectable) instance).getInstanceInspectInfo();
            result = getWholeInstancePath(instanceNode);
        }else {
            if(instance instanceof String){
                return (String)instance;
            }else {
                result=instance.getClass().getName()+"@"+ Integer.toHexString(instance.hashCode());
            }
        }
        return result;
    }

    private static String getWholeInstancePath(InstanceNode instanceNode){
        // Recurses to the root first and joins ids with '/', so a node "svc" under root "app"
        // gives "app/svc"; each ancestor adds one stack frame.
        String result = instanceNode.getInstanceId();
        if(null != instanceNode.getParentNode()){
            result = getWholeInstancePath(instanceNode.getParentNode())+"/"+result;
        }
        return result;
    }
}
