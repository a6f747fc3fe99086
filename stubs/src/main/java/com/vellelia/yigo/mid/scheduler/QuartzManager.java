/*
 * Stand-in (stubs/) for the Yigo platform's QuartzManager: at start every enabled ScheduleJob of the
 * Enhance is scheduled with its cron expression on a Quartz scheduler (in memory); runNow(key) runs a
 * declared job once at once.
 */
package com.vellelia.yigo.mid.scheduler;

import com.vellelia.yigo.meta.enhance.MetaEnhance;
import com.vellelia.yigo.meta.enhance.MetaScheduleJob;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.schedule.DefaultScheduleJob;
import com.vellelia.yigo.mid.util.ContextBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzManager {
	private static final String GROUP = "yigo";
	private static final QuartzManager INSTANCE = new QuartzManager();

	private final SchedulerFactory schedulerFactory;

	private QuartzManager() {
		Properties props = new Properties();
		props.setProperty("org.quartz.scheduler.instanceName", "YigoQuartzScheduler");
		props.setProperty("org.quartz.threadPool.threadCount", "4");
		props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		try {
			schedulerFactory = new StdSchedulerFactory(props);
			// made here, once: every later getScheduler() (041 SystemInfoService, from request threads) hands back this one
			schedulerFactory.getScheduler();
		} catch (SchedulerException e) {
			throw new IllegalStateException(e);
		}
	}

	public static QuartzManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Schedules the enabled jobs of the Enhance (a restart first drops the jobs of the last start).
	 */
	public void start(IMetaFactory metaFactory) throws SchedulerException {
		Scheduler scheduler = schedulerFactory.getScheduler();
		scheduler.clear();
		MetaEnhance enhance = metaFactory.getEnhance(null);
		if (null != enhance) {
			for (MetaScheduleJob job : enhance.getScheduleJob()) {
				if (job.isEnable()) {
					scheduler.scheduleJob(detail(job), TriggerBuilder.newTrigger().withIdentity(job.getKey(), GROUP)
							.withSchedule(CronScheduleBuilder.cronSchedule(job.getCron())).build());
				}
			}
		}
		scheduler.start();
	}

	/**
	 * Runs the declared job with that key once, now, in this thread.
	 */
	public void runNow(IMetaFactory metaFactory, String key) throws Throwable {
		MetaScheduleJob job = metaFactory.getEnhance(null).getScheduleJob().get(key);
		if (null == job) {
			throw new IllegalArgumentException("未定义的计划任务: " + key);
		}
		run(job.getImpl(), job.getParas());
	}

	private static JobDetail detail(MetaScheduleJob job) {
		JobDataMap data = new JobDataMap();
		data.put("impl", job.getImpl());
		data.put("paras", new HashMap<>(job.getParas()));
		return JobBuilder.newJob(Runner.class).withIdentity(JobKey.jobKey(job.getKey(), GROUP)).usingJobData(data).build();
	}

	static void run(String impl, Map<String, Object> paras) throws Throwable {
		DefaultScheduleJob job = (DefaultScheduleJob) Class.forName(impl).getDeclaredConstructor().newInstance();
		DefaultContext context = ContextBuilder.create();
		try {
			job.doJob(context, new HashMap<>(paras));
			context.commit();
		} catch (Throwable e) {
			context.rollback();
			throw e;
		} finally {
			context.close();
		}
	}

	public static class Runner implements Job {
		@SuppressWarnings("unchecked")
		@Override
		public void execute(JobExecutionContext jec) throws JobExecutionException {
			JobDataMap data = jec.getMergedJobDataMap();
			try {
				run(data.getString("impl"), (Map<String, Object>) data.get("paras"));
			} catch (Throwable e) {
				throw new JobExecutionException(e);
			}
		}
	}
}
