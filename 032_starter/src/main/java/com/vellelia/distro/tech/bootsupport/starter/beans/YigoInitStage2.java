/*
 * Starts the Yigo runtime once Spring is ready, by listening to every application event. A
 * YigoReloadRequestEvent always triggers a boot with reload set. A ContextRefreshedEvent triggers
 * a first boot only when it comes from the main servlet web context, and every other event is
 * ignored. The main context is the one whose web server port equals server.port, or the one with
 * no embedded web server at all (WAR deployment). Booting runs bootPrepare and then bootLoad on
 * the shared YigoInstanceManager while a static booting flag is raised. Any failure shuts the
 * application down with exit code -1.
 */
package com.vellelia.distro.tech.bootsupport.starter.beans;

import com.vellelia.distro.tech.bootsupport.starter.event.YigoReloadRequestEvent;
import com.vellelia.distro.tech.bootsupport.starter.runtime.YigoInstanceManager;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class YigoInitStage2 implements ApplicationListener<ApplicationEvent> {
    private static Logger log = LoggerFactory.getLogger(YigoInitStage2.class);

    /**
     * The default of -1 marks server.port as unset; isMainWebContext rejects it, so a missing port
     * fails on the first ContextRefreshedEvent rather than at startup.
     */
    @Value("${server.port:-1}")
    int mainWebPort;

    @Autowired
    private YigoInstanceManager yigoInstanceManager;

    @Override
    public void onApplicationEvent(ApplicationEvent appEvent) {
        final boolean reload;
        final ApplicationContext ctx;
        if (appEvent instanceof YigoReloadRequestEvent) {
            YigoReloadRequestEvent event = (YigoReloadRequestEvent) appEvent;
            ctx = event.getApplicationContext();
            reload = true;
            log.info("开始 Yigo 启动(YigoReloadRequestEvent), ApplicationContext={} ...", ctx.getDisplayName());
        } else if (appEvent instanceof ContextRefreshedEvent) {
            ContextRefreshedEvent event = (ContextRefreshedEvent) appEvent;

            ctx = event.getApplicationContext();

            // Child contexts, or a second web server on another port, publish their own
            // ContextRefreshedEvent; filtering them keeps Yigo from booting once per context.
            if (!isMainWebContext(ctx)) {
                log.debug("忽略非当前主 Web 应用的 ApplicationContext {} .", ctx.getDisplayName());
                return;
            }
            log.info("开始 Yigo 启动(Main ServletWebServerApplicationContext), ApplicationContext={} ...", ctx.getDisplayName());
            reload = false;
        } else {
            log.debug("忽略的 ApplicationEvent: {} .", appEvent);
            return;
        }

        try {
            // The flag is static, so other code can see that a Spring Boot driven boot is in
            // progress; the finally block lowers it again after success or failure.
            YigoInstanceManager.BOOTING_WITH_SPRING_BOOT = true;
            // bootPrepare reports a silent start; in that case the full bootLoad step is skipped.
            boolean isSilentStart = this.yigoInstanceManager.bootPrepare(ctx, reload);
            if (!isSilentStart) {
                this.yigoInstanceManager.bootLoad();
            }
        } catch (Exception ex) {
            log.error("Yigo 启动过程出错，系统退出", ex);
            log.error("Yigo 启动过程出错，系统退出: {}", ExceptionUtils.getRootCauseMessage(ex));
            // SpringApplication.exit closes the context and returns the code from the single
            // generator, -1, which System.exit then uses; because the JVM halts here, neither the
            // finally block nor the completion log runs on failure.
            System.exit(SpringApplication.exit(ctx, new ExitCodeGenerator[] { () -> -1 }));
        } finally {
            YigoInstanceManager.BOOTING_WITH_SPRING_BOOT = false;
        }
        
        log.info("Yigo 启动完成, ApplicationContext={} .", ctx.getDisplayName());
    }

    /**
     * 判断是否为当前应用的主 Web ApplicationContext，通过 server.port 与 WebServer 端口比较来过滤其它上下文
     */
    private boolean isMainWebContext(ApplicationContext ctx) {
        // Assert.isTrue throws IllegalArgumentException; it is raised outside the try block, so it
        // escapes the listener instead of triggering the exit path.
        Assert.isTrue(this.mainWebPort != -1, "目前必须借助 server.port 配置来判断主服务端口, 此配置项不可缺失");

        final String ctxName = ctx.getDisplayName();
        if (!(ctx instanceof ServletWebServerApplicationContext)) {
            log.debug("忽略非 ServletWebServerApplicationContext 类型的 ApplicationContext: {} .", ctxName);
            return false;
        }

        final ServletWebServerApplicationContext webCtx = (ServletWebServerApplicationContext) ctx;
        final WebServer webServer = webCtx.getWebServer();

        /*
         * 是 WAR 方式部署的 SPRING 应用
         */
        if (webServer == null) {
            // Without an embedded server there is no port to compare, so the context is accepted
            // as the main one.
            log.info("webServer 为空,当前应用运行在war模式下 .");

            return true;
        }

        // With server.port=8080, a context on 8080 passes, while one on 8081 is logged at debug
        // level and rejected.
        int port = webServer.getPort();
        if (port == this.mainWebPort) {
            log.info("通过 {} 端口定位当前应用的主 Web ApplicationContext: {} .", port, ctxName);

            return true;
        }

        log.debug("忽略端口({}) 不等于 {} 的 ApplicationContext: {} .", port, this.mainWebPort, ctxName);

        return false;

    }

}
