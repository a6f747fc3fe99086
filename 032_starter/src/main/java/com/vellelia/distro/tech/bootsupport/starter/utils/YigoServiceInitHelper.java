/*
 * Starts or reloads the Yigo server on a work directory made ready earlier. In silent mode it only
 * records the work directory.
 */
package com.vellelia.distro.tech.bootsupport.starter.utils;

import com.vellelia.yes.mid.base.SvrInfo;
import com.vellelia.yes.mid.init.ServerStart;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在准备好的工作目录上启动(或重新启动) Yigo 服务
 */
public class YigoServiceInitHelper {
    private static final Logger log = LoggerFactory.getLogger(YigoServiceInitHelper.class);

    public static void initYigoService(YigoPropPreparationHelper.PrepareResult prepareResult) throws Exception {
        // A first start, equal to calling the other overload with reload set to false.
        initYigoService(prepareResult, false);
    }

    /**
     * @param reload 是否为重新加载
     */
    public static void initYigoService(YigoPropPreparationHelper.PrepareResult prepareResult, boolean reload)
            throws Exception {
        String workPath = prepareResult.getWorkPath();
        if (prepareResult.isSilentStart()) {
            // 静默启动: 没有 Yigo 配置, 只设置工作目录
            log.info("Yigo 静默启动, 仅设置工作目录 '{}' .", workPath);
            // The separator is added to the end, so the platform receives a path ending in a slash
            // or backslash.
            SvrInfo.setWorkDir(workPath + File.separator);
            return;
        }
        log.info("启动 Yigo 服务(reload={}), 工作目录 '{}' ...", reload, workPath);
        // The start is skipped in silent mode, so a silent start never runs ServerStart.
        new ServerStart().start(workPath, reload);
    }
}
