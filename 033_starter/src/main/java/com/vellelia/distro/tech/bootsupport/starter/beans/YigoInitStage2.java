/*
 * Starts the Yigo server once the Spring context has been refreshed, then runs every
 * YigoAdditionalInitiator bean. The work happens on each ContextRefreshedEvent for a root context
 * or a direct child of the root. It prepares Yigo configuration in a temporary path, swaps in a
 * MockClassLoader, builds a MockServletContext over that path, and calls
 * ServerStart.contextInitialized as a servlet container would. Any start failure ends the JVM, so
 * additional initiators only run after a successful start.
 */
package com.vellelia.distro.tech.bootsupport.starter.beans;

import com.vellelia.distro.tech.bootsupport.starter.api.YigoAdditionalInitiator;
import com.vellelia.distro.tech.bootsupport.starter.servletcontextmocks.MockClassLoader;
import com.vellelia.distro.tech.bootsupport.starter.servletcontextmocks.MockServletContext;
import com.vellelia.distro.tech.bootsupport.starter.utils.Yigo2PropPreparation;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yes.mid.init.ServerStart;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.SmartApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Yigo 后继初始化过程
 *
 */
@Component
public class YigoInitStage2 implements SmartApplicationListener {
	
    private static Logger log = LoggerFactory.getLogger(YigoInitStage2.class);

    @Override
    public void onApplicationEvent(ApplicationEvent applicationEvent) {
        ContextRefreshedEvent event = (ContextRefreshedEvent) applicationEvent;
        ApplicationContext ctx = event.getApplicationContext();

        // A context whose parent itself has a parent is skipped. The root (null parent) and its
        // direct children go on to start Yigo.
        ApplicationContext parent = ctx.getParent();
        if (null != parent && null != parent.getParent()) {
            log.debug("忽略 ApplicationContext {} 的 的 ContextRefreshedEvent 事件(因为其 Parent 不是顶层 ApplicationContext)", parent.getDisplayName());
            return;
        }

        log.info("准备 Yigo 初始化, ApplicationContext={} ...", ctx.getDisplayName());

        // 准备 Yigo 配置
        String tmpPath = Yigo2PropPreparation.doPrepare((ConfigurableApplicationContext)ctx);

        ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
        try {
            // Yigo's startup sees the mock loader as the thread's context loader only during this
            // call. The finally block restores the previous loader so that later code on this
            // thread is unaffected.
            Thread.currentThread().setContextClassLoader(new MockClassLoader(oldCl, tmpPath));
            ServletContext sc = new MockServletContext(tmpPath);
            ServletContextEvent se = new ServletContextEvent(sc);
            ServerStart ss = new ServerStart();
            ss.contextInitialized(se);
        } catch (Exception ex){
            log.error("Yigo 启动过程出错，系统退出", ex);
            log.error("Yigo 启动过程出错，系统退出: {}", ExceptionUtils.getRootCauseMessage(ex));
            // Exits with status -1 instead of letting the application keep running without a
            // started Yigo server.
            System.exit(-1);
        } finally {
            Thread.currentThread().setContextClassLoader(oldCl);
        }
        log.info("Yigo 初始化完成, ApplicationContext={} .", ctx.getDisplayName());

        doAdditionalInit(ctx);
    }

    private void doAdditionalInit(ApplicationContext ctx) {
        Map<String, YigoAdditionalInitiator> inits = ctx.getBeansOfType(YigoAdditionalInitiator.class);
        for (Map.Entry<String,YigoAdditionalInitiator> en : inits.entrySet()) {
            // Each initiator runs inside its own context from SessionUtils and receives it as the
            // init argument. The callback's true result is not used here.
            SessionUtils.processWithContext(null, yigoCtx -> {
                log.debug("YigoAdditionalInitiator '{}' starting ...", en.getKey());
                YigoAdditionalInitiator init = en.getValue();
                init.init(yigoCtx);
                log.info("YigoAdditionalInitiator '{}' started.", en.getKey());
                return true;
            });
        }
    }

    @Override
    public boolean supportsEventType(Class<? extends ApplicationEvent> aClass) {
        // The exact class match means only ContextRefreshedEvent itself is delivered, which keeps
        // the cast in onApplicationEvent from failing.
        return aClass == ContextRefreshedEvent.class;
    }

    /**
     * @return 小于 0 比其它优先执行
     */
    @Override
    public int getOrder() {
        return 0;
    }
}
