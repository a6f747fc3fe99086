/*
 * Hooks the Yigo initialization and shutdown lifecycle into YigoInstanceManager's status tracking.
 * Each hook moves the manager from its current status to a target status: WAITING before init,
 * UNLOADING before destroy, WAITING again after destroy, and ERROR when init or destroy fails.
 * After init, it triggers the boot load itself only when startup is not driven by Spring Boot.
 */
package com.vellelia.distro.tech.bootsupport.starter.process;

import com.vellelia.distro.tech.bootsupport.starter.runtime.YigoInstanceManager;
import com.vellelia.distro.tech.bootsupport.starter.runtime.model.InstanceStatus;
import com.vellelia.yigo.mid.init.IInitProcess;

public class YigoInitProcess implements IInitProcess {
    private final YigoInstanceManager yigoInstanceManager;

    public YigoInitProcess(final YigoInstanceManager yigoInstanceManager) {
        this.yigoInstanceManager = yigoInstanceManager;
    }

    @Override
    public void doPreInit(final boolean isRestart) {
        // The current status is read at call time and passed as the source of the transition,
        // together with a message and a supplier for the description.
        this.yigoInstanceManager.trans(this.yigoInstanceManager.getInstanceStatus().getStatus(),
                                       "Yigo 准备初始化",
                                       InstanceStatus.Status.WAITING,
                                       () -> "Yigo 准备初始化");
    }

    @Override
    public void doPostInit(final boolean isRestart) {

        // 不是通过 spring boot 启动时，在此进行启动加载
        if (!YigoInstanceManager.BOOTING_WITH_SPRING_BOOT) {
            yigoInstanceManager.bootLoad();
        }
    }

    @Override
    public void doPreDestroy() {
        this.yigoInstanceManager.trans(this.yigoInstanceManager.getInstanceStatus().getStatus(),
                                       "Yigo 环境准备卸载",
                                       InstanceStatus.Status.UNLOADING,
                                       () -> "Yigo 环境开始卸载");
    }

    @Override
    public void doPostDestroy() {
        this.yigoInstanceManager.trans(this.yigoInstanceManager.getInstanceStatus().getStatus(),
                                       "Yigo 环境卸载成功",
                                       InstanceStatus.Status.WAITING,
                                       () -> "Yigo 环境卸载成功");
    }

    @Override
    public void initErrProcess(Throwable e) {
        this.yigoInstanceManager.trans(this.yigoInstanceManager.getInstanceStatus().getStatus(),
                "Yigo 环境初始化失败",
                InstanceStatus.Status.ERROR,
                () -> "Yigo 环境初始化失败");
        // The failure is rethrown after marking ERROR, so the caller still sees it. The message is
        // the fixed prefix plus e.getMessage(), which reads null when the cause has no message.
        throw new RuntimeException("Yigo 环境初始化失败," + e.getMessage(), e);
    }

    @Override
    public void destroyErrProcess(Throwable e) {
        this.yigoInstanceManager.trans(this.yigoInstanceManager.getInstanceStatus().getStatus(),
                "Yigo 环境卸载失败",
                InstanceStatus.Status.ERROR,
                () -> "Yigo 环境卸载失败");
        throw new RuntimeException("Yigo 环境卸载失败," + e.getMessage(), e);
    }

}
