/*
 * Stand-in (stubs/) for the Yigo platform's DefaultScheduleJob: a job an Enhance ScheduleJob entry
 * names; QuartzManager runs it on its cron expression in a fresh context (committed when it ends
 * without error, else rolled back).
 */
package com.vellelia.yigo.mid.schedule;

import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.Map;

public abstract class DefaultScheduleJob {

	public abstract void doJob(DefaultContext context, Map<String, Object> arguments) throws Throwable;
}
