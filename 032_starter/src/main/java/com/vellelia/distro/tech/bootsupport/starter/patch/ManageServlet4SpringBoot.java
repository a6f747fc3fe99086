/*
 * Extends the Yigo manage servlet so that its reload and reset requests also move the instance
 * status kept by YigoInstanceManager. A reload request sets the shared BOOTING_WITH_SPRING_BOOT
 * flag and runs the inherited handling inside a trans call from UNLOADING to WAITING. It then
 * starts a named background thread that polls YigoAppState until loading ends. Only when that
 * state reaches 200 does the thread call bootLoad and then resetWorkPath, and the flag is cleared
 * however the thread ends. While that thread is alive, every POST is refused, so one reload must
 * finish before another request is handled.
 */
package com.vellelia.distro.tech.bootsupport.starter.patch;

import com.vellelia.distro.tech.bootsupport.starter.runtime.YigoInstanceManager;
import com.vellelia.distro.tech.bootsupport.starter.runtime.model.InstanceStatus;
import com.vellelia.yes.mid.base.YigoAppState;
import com.vellelia.yes.mid.servlet.ManageServlet;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ManageServlet4SpringBoot extends ManageServlet {
    private static final String MANAGE_RELOAD_API = "/manage/reload";
    private static final String MANAGE_RESET_API = "/manage/reset";

    private YigoInstanceManager yigoInstanceManager;

    public ManageServlet4SpringBoot(YigoInstanceManager yigoInstanceManager){
        this.yigoInstanceManager = yigoInstanceManager;
    }

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
    }

    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // The thread name acts as a lock: scanning every live thread for it detects a reload that
        // is still waiting, without a separate shared field.
        String postReloadThreadName = ManageServlet4SpringBoot.class.getName() + "_Thread";
        Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
        for (Thread thread : allStackTraces.keySet()) {
            if (postReloadThreadName.equals(thread.getName())) {
                throw new RuntimeException("正在热加载 ...");
            }
        }

        StringBuffer requestUrl = request.getRequestURL();
        if(requestUrl.toString().endsWith(MANAGE_RELOAD_API)) {
            // The reload thread below runs bootLoad, so YigoInitProcess must not run it a second time.
            YigoInstanceManager.BOOTING_WITH_SPRING_BOOT = true;
            yigoInstanceManager.trans(InstanceStatus.Status.UNLOADING, "Yigo 环境重新加载", InstanceStatus.Status.WAITING, () -> {
                try {
                    super.doPost(request, response);
                } catch (ServletException | IOException e) {
                    // rethrow lets the checked ServletException or IOException escape the lambda
                    // unchanged, because the supplier cannot declare it.
                    ExceptionUtils.rethrow(e);
                }
                return "Yigo 环境重新加载中";
            });
        } else {
            super.doPost(request, response);
        }

        if(requestUrl.toString().endsWith(MANAGE_RELOAD_API)) {
            // Polling runs off the request thread, so the response is not held until Yigo finishes
            // loading.
            Thread postReload = new Thread(() -> {
                try {
                    boolean loadSuccess = false;
                    // wait until Yigo has finished loading (200) or has stopped (-1)
                    while (true) {
                        if (YigoAppState.getState() == 200) {
                            loadSuccess = true;
                            break;
                        }
                        if (YigoAppState.getState() == -1) {
                            break;
                        }
                        // Checking once a second means a state of 200 or -1 is noticed within
                        // about a second, while any other value keeps the loop going with no
                        // limit.
                        Thread.sleep(1000);
                    }
                    if(loadSuccess) {
                        yigoInstanceManager.bootLoad();
                        yigoInstanceManager.resetWorkPath();
                    }
                } catch (InterruptedException ignore) {
                } finally {
                    // Clearing the flag in finally covers a load, a -1 stop, an interrupt or an
                    // exception from bootLoad alike.
                    YigoInstanceManager.BOOTING_WITH_SPRING_BOOT = false;
                }
            }, postReloadThreadName);
            postReload.start();
        } else if(requestUrl.toString().endsWith(MANAGE_RESET_API)) {
            // A reset does no work of its own here: it passes the current status as the starting
            // point and WAITING as the target.
            yigoInstanceManager.trans(yigoInstanceManager.getInstanceStatus().getStatus(), "Yigo 环境正在重置", InstanceStatus.Status.WAITING, () -> {
                return "Yigo 环境重置完成";
            });
        }
    }
}
