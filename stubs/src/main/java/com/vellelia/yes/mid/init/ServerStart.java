/*
 * Stand-in (stubs/) for the Yigo platform's server start. start(workPath, restart) reads the work dir
 * the starter prepared: core.properties (DSN, SOLUTIONS, LOGSVR, ReadOnly, AttachmentPath), the DSN
 * file "<DSN>.properties" (into DSNManager) and one "<solution>.properties" per solution (IMPL = the
 * IMetaResolverFactory class, PARA.* its parameters, PRIMARY=true for the primary one). It loads the
 * meta (DefaultMetaFactory.load, primary solution first), creates the missing tables, loads SysPara,
 * creates the operator admin (empty password) when SYS_Operator is empty,
 * runs the Enhance's start listeners (IStartListener, one committed context each), schedules the
 * Enhance's jobs and sets YigoAppState to 200. The installed IInitProcess hears doPreInit before and
 * doPostInit after; an error goes to its initErrProcess (state -1). A restart first drops what the
 * parts registered (service filters, custom commands, formula functions, Pre/Post processes): the
 * reload registers them again. Without core.properties (silent start) only the work dir is set.
 */
package com.vellelia.yes.mid.init;

import com.vellelia.yes.base.IStartListener;
import com.vellelia.yes.log.LogSvr;
import com.vellelia.yes.mid.base.MidGlobalEnv;
import com.vellelia.yes.mid.base.ServerSetting;
import com.vellelia.yes.mid.base.SvrInfo;
import com.vellelia.yes.mid.base.YigoAppState;
import com.vellelia.yes.mid.connection.DSNManager;
import com.vellelia.yes.mid.parser.MidFunctionImplMap;
import com.vellelia.yes.mid.service.MidProcessFlowHandler;
import com.vellelia.yes.mid.service.cmd.CustomCmdFactory;
import com.vellelia.yes.mid.service.filter.ServiceFilterFactory;
import com.vellelia.yigo.log.ILogSvr;
import com.vellelia.yigo.meta.enhance.MetaEnhance;
import com.vellelia.yigo.meta.enhance.MetaStartListener;
import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.IMetaResolverFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.file.util.AttachmentUtil;
import com.vellelia.yigo.mid.init.IInitProcess;
import com.vellelia.yigo.mid.init.YigoInitializer;
import com.vellelia.yigo.mid.para.SysPara;
import com.vellelia.yigo.mid.scheduler.QuartzManager;
import com.vellelia.yigo.mid.util.ContextBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerStart {
	private static final Logger log = LoggerFactory.getLogger(ServerStart.class);

	private interface Work {
		void run(DefaultContext context) throws Throwable;
	}

	public void start(String workPath, boolean restart) {
		SvrInfo.setWorkDir(workPath + File.separator);
		File coreFile = new File(workPath, "core.properties");
		if (!coreFile.isFile()) {
			log.info("工作目录 {} 中没有 core.properties, 静默启动", workPath);
			return;
		}
		IInitProcess process = YigoInitializer.getInitProcess();
		try {
			if (restart) {
				ServiceFilterFactory.getInstance().reset();
				CustomCmdFactory.getInstance().reset();
				MidFunctionImplMap.getMidInstance().reset();
				MidProcessFlowHandler.clear();
			}
			if (null != process) {
				process.doPreInit(restart);
			}
			YigoAppState.setState(0);
			Properties core = read(coreFile);
			ServerSetting.setInstance(new ServerSetting(core));
			String logSvr = core.getProperty("LOGSVR");
			if (StringUtils.isNotBlank(logSvr)) {
				LogSvr.setLogSvr((ILogSvr) Class.forName(logSvr.trim()).getDeclaredConstructor().newInstance());
			}
			if (StringUtils.isNotBlank(core.getProperty("AttachmentPath"))) {
				AttachmentUtil.setRoot(core.getProperty("AttachmentPath").trim());
			}
			String dsn = core.getProperty("DSN");
			if (StringUtils.isNotBlank(dsn)) {
				dsn = dsn.trim();
				DSNManager.getInstance().put(dsn, read(new File(workPath, dsn + ".properties")));
				DSNManager.getInstance().setDefaultDSN(dsn);
			}

			DefaultMetaFactory metaFactory = DefaultMetaFactory.load(solutions(workPath, core));
			MidGlobalEnv.getInstance().setMetaFactory(metaFactory);
			if (StringUtils.isNotBlank(dsn)) {
				inContext(ctx -> {
					metaFactory.createMissingTables(ctx.getDBManager());
					SysPara.getInstance().load(ctx);
					seedAdmin(ctx);
				});
				MetaEnhance enhance = metaFactory.getEnhance(null);
				if (null != enhance) {
					for (MetaStartListener listener : enhance.getStartListener()) {
						log.info("运行启动监听: {}", listener.getImpl());
						IStartListener l = (IStartListener) Class.forName(listener.getImpl()).getDeclaredConstructor()
								.newInstance();
						inContext(l::invoke);
					}
				}
			}
			QuartzManager.getInstance().start(metaFactory);
			YigoAppState.setState(YigoAppState.READY);
			log.info("Yigo 平台替身启动完成, 工作目录 {}", workPath);
			if (null != process) {
				process.doPostInit(restart);
			}
		} catch (Throwable e) {
			YigoAppState.setState(YigoAppState.STOPPED);
			log.error("Yigo 平台替身启动失败", e);
			if (null != process) {
				process.initErrProcess(e);
			} else {
				throw new IllegalStateException("Yigo 平台替身启动失败: " + e.getMessage(), e);
			}
		}
	}

	private static void inContext(Work work) throws Throwable {
		DefaultContext ctx = ContextBuilder.create();
		try {
			work.run(ctx);
			ctx.commit();
		} catch (Throwable e) {
			ctx.rollback();
			throw e;
		} finally {
			ctx.close();
		}
	}

	/**
	 * An empty SYS_Operator gets the operator admin (empty password), so there is someone to log in.
	 */
	private static void seedAdmin(DefaultContext ctx) throws Throwable {
		if (ctx.getDBManager().execQuery("select count(*) as cnt from SYS_Operator").getInt("cnt") == 0) {
			long oid = ctx.applyNewOID();
			ctx.getDBManager().execPrepareUpdate(
					"insert into SYS_Operator (OID, SOID, Code, Name, Enable, Password) values (?, ?, ?, ?, ?, ?)", oid, oid,
					"admin", "管理员", 1, "");
			log.info("SYS_Operator 为空, 已创建操作员 admin (空密码)");
		}
	}

	private static List<IMetaResolverFactory> solutions(String workPath, Properties core) throws Exception {
		List<IMetaResolverFactory> result = new ArrayList<>();
		for (String name : StringUtils.split(core.getProperty("SOLUTIONS", ""), ",")) {
			if (StringUtils.isBlank(name)) {
				continue;
			}
			Properties sln = read(new File(workPath, name.trim() + ".properties"));
			IMetaResolverFactory factory = (IMetaResolverFactory) Class.forName(sln.getProperty("IMPL").trim())
					.getDeclaredConstructor().newInstance();
			Map<String, Object> paras = new HashMap<>();
			for (String key : sln.stringPropertyNames()) {
				if (key.startsWith("PARA.")) {
					paras.put(key.substring("PARA.".length()), sln.getProperty(key));
				}
			}
			factory.initParas(paras);
			if (Boolean.parseBoolean(sln.getProperty("PRIMARY", "false").trim())) {
				result.add(0, factory);
			} else {
				result.add(factory);
			}
		}
		return result;
	}

	private static Properties read(File file) throws IOException {
		Properties props = new Properties();
		try (Reader r = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
			props.load(r);
		}
		return props;
	}
}
