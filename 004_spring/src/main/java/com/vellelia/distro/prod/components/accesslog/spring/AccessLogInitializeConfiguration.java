/*
 * Runs only when the access-log enable property is "true", and at startup copies the injected
 * access-log beans and property values into static holders, so code outside Spring can reach them.
 * In init the stack-trace limit, save mode and executor pool are set first, then the DB IO, save
 * task and rule beans go into their registers. After that the four optional comma-separated column
 * and form-key lists override AccessLogConfig only when given, and a summary line is logged.
 */
package com.vellelia.distro.prod.components.accesslog.spring;

import com.vellelia.distro.prod.components.accesslog.api.intf.IAccessLogDBIO;
import com.vellelia.distro.prod.components.accesslog.api.intf.IAccessLogRule;
import com.vellelia.distro.prod.components.accesslog.api.intf.IAccessSaveLogTask;
import com.vellelia.distro.prod.components.accesslog.api.proxy.AccessLogDBIORegister;
import com.vellelia.distro.prod.components.accesslog.api.proxy.AccessLogRuleRegister;
import com.vellelia.distro.prod.components.accesslog.api.proxy.AccessSaveLogTaskRegister;
import com.vellelia.distro.prod.components.accesslog.api.util.AccessLogUtil;
import com.vellelia.distro.prod.components.accesslog.support.config.AccessLogConfig;
import com.vellelia.distro.prod.components.accesslog.support.config.AccessLogTaskConfig;
import com.vellelia.distro.prod.components.accesslog.support.util.AccessLogServiceUtil;

import java.util.Arrays;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
@ConditionalOnProperty(name="distro.prod.components.yigobasis.yigo-basis-access-log.enable",havingValue="true")
public class AccessLogInitializeConfiguration
{
    private static final Logger				log	= LoggerFactory.getLogger(AccessLogInitializeConfiguration.class);
    
    /**
     * The autowired beans are required, so startup fails if no bean of a type exists; the
     * fallbacks come from AccessLogBeanFactory's ConditionalOnMissingBean methods.
     */
    @Autowired
    private IAccessLogDBIO					accessLogDBIO;
    
    @Autowired
    private IAccessLogRule					accessLogChecker;
    
    @Autowired
    private IAccessSaveLogTask	            saveLogTask;
    
    @Autowired
    private AccessLogTaskConfig			    accessLogTaskConfig;
    
    /**
     * The empty default after the colon turns a missing property into "", which the isNotBlank
     * checks in init treat as "keep AccessLogConfig's current list".
     */
    @Value("${distro.prod.components.yigobasis.yigo-basis-access-log.cfg.dict-no-column:}")
    private String  manualDictDocNoColumns;
    
    @Value("${distro.prod.components.yigobasis.yigo-basis-access-log.cfg.bill-no-column:}")
    private String  manualBillDocNoColumns;
    
    @Value("${distro.prod.components.yigobasis.yigo-basis-access-log.cfg.doc-status-column:}")
    private String  manualDocStatusColumns;
    
    @Value("${distro.prod.components.yigobasis.yigo-basis-access-log.cfg.dict-container-formkeys:}")
    private String  manualDictContaninerFormKeys;
    
    /**栈信息的的顶部行数*/
    @Value("${distro.prod.components.yigobasis.yigo-basis-access-log.cfg.stack-trace.limit:5}")
    private Integer stackTracLimit;
    
    /**
     * Kept as a String and parsed in init with Boolean.valueOf, so only "true" in any letter case
     * means async; "yes" or "1" mean synchronous saving.
     */
    @Value("${distro.prod.components.yigobasis.yigo-basis-access-log.cfg.async:true}")
    private String  isAsyncModle;
    
    @PostConstruct
    public void init()
    {
        AccessLogUtil.setLimit(stackTracLimit);
        
        // Boolean.valueOf never throws: "TRUE" gives true, while null or "on" gives false.
        AccessLogServiceUtil.setSaveAccessLogMethod(Boolean.valueOf(isAsyncModle));
        
        // The pool size and similar settings come from the task properties bound into
        // AccessLogTaskConfig.
        AccessLogServiceUtil.initExecutorServicePool(accessLogTaskConfig);
        
        // Whichever IAccessLogDBIO bean the context resolved is published here, for example the
        // Influx one when its property is enabled.
        AccessLogDBIORegister.setInstance(accessLogDBIO);
        
        AccessSaveLogTaskRegister.setInstance(saveLogTask);
        
        AccessLogRuleRegister.setInstance(accessLogChecker);
        
        // split(",") does not trim, so "A, B" yields "A" and " B" with a leading space;
        // Arrays.asList gives a fixed-size list that cannot be added to later.
        if (StringUtils.isNotBlank(manualBillDocNoColumns))
        {
            AccessLogConfig.setBillDocNoColumns(Arrays.asList(manualBillDocNoColumns.split(",")));
        }
        
        if (StringUtils.isNotBlank(manualDictDocNoColumns))
        {
            AccessLogConfig.setDictDocNoColumns(Arrays.asList(manualDictDocNoColumns.split(",")));
        }
        
        if (StringUtils.isNotBlank(manualDocStatusColumns))
        {
            AccessLogConfig.setDocStatusColumns(Arrays.asList(manualDocStatusColumns.split(",")));
        }
        
        if (StringUtils.isNotBlank(manualDictContaninerFormKeys))
        {
            AccessLogConfig.setDictContainerFormKeys(Arrays.asList(manualDictContaninerFormKeys.split(",")));
        }
        
        // getClass is safe here because required autowiring has already made every one of these
        // fields non-null.
        log.info("AccessLog Init result: IAccessLogDBIOImpl is " + accessLogDBIO.getClass().getName()
                 + ",AccessLogTaskConfig is " + accessLogTaskConfig.getClass().getName()
                 + ",IAccessLogCheckerImpl is " + accessLogChecker.getClass().getName()
                 + ",IAccessSaveLogTaskImpl is " + saveLogTask.getClass().getName()
                 + ",is async to save data:" + isAsyncModle);
    }
    
}
