/*
 * Tracks the lifecycle state of the Yigo runtime and drives its two start-up phases. bootPrepare
 * loads Yigo properties, runs YigoBootPreparator beans, initializes services and stores the
 * YigoAdditionalInitiator beans. bootLoad registers the ServiceLoader start listener, runs the
 * stored initiators, restores the work directory and marks initialization complete. Each phase
 * goes through trans, which sets a begin status, runs the phase and then sets the end status, or
 * ERROR with a rethrow. bootLoad reads the initiators and work path that only bootPrepare assigns,
 * so bootPrepare must run first. Separately, per-class unavailable reasons override whatever
 * status trans last set, for as long as any are recorded.
 */
package com.vellelia.distro.tech.bootsupport.starter.runtime;

import com.vellelia.distro.tech.bootsupport.starter.api.YigoAdditionalInitiator;
import com.vellelia.distro.tech.bootsupport.starter.api.YigoBootPreparator;
import com.vellelia.distro.tech.bootsupport.starter.i18n.StringTable;
import com.vellelia.distro.tech.bootsupport.starter.runtime.model.InstanceStatus;
import com.vellelia.distro.tech.bootsupport.starter.utils.YigoPropPreparation;
import com.vellelia.distro.tech.bootsupport.starter.utils.YigoPropPreparationHelper;
import com.vellelia.distro.tech.bootsupport.starter.utils.YigoServiceInitHelper;
import com.vellelia.distro.tech.commons.basis.dependency.DependencySortCore;
import com.vellelia.distro.tech.yigosupport.extension.ServiceLoaderRegisteringStartListener;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.ServiceLoaderRegisteringUtil;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yes.mid.base.SvrInfo;
import com.vellelia.yigo.meta.enhance.MetaEnhance;
import com.vellelia.yigo.meta.enhance.MetaExtStartListener;
import com.vellelia.yigo.meta.enhance.MetaStartListener;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * yigo 实例环境管理
 */
public class YigoInstanceManager {
    private static final Logger log = LoggerFactory.getLogger(YigoInstanceManager.class);

    /**
     * 是否使用 Spring Boot 加载 Yigo 环境
     */
    public static boolean BOOTING_WITH_SPRING_BOOT = true;

    /**
     * 实例初始化开始时间
     */
    private static long initStartTime = System.currentTimeMillis();

    /**
     * 实例状态
     */
    private InstanceStatus instanceStatus;
    /**
     * 附加初始化程序列表
     */
    private Map<String, YigoAdditionalInitiator> additionalInitiators;

    /**
     * 已经初始化完成
     */
    private boolean initializationComplete = false;

    /**
     * 程序运行时不可用的原因
     */
    private final Map<Class, String> UNAVALIABLE_REASONS = new ConcurrentHashMap<>();

    /**
     * 初始化工作目录
     */
    private String initWorkPath;

    /**
     * Starts as UNAVALIABLE. initStartTime is static and set at class load, so every status built
     * by any manager carries that same start time.
     */
    public YigoInstanceManager() {
        instanceStatus = new InstanceStatus(InstanceStatus.Status.UNAVALIABLE, "Yigo 环境不可用", initStartTime);
    }

    public InstanceStatus getInstanceStatus() {
        // With no recorded reasons, the status last set by trans is returned unchanged. Once any
        // class has a reason, a new UNAVALIABLE status is built on each call, even if trans
        // reached READY.
        if (UNAVALIABLE_REASONS.isEmpty()) {
            return instanceStatus;
        }
        // Reasons are joined in the map's iteration order, not the order they were added; two
        // reasons "a" and "b" give "a;\nb" or "b;\na". The warning is logged on every call while
        // reasons exist.
        String reason = StringUtils.join(UNAVALIABLE_REASONS.values(), ";\n");
        log.warn("Yigo服务出不可用状态,不可用原因有以下这些:\n" + reason);
        return new InstanceStatus(InstanceStatus.Status.UNAVALIABLE, reason, initStartTime);
    }

    public boolean isInitializationComplete() {
        return initializationComplete;
    }

