/*
 * Assembles a runtime status snapshot: the platform and ERP version strings, the HTTP requests
 * still in flight, and the Quartz jobs currently running. getSystemInfo calls the four collectors
 * in turn and copies their results into a SystemInfoDTO. Request data comes from
 * SystemRequestHolder, and job data comes from the scheduler behind QuartzManager, reached by
 * reflection. The ERP version comes from a class loaded by name, so the service still runs when
 * that class is absent. Each collector returns formatted strings rather than raw objects.
 */
package com.vellelia.distro.tech.yigosupport.extension.system;

import com.vellelia.distro.tech.commons.basis.trace.TraceUtil;
import com.vellelia.distro.tech.yigosupport.extension.system.dto.SystemInfoDTO;
import com.vellelia.distro.tech.yigosupport.extension.system.request.SystemRequestHolder;
import com.vellelia.yes.mid.ver.SystemInfo;
import com.vellelia.yigo.mid.scheduler.QuartzManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;

public class SystemInfoService {

  /**
   * 获取当前系统信息
   */
  public SystemInfoDTO getSystemInfo() {
    // A fresh DTO is built on each call, and none of the collector calls below is guarded, so an
    // exception from any one of them aborts the whole snapshot.
    SystemInfoDTO info = new SystemInfoDTO();
    info.setYigoVersion(getYigoVersion());
    info.setErpVersion(getErpVersion());
    info.setCurrentRequests(getRequests());
    info.setExecutingQuartzJobs(getExecutingJobs());
    return info;
  }

  /**
   * 获取当前正在执行的请求地址
   */
  public List<String> getRequests() {
    // The request serving this call is fetched first so that it can be left out of the list below.
    HttpServletRequest curHttpReq = SystemRequestHolder.getCurrentRequest();
    Map<String, HttpServletRequest> currentRequests = SystemRequestHolder.getAliveRequests();
    List<String> requestStrList = new ArrayList<>();
    for (Map.Entry<String, HttpServletRequest> httpServletRequestEntry : currentRequests.entrySet()) {
      HttpServletRequest request = httpServletRequestEntry.getValue();
      // This is an identity comparison: only the very same request object is skipped, so the
      // caller's own status query is not reported as a running request.
      if (request != curHttpReq) {
        String requestURI = request.getRequestURI();
        String requestMethod = request.getMethod();
        // The trace ID is read as a request attribute; if it was never set, String.format prints
        // it as null.
        String requestMsg = String.format("[正在执行的请求: %s, 请求方法: %s, TraceID: %s]", requestURI, requestMethod,
            request.getAttribute(TraceUtil.X_B3_TRACEID));
        requestStrList.add(requestMsg);
      }
    }
    return requestStrList;
  }

  /**
   * 获取当前正在执行的 Job
   */
  public List<String> getExecutingJobs() {
    // QuartzManager keeps its scheduler factory in a private field named schedulerFactory, so
    // FieldUtils reads it with forced access; the scheduler obtained from it is then queried for
    // its running jobs.
    try {
      // 获取 QuartzManager 实例--调度器工厂
      QuartzManager quartzManager = QuartzManager.getInstance();
      // 利用反射获取 schedulerFactory 属性
      org.quartz.SchedulerFactory schedulerFactory = (SchedulerFactory) FieldUtils.readField(quartzManager,
          "schedulerFactory", true);
      // 获取实际调度器
      org.quartz.Scheduler scheduler = schedulerFactory.getScheduler();
      return getExecutingJobMsgsStr(scheduler);
    } catch (SchedulerException | IllegalAccessException e) {
      // Checked scheduler and reflection failures are rethrown unchecked, so getSystemInfo sees a
      // RuntimeException with the cause attached.
      throw new RuntimeException(e);
    }
  }

  private List<String> getExecutingJobMsgsStr(Scheduler scheduler) throws SchedulerException {
    List<String> jobMsgs = new ArrayList<>();
    // One message is produced per job the scheduler reports as executing at this moment; an empty
    // list means nothing is running.
    for (JobExecutionContext currentlyExecutingJob : scheduler.getCurrentlyExecutingJobs()) {
      String jobMsg = getJobMsgsStr(currentlyExecutingJob);
      jobMsgs.add(jobMsg);
    }
    return jobMsgs;
  }

  private static String getJobMsgsStr(JobExecutionContext currentlyExecutingJob) {
    String jobName = currentlyExecutingJob.getJobDetail().getKey().getName();
    String jobGroup = currentlyExecutingJob.getJobDetail().getKey().getGroup();
    Date scheduledFireTime = currentlyExecutingJob.getScheduledFireTime();
    // Runtime is measured from the scheduled fire time, not the actual start, so a job scheduled
    // 1500 ms ago that started late still reports 1500 ms.
    long jobRunTime = Duration.between(scheduledFireTime.toInstant(), new Date().toInstant()).toMillis();
    return String.format("[正在执行的 Job 名称: %s, 分组: %s, 运行时间: %d 毫秒]", jobName, jobGroup, jobRunTime);
  }

  private String getErpVersion() {
    try {
      // Loading the class by name lets this code run without that class; when it is missing, the
      // result is UNKNOWN instead of an error.
      Class<?> clazz = Class.forName("com.vellelia.yes.util.ProjectSystemInfoUtil");
      Method getVersionMethod = clazz.getMethod("getVersion");
      Method getBuildIDMethod = clazz.getMethod("getBuildID");
      Method getBuildRevisionMethod = clazz.getMethod("getBuildRevision");
      // The null target means these methods are invoked as static methods.
      String version = (String) getVersionMethod.invoke(null);
      String buildId = (String) getBuildIDMethod.invoke(null);
      String revision = (String) getBuildRevisionMethod.invoke(null);
      // The three values are joined with @; for example, version 1.0, build 42 and revision 7 give
      // 1.0@42@7.
      return version + "@" + buildId + "@" + revision;
    } catch (ClassNotFoundException e) {
      return "UNKNOWN";
    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
      // Once the class is found, a missing method or a failing call is a hard error and is wrapped
      // unchecked.
      throw new RuntimeException(e);
    }
  }

  private String getYigoVersion() {
    // Only the version and build ID are used, for example 2.1@300, unlike the three-part ERP
    // string.
    return SystemInfo.getVersion() + "@" + SystemInfo.getBuildID();
  }


}
