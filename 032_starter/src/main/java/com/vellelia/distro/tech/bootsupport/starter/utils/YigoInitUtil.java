/*
 * Starts a standalone Yigo environment from a list of solution resources. A fresh temporary work
 * directory receives one properties file per solution and a core.properties naming them all. Yigo
 * services are then initialized from that directory, and the resulting meta factory is handed to
 * the caller's runner. Each solution resolves through SkipSthMetaResolverFactory, whose read
 * returns null for three specific file names. keepSilent decides whether a start-up failure is
 * only logged or rethrown.
 */
package com.vellelia.distro.tech.bootsupport.starter.utils;

import com.vellelia.distro.tech.bootsupport.starter.deployment.SpringResourceMultiSolutionMetaResolverFactory;
import com.vellelia.distro.tech.yigosupport.deployment.resource.intf.IResourceIO;
import com.vellelia.distro.tech.yigosupport.extension.base.log.LogSvrSlf4j;
import com.vellelia.yes.mid.base.MidGlobalEnv;
import com.vellelia.yigo.meta.factory.IMetaFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ResourceLoader;

/**
 * Yigo 资源初始化工具集合
 */
public class YigoInitUtil {
    private static final Logger log = LoggerFactory.getLogger(YigoInitUtil.class);

    /**
     * 执行Yigo 环境初始化
     *
     * @param keepSilent 异常发生是否保持安静
     * @throws IOException
     */
    public static void initYigoEnv(ResourceLoader resourceLoader, MultiSolutionPathProvider solutions,
            RunAfterYigoInitialized runner, boolean keepSilent) throws IOException {
        new SpringResourceMultiSolutionMetaResolverFactory().setResourceLoader(resourceLoader);

        // A new directory is created on every call; its name is the class name, a "-", and a
        // suffix chosen by Files.
        final File workDir = Files.createTempDirectory(YigoInitUtil.class.getName() + "-").toFile();
        final String workPath = workDir.getCanonicalPath();
        log.info("开始初始化准备, 工作目录='{}' ...", workPath);

        // 配置文件准备
        prepareProperties(workDir, solutions.getSolutionResources());

        // keepSilent covers only failures from here on. An IOException from creating the directory
        // or writing the properties files above always propagates.
        try {
            log.info("开始初始化 Yigo 环境 ...");
            long startMs = System.currentTimeMillis();
            // The prepare result points at the work directory just written, with the silent-start
            // flag set to false.
            final YigoPropPreparationHelper.PrepareResult prepareResult = new YigoPropPreparationHelper.PrepareResult(
                    workPath, false);

            YigoServiceInitHelper.initYigoService(prepareResult);

            // Integer division truncates the time, so 1999 ms is logged as 1 second.
            log.info("完成 Yigo 环境初始化, 耗时 {} 秒 .", (System.currentTimeMillis() - startMs) / 1000);

            // Yigo 运行环境准备完成, 开始执行
            log.info("开始执行 Yigo 设计工具任务 ...");
            final IMetaFactory metaFactory = MidGlobalEnv.getInstance().getMetaFactory();
            // Reached only if service initialization succeeded; the runner receives the meta
            // factory from the global environment.
            runner.run(metaFactory);
            log.info("Yigo 初始化完成, 工作目录='{}' .", workPath);
        } catch (Exception ex) {
            // In silent mode the failure is swallowed and only the root-cause message is logged;
            // otherwise the full stack trace is logged and the exception rethrown.
            if (keepSilent) {
                log.error("Yigo 启动过程出错: {}", ExceptionUtils.getRootCauseMessage(ex));
            } else {
                log.error("Yigo 启动过程出错", ex);
                ExceptionUtils.rethrow(ex);
            }
        }
    }

    /**
     * 在工作目录中准备配置文件
     *
     * @throws IOException
     */
    private static void prepareProperties(File workDir, String[] slnResources) throws IOException {
        Properties coreProps = new Properties();
        List<String> solutions = new ArrayList<>();
        // Two resources produce sln-0.properties and sln-1.properties, and SOLUTIONS becomes
        // "sln-0,sln-1". An empty array writes only core.properties, with an empty SOLUTIONS
        // value.
        for (int i = 0; i < slnResources.length; i++) {
            String slnRes = slnResources[i];
            String slnName = "sln-" + i;
            solutions.add(slnName);
            Properties slnProp = new Properties();
            // Every solution resolves through the skipping factory, rooted at its own resource via
            // PARA.ROOT_RESOURCE.
            slnProp.setProperty("IMPL", SkipSthMetaResolverFactory.class.getName());
            String paraRootRes = "PARA.ROOT_RESOURCE";
            slnProp.setProperty(paraRootRes, slnRes);
            savePropFile(workDir, slnName, slnProp, "Solution properties for " + slnRes);
        }

        // SolutionPath points at the directory that holds the solution files written above.
        coreProps.setProperty("SolutionPath", workDir.getCanonicalPath());
        coreProps.setProperty("SOLUTIONS", StringUtils.join(solutions, ","));
        coreProps.setProperty("LOGSVR", LogSvrSlf4j.class.getName());
        coreProps.setProperty("DEBUG", "true");
        savePropFile(workDir, "core", coreProps, "Yigo core properties");
    }

    private static void savePropFile(File workDir, String fileName, Properties properties, String desc)
            throws IOException {
        // Files.newOutputStream truncates an existing file of the same name. try-with-resources
        // closes the stream even if store fails.
        File propFile = new File(workDir, fileName + ".properties");
        try (OutputStream out = Files.newOutputStream(propFile.toPath())) {
            properties.store(out, desc);
        }
    }

    public static class SkipSthMetaResolverFactory extends SpringResourceMultiSolutionMetaResolverFactory {
        private static final String[] SKIP_FILES = new String[] { //
                "/Enhance.xml", //
                "/service_cmd.xml", //
                "/service_filter.xml", //
        };

        @Override
        protected IResourceIO getResourceIO() {
            IResourceIO inner = super.getResourceIO();
            return new IResourceIO() {
                @Override
                public List<String> list() throws IOException {
                    return inner.list();
                }

                @Override
                public byte[] read(String resource) throws IOException {
                    for (String skip : SKIP_FILES) {
                        // The match is by suffix, so "x/Enhance.xml" is skipped but a bare
                        // "Enhance.xml" with no leading slash is not.
                        if (resource.endsWith(skip)) {
                            log.warn("文件 '{}' 已被忽略 .", resource);
                            // A skipped file reads as null instead of bytes. list is passed
                            // through unchanged, so skipped names still appear in listings.
                            return null;
                        }
                    }
                    return inner.read(resource);
                }

                @Override
                public void write(String resource, byte[] data) throws IOException {
                    inner.write(resource, data);
                }

                @Override
                public String getInstanceId() {
                    return inner.getInstanceId();
                }

                @Override
                public URI getURI(String resource) throws IOException {
                    return inner.getURI(resource);
                }
            };
        }
    }

    public interface MultiSolutionPathProvider {
        String[] getSolutionResources();
    }

    public interface RunAfterYigoInitialized {
        void run(IMetaFactory metaFactory);
    }
}