    public boolean bootPrepare(ApplicationContext ctx, boolean reload) {
        // A one-element array lets the lambda hand back the silent-start flag, because a captured
        // local must be effectively final. If the phase fails, trans rethrows and this value is
        // never returned.
        boolean[] result = new boolean[] { false };
        // 实例状态: 准备中
        trans(InstanceStatus.Status.PREPARING, "Yigo 环境初始化", InstanceStatus.Status.WAITING, () -> {
            // 加载 Yigo 配置信息
            log.info("准备 Yigo 环境初始化 ...");
            // The cast requires a ConfigurableApplicationContext; any other context fails here,
            // and trans turns that failure into the ERROR status.
            final YigoPropPreparationHelper.PrepareResult prepareResult = YigoPropPreparation
                    .doPrepare((ConfigurableApplicationContext) ctx);
            log.info("Yigo 环境初始化: workPath={} .", prepareResult.getWorkPath());
            // Kept so that resetWorkPath can later restore this directory after bootLoad's
            // initiators have run.
            initWorkPath = prepareResult.getWorkPath();
            result[0] = prepareResult.isSilentStart();
            // hook 在 yigo 以本插件方式启动之前
            doBootPrepare(ctx, prepareResult);
            // 初始化 service
            try {
                // Runs after the boot preparators, so they act on prepareResult before services
                // start.
                YigoServiceInitHelper.initYigoService(prepareResult, reload);
            } catch (Exception e) {
                // rethrow lets the checked exception leave the Supplier lambda unwrapped, so trans
                // records its own message.
                ExceptionUtils.rethrow(e);
            }
            // 获取附加初始化程序 beans
            Map<String, YigoAdditionalInitiator> addInits = ctx.getBeansOfType(YigoAdditionalInitiator.class);
            log.info("Yigo 环境初始化: 加载附加初始化程序 {} 个 - [{}] .", addInits.size(), addInits.keySet().toString());

            //
            // 存下这些初始化程序
            // 在加载 Yigo 程序时再执行
            additionalInitiators = addInits;
            // This text becomes the description of the WAITING status.
            return "Yigo 环境初始化完成, 包括 " + additionalInitiators.size() + " 个附加初始化程序";
        });
        return result[0];
    }

    /**
     * 发现有 Yigo 准备运行之前需要做的事情,及时做
     */
    private void doBootPrepare(ApplicationContext ctx, YigoPropPreparationHelper.PrepareResult prepareResult) {
        final Map<String, YigoBootPreparator> bootPreparatorMaps = ctx.getBeansOfType(YigoBootPreparator.class);
        // With no preparator beans the step is skipped; the emptiness check also avoids a needless
        // sort.
        if (null == bootPreparatorMaps || bootPreparatorMaps.isEmpty()) {
            return;
        }

        log.info("Yigo 环境初始前: 加载附加准备程序 {} 个 - [{}] .", bootPreparatorMaps.size(), bootPreparatorMaps.keySet().toString());
        List<YigoBootPreparator> bootPreparators = new ArrayList<>(bootPreparatorMaps.values());
        // The bean map's order is replaced by DependencySortCore's ordering, so each preparator
        // runs in the sequence that sort yields.
        bootPreparators = DependencySortCore.sort(bootPreparators);
        for (YigoBootPreparator preparator : bootPreparators) {
            // If one preparator throws, the rest are skipped and the exception propagates up to
            // trans, which sets ERROR.
            preparator.prepare(prepareResult);
        }
    }

    public void bootLoad() {
        // 实例状态: 加载
        trans(InstanceStatus.Status.LOADING, "加载 Yigo 程序", InstanceStatus.Status.READY, () -> {
            log.info("准备加载 Yigo 程序 ...");
            // 注册 yigo-support-extension 自带的 ServiceLoader 扩展
            SessionUtils.processWithContext(null, yigoCtx -> {
                // The listener is registered in its own context, before any additional initiator
                // runs.
                enabledServiceLoaderRegister(yigoCtx);
                log.info("加载 Yigo 程序: 注册 ServiceLoader 扩展程序完成 .");
                return null;
            });
            //
            // 执行附加初始化程序, 每个程序使用各自的上下文
            for (Map.Entry<String, YigoAdditionalInitiator> entry : additionalInitiators.entrySet()) {
                // Each initiator gets a separate context. An exception from one stops the loop, so
                // later initiators never run and trans records ERROR.
                SessionUtils.processWithContext(null, yigoCtx -> {
                    log.debug("加载 Yigo 程序: YigoAdditionalInitiator '{}' starting ...", entry.getKey());
                    final YigoAdditionalInitiator init = entry.getValue();
                    init.init(yigoCtx);
                    log.info("加载 Yigo 程序: YigoAdditionalInitiator '{}' started.", entry.getKey());
                    return true;
                });
            }

            // Runs only after all initiators succeed, setting the work directory back to the path
            // recorded in bootPrepare.
            resetWorkPath();

            log.info("加载 Yigo 程序完成 .");

            // Reached only when every step above succeeds; on any failure the flag stays false.
            initializationComplete = true;

            return "加载 Yigo 程序完成";
        });
    }

