/*
 * Checks the HTTP trace filter and the system snapshot. The filter sets a trace id only while the
 * chain runs. It takes that id from the x-b3-traceid header first, then from Sys_Opt_ID in the
 * headinfos parameter, and otherwise makes a new 16-character id. The snapshot is taken inside one
 * filtered request. It must list another request still in flight, with that request's own trace
 * id, leave out the asking request, and list a running Quartz job. Two static latches order the
 * threads: JOB_RUNNING signals that the job has started, and RELEASE frees both the blocked job
 * and the blocked request.
 */
package com.vellelia.distro.tech.yigosupport.extension.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.distro.tech.commons.basis.trace.TraceUtil;
import com.vellelia.distro.tech.yigosupport.extension.filter.TracePrepareFilter;
import com.vellelia.distro.tech.yigosupport.extension.system.dto.SystemInfoDTO;
import com.vellelia.yigo.mid.scheduler.QuartzManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.FilterChain;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Trace ids of the HTTP filter (037 TraceUtil through 041 TracePrepareFilter) and the
 * system snapshot (041 SystemInfoService).
 */
class SystemInfoAndTraceTest {

	/**
	 * Single-use and static: once counted down, every later await returns at once.
	 */
	private static final CountDownLatch RELEASE = new CountDownLatch(1);
	private static final CountDownLatch JOB_RUNNING = new CountDownLatch(1);

	/** A job that stays running until the test lets it go. */
	public static class BlockingJob implements Job {
		@Override
		public void execute(JobExecutionContext context) {
			// Signals before blocking, so the test knows the job is still executing when it takes
			// the snapshot.
			JOB_RUNNING.countDown();
			try {
				// The 10 second limit ends the job even if the test never releases it.
				RELEASE.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Records the trace id visible inside the chain; the null check then shows that the filter
	 * clears it on this thread once the chain returns.
	 */
	private static String traceIdSeenBy(MockHttpServletRequest req) throws Exception {
		List<String> seen = new ArrayList<>();
		new TracePrepareFilter().doFilter(req, new MockHttpServletResponse(), (rq, rs) -> seen.add(TraceUtil.getTraceId()));
		assertNull(TraceUtil.getTraceId());
		return seen.get(0);
	}

	@Test
	void traceIdFromHeaderThenHeadInfosElseNew() throws Exception {
		MockHttpServletRequest both = new MockHttpServletRequest("POST", "/servlet");
		both.addHeader("x-b3-traceid", "from-header");
		both.setParameter("headinfos", "{\"Sys_Opt_ID\":\"from-headinfos\"}");
		// When both sources are present, the header wins over headinfos.
		assertEquals("from-header", traceIdSeenBy(both));

		MockHttpServletRequest headInfos = new MockHttpServletRequest("POST", "/servlet");
		headInfos.setParameter("headinfos", "{\"Sys_Opt_ID\":\"from-headinfos\"}");
		assertEquals("from-headinfos", traceIdSeenBy(headInfos));

		String first = traceIdSeenBy(new MockHttpServletRequest("GET", "/"));
		String second = traceIdSeenBy(new MockHttpServletRequest("GET", "/"));
		// Ids made by the filter are 16 characters long and differ between requests.
		assertEquals(16, first.length());
		assertNotEquals(first, second);
	}

	@Test
	void snapshotListsOtherRequestsWithTheirOwnTraceIdsAndRunningJobs() throws Exception {
		// Reads QuartzManager's private schedulerFactory by reflection, so the job runs on the
		// scheduler that QuartzManager holds.
		SchedulerFactory sf = (SchedulerFactory) FieldUtils.readField(QuartzManager.getInstance(), "schedulerFactory", true);
		Scheduler scheduler = sf.getScheduler();
		// The scheduler must be started for the startNow trigger to fire.
		scheduler.start();
		scheduler.scheduleJob(JobBuilder.newJob(BlockingJob.class).withIdentity("foundation-blocking", "test").build(),
				TriggerBuilder.newTrigger().startNow().build());

		CountDownLatch slowRunning = new CountDownLatch(1);
		MockHttpServletRequest slow = new MockHttpServletRequest("POST", "/slow");
		slow.addHeader("x-b3-traceid", "trace-of-slow");
		// The slow request runs on its own thread, so its trace id is set there while the test
		// thread handles the asking request.
		Thread other = new Thread(() -> {
			try {
				new TracePrepareFilter().doFilter(slow, new MockHttpServletResponse(), (rq, rs) -> {
					slowRunning.countDown();
					try {
						RELEASE.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		other.start();
		// Both must be running before the snapshot, or it could miss them; each wait is limited to
		// 5 seconds.
		assertTrue(slowRunning.await(5, TimeUnit.SECONDS));
		assertTrue(JOB_RUNNING.await(5, TimeUnit.SECONDS));

		MockHttpServletRequest asking = new MockHttpServletRequest("GET", "/app-server-info");
		asking.addHeader("x-b3-traceid", "trace-of-asking");
		List<SystemInfoDTO> infos = new ArrayList<>();
		// Taking the snapshot inside the chain keeps the asking request in flight, which is what
		// the exclusion check relies on.
		FilterChain snapshot = (rq, rs) -> infos.add(new SystemInfoService().getSystemInfo());
		new TracePrepareFilter().doFilter(asking, new MockHttpServletResponse(), snapshot);
		// Releases the job and the slow request only after the snapshot, then joins the thread so
		// it has finished before the assertions.
		RELEASE.countDown();
		other.join();
		scheduler.deleteJob(new org.quartz.JobKey("foundation-blocking", "test"));

		SystemInfoDTO info = infos.get(0);
		String listed = info.getCurrentRequests().toString();
		assertTrue(listed.contains("/slow, 请求方法: POST, TraceID: trace-of-slow]"), listed);
		assertFalse(listed.contains("/app-server-info") || listed.contains("trace-of-asking"), listed);
		assertTrue(info.getExecutingQuartzJobs().toString().contains("foundation-blocking"));
	}
}