    /**
     * 重新设置 WorkPath 环境为初始化时的工作目录
     */
    public void resetWorkPath() {
        // A separator is appended, so on Unix "/tmp/w" becomes "/tmp/w/".
        SvrInfo.setWorkDir(initWorkPath + File.separator);
        log.info("重新设置 WorkDir='{}' .", initWorkPath);
    }

    /**
     * 执行一种状态变换
     */
    public void trans(InstanceStatus.Status begin, String transDescr, InstanceStatus.Status end,
            Supplier<String> callback) {
        try {
            log.info("开始执行 '{}'({}->{}) ...", transDescr, begin, end);
            // The begin status is set before the callback runs, so getInstanceStatus reports the
            // in-progress phase while it executes.
            instanceStatus = new InstanceStatus(begin, transDescr, initStartTime);
            String msg = callback.get();
            log.info("执行 '{}'({}->{}) 成功: {}.", transDescr, begin, end, msg);
            // On success the end status carries the callback's returned message as its
            // description.
            instanceStatus = new InstanceStatus(end, msg, initStartTime);
        } catch (Exception ex) {
            // Only Exception is caught; any other Throwable leaves the status at the begin value.
            String errMsg = "执行 '" + transDescr + "' 失败: " + ex.getMessage();
            log.error(errMsg + " .", ex);
            // The error status is set before the rethrow, so callers inspecting status after the
            // failure see ERROR with this message.
            instanceStatus = new InstanceStatus(InstanceStatus.Status.ERROR, errMsg, initStartTime);
            // 系统初始化出错, 需要退出
            ExceptionUtils.rethrow(ex);
        }
    }

    /**
     * 添加一个不可用标识事件
     */
    public void markUnavaliableReason(Class source, String reason) {
        // Keyed by source class, so a second reason from the same class replaces the first.
        // ConcurrentHashMap rejects a null source or a null reason with a NullPointerException.
        UNAVALIABLE_REASONS.put(source, reason);
    }

    /**
     * 添加一个不可用标识异常
     */
    public void markUnavaliableReason(Class source, Exception exception) {
        markUnavaliableReason(source, errorI18N(exception));
    }

    private String errorI18N(final Exception exception) {
        // Formats the "SystemExecError" entry of StringTable with the exception's class and
        // message as arguments.
        return StringTable.i18N(null, "SystemExecError", exception.getClass(), exception.getMessage());
    }

    /**
     * Removes only the reason recorded for this class; the status returns to the trans value once
     * no reasons remain.
     */
    public void cleanUnavaliableEvent(Class source) {
        UNAVALIABLE_REASONS.remove(source);
    }

    /**
     * 注册 ServiceLoaderRegisteringStartListener 到 Yigo 环境
     *
     * @throws Throwable
     */
    private void enabledServiceLoaderRegister(DefaultContext yigoCtx) throws Throwable {
        IMetaFactory metaFactory = yigoCtx.getVE().getMetaFactory();
        // If the factory has no enhance under the empty key, a new one is written reflectively
        // into its "solutionEnhance" field, with access forced, so the listener lookup below has
        // an object.
        MetaEnhance enhance = metaFactory.getEnhance("");
        if (null == enhance) {
            enhance = new MetaEnhance();
            FieldUtils.writeField(metaFactory, "solutionEnhance", enhance, true);
        }

        MetaExtStartListener extStartListener = enhance.getStartListener();
        if (null != extStartListener) {
            for (MetaStartListener startListener : extStartListener) {
                // Listeners are compared by implementation class name. An existing registration
                // returns early, so repeated calls, as on reload, add no duplicate.
                if (startListener.getImpl().equals(ServiceLoaderRegisteringStartListener.class.getName())) {
                    // 已经存在, 直接返回
                    return;
                }
            }
        }
        // 不存在, 开始注册
        ServiceLoaderRegisteringUtil.invoke(yigoCtx);
    }

}
