/*
 * Works out how much time a running call may still use, and stops it once any deadline has passed.
 * calcAllocRemainedTime gathers the start records that apply and resolves a TimeoutConfig by
 * matching the service id and each data object path against the configured rules and groups. It
 * then maps each record's type to one of those timeouts to find the earliest end time. SQL
 * execution timeouts of 0 fall back to defaultDbSqlTimeout, which is static state shared by all
 * callers and must be set before lookups for that fallback to take effect.
 */
package com.vellelia.distro.tech.bootsupport.starter.execctl.utils;

import com.vellelia.distro.tech.bootsupport.starter.execctl.config.ExecutionTimeoutControl;
import com.vellelia.distro.tech.bootsupport.starter.execctl.config.dataobject.DataObjectCtrl;
import com.vellelia.distro.tech.bootsupport.starter.execctl.config.dataobject.DataObjectGroup;
import com.vellelia.distro.tech.bootsupport.starter.execctl.config.service.ServiceCtrl;
import com.vellelia.distro.tech.bootsupport.starter.execctl.config.service.ServiceGroup;
import com.vellelia.distro.tech.bootsupport.starter.execctl.exception.ExecTimeoutException;
import com.vellelia.distro.tech.bootsupport.starter.execctl.model.StartTimeObject;
import com.vellelia.distro.tech.bootsupport.starter.execctl.model.TimeoutConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import jodd.util.Wildcard;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class ExecutionControlUtils {

    /**
     * Fallback SQL execution timeout in ms; it stays 0, meaning no limit, until
     * setDefaultDbSqlTimeout is called.
     */
    private static long defaultDbSqlTimeout;

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Static setter, so the value applies to every later lookup; each call replaces the previous
     * value.
     */
    public static void setDefaultDbSqlTimeout(long defaultDbSqlTimeout) {
        ExecutionControlUtils.defaultDbSqlTimeout = defaultDbSqlTimeout;
    }


    /**
     * Returns the milliseconds left before the earliest deadline among the related start records,
     * or 0 when none has a limit. Throws ExecTimeoutException once that deadline is reached.
     * Example: a service starts at 1000 with 5000 ms and a transaction at 2000 with 2000 ms. The
     * deadlines are 6000 and 4000, so at time 3500 it returns 500.
     */
    public static long calcAllocRemainedTime(ExecutionTimeoutControl executionTimeoutControl,
                                             List<StartTimeObject> parallelSTOContainer,
                                             List<StartTimeObject> unParallelSTOContainer,
                                             Stack<String> dataObjectPaths, String serviceId,
                                             String instanceId) {
        // With no related records the loop is skipped and 0 is returned, though the config on the
        // next line is still resolved.
        List<StartTimeObject> startTimeObjects = getReleatedStartTimeObjectList(parallelSTOContainer,
                unParallelSTOContainer, instanceId);
        TimeoutConfig timeoutConfig = getTimeoutConfig(executionTimeoutControl, serviceId, dataObjectPaths);
        if (null != startTimeObjects && startTimeObjects.size() > 0) {
            long minEndTime = 0L;
            List<String> endTimeLogs = new ArrayList<>();
            for (StartTimeObject startTimeObject : startTimeObjects) {
                StartTimeObject.StartTimeObjectType type = startTimeObject.getType();
                String executionPoint = startTimeObject.getExecutionPoint();
                Long timeoutMs = getTimeoutMs(timeoutConfig, type, executionPoint);
                // A timeout of null (no matching rule) or 0 is treated as no limit and is only
                // logged as nolimit.
                if (null != timeoutMs && 0L != timeoutMs) {
                    long startTime = startTimeObject.getStartTime();
                    // Both values are epoch milliseconds here, since the result is compared with
                    // System.currentTimeMillis() below.
                    long endTime = startTime + timeoutMs;

                    endTimeLogs.add(type + "-EndTime:"
                            + DateFormatUtils.format(endTime, DATE_PATTERN));
                    // 0 marks that no deadline has been seen yet, so the first one is taken as is.
                    if (0 == minEndTime) {
                        minEndTime = endTime;
                    } else {
                        minEndTime = Math.min(minEndTime, endTime);
                    }
                } else {
                    endTimeLogs.add(startTimeObject.getType() + "-EndTime:" + "nolimit");
                }
            }
            // When every record was unlimited, minEndTime stays 0 and the method returns 0, so 0
            // here means no limit, not zero time left.
            if (0 != minEndTime) {
                long minTimeoutMs = minEndTime - System.currentTimeMillis();
                // A deadline equal to now already counts as expired; for example, an end of 5000
                // at a current time of 5000 gives 0 and throws.
                if (minTimeoutMs <= 0) {
                    String throwMsg = getThrowExecutionTimeoutMsg(endTimeLogs);
                    throw new ExecTimeoutException(throwMsg);
                }
                return minTimeoutMs;
            }
        }
        return 0L;
    }

    /**
     * Picks the records that bound this call: with a non-blank instanceId, only the first parallel
     * record carrying that id; otherwise every parallel record. All non-parallel records are
     * always added, and the result is never null.
     */
    private static List<StartTimeObject> getReleatedStartTimeObjectList(List<StartTimeObject> parallelSTOContainer,
                                                                        List<StartTimeObject> unParallelSTOContainer,
                                                                        String instanceId) {
        List<StartTimeObject> releatedStartTimeObjects = new ArrayList<>();
        if (null != parallelSTOContainer && parallelSTOContainer.size() > 0) {
            if (!StringUtils.isBlank(instanceId)) {
                for (StartTimeObject startTimeObject : parallelSTOContainer) {
                    if (StringUtils.equals(instanceId, startTimeObject.getInstanceId())) {
                        releatedStartTimeObjects.add(startTimeObject);
                        // Stops at the first match, so a second record with the same instance id
                        // is ignored.
                        break;
                    }
                }
            } else {
                releatedStartTimeObjects.addAll(parallelSTOContainer);
            }
        }
        if (null != unParallelSTOContainer && unParallelSTOContainer.size() > 0) {
            releatedStartTimeObjects.addAll(unParallelSTOContainer);
        }
        return releatedStartTimeObjects;
    }

    /**
     * Service rules run first and data object rules second, so a matching data object overrides
     * the service's SQL execution timeout.
     */
    private static TimeoutConfig getTimeoutConfig(ExecutionTimeoutControl executionTimeoutControl,
                                                  String serviceId, Stack<String> dataObjectPaths) {
        TimeoutConfig timeoutConfig = new TimeoutConfig();
        getTimeoutConfigByService(timeoutConfig, executionTimeoutControl, serviceId);
        getTimeoutConfigByDataObject(timeoutConfig, executionTimeoutControl, dataObjectPaths);
        return timeoutConfig;
    }

    /**
     * Leaves every field null when serviceId is blank or no rule matches; request and transaction
     * timeouts of 0 are copied as is and later read as no limit.
     */
    private static void getTimeoutConfigByService(TimeoutConfig timeoutConfig,
                                                  ExecutionTimeoutControl executionTimeoutControl, String serviceId) {
        ServiceCtrl serviceCtrl = getServiceCtrl(executionTimeoutControl, serviceId);
        if (null != serviceCtrl) {
            long requestTimeoutMs = serviceCtrl.getRequestTimeoutMs();
            long dbTransactionTimeoutMs = serviceCtrl.getDbTransactionTimeoutMs();
            long dbExecutionTimeoutMs = serviceCtrl.getDbExecutionTimeoutMs();
            timeoutConfig.setServiceTimeoutMs(requestTimeoutMs);
            timeoutConfig.setTransactionTimeoutMs(dbTransactionTimeoutMs);
            // Example: a rule with dbExecutionTimeoutMs 0 and defaultDbSqlTimeout 30000 yields
            // 30000.
            if (0 == dbExecutionTimeoutMs) {
                dbExecutionTimeoutMs = defaultDbSqlTimeout;
            }
            timeoutConfig.setDbExectionTimeoutMs(dbExecutionTimeoutMs);
        }
    }

    /**
     * Fills the per-path map and overwrites the SQL execution timeout for each path that matches a
     * rule; an unmatched path adds no map entry, so its records get null, which means no limit.
     */
    private static void getTimeoutConfigByDataObject(TimeoutConfig timeoutConfig,
                                                     ExecutionTimeoutControl executionTimeoutControl,
                                                     Stack<String> dataObjectPaths) {
        if (null != dataObjectPaths && dataObjectPaths.size() > 0) {
            // Stack iterates from bottom to top, so the last matching path pushed sets the final
            // SQL timeout. Example: the service gives 3000, then 'a' matches with 0 and 'a/b' with
            // 500, giving the default and then 500, so 500 remains.
            for (String dataObjectPath : dataObjectPaths) {
                DataObjectCtrl dataObjectCtrl = getDataObjectCtrl(executionTimeoutControl, dataObjectPath);
                if (null != dataObjectCtrl) {
                    long dataObjectTimeoutMs = dataObjectCtrl.getDataObjectTimeoutMs();
                    long dbExecutionTimeoutMs = dataObjectCtrl.getDbExecutionTimeoutMs();
                    Map<String, Long> dataObjectTimeoutMsMap = timeoutConfig.getDataObjectTimeoutMsMap();
                    if (null == dataObjectTimeoutMsMap) {
                        dataObjectTimeoutMsMap = new HashMap<>();
                        timeoutConfig.setDataObjectTimeoutMsMap(dataObjectTimeoutMsMap);
                    }
                    // A dataObjectTimeoutMs of 0 is stored and later read as no limit; a path that
                    // occurs twice just rewrites the same key.
                    dataObjectTimeoutMsMap.put(dataObjectPath, dataObjectTimeoutMs);
                    if (0L == dbExecutionTimeoutMs) {
                        dbExecutionTimeoutMs = defaultDbSqlTimeout;
                    }
                    timeoutConfig.setDbExectionTimeoutMs(dbExecutionTimeoutMs);
                }
            }
        }
    }

    /**
     * Builds for example 'stop execution due to
     * timeout,{NOW:<time>},{<type>-EndTime:<time>},{<type>-EndTime:nolimit}', with one brace group
     * per record in list order.
     */
    private static String getThrowExecutionTimeoutMsg(List<String> endTimeLogs) {
        String msg = "stop execution due to timeout,{NOW:" + DateFormatUtils.format(new Date(), DATE_PATTERN)
                + "}";
        for (String endTimeLog : endTimeLogs) {
            msg += ",{" + endTimeLog + "}";
        }
        return msg;
    }

    /**
     * Maps a record type to its timeout, where null means no rule set it. The null-config and
     * default branches return 0L, which the caller also reads as no limit.
     */
    private static Long getTimeoutMs(TimeoutConfig timeoutConfig, StartTimeObject.StartTimeObjectType type,
                                     String executionPoint) {
        if (null != timeoutConfig) {
            switch (type) {
                case SERVICE:
                    return timeoutConfig.getServiceTimeoutMs();
                case TRANSACTION:
                    return timeoutConfig.getTransactionTimeoutMs();
                case DATAOBJECT:
                    Long dataObjectTimeoutMs=null;
                    Map<String, Long> dataObjectTimeoutMsMap = timeoutConfig.getDataObjectTimeoutMsMap();
                    if (null != dataObjectTimeoutMsMap) {
                        // Looked up by the record's execution point, which must equal the data
                        // object path string exactly for the limit to apply.
                        dataObjectTimeoutMs = dataObjectTimeoutMsMap.get(executionPoint);
                    }
                    return dataObjectTimeoutMs;
                case SQLEXECUTION:
                    return timeoutConfig.getDbExectionTimeoutMs();
                default:
                    break;
            }
        }
        return 0L;
    }

    /**
     * Returns the first rule, in list order, whose merged patterns match serviceId. Returns null
     * when the control is null, the id is blank or nothing matches.
     */
    private static ServiceCtrl getServiceCtrl(ExecutionTimeoutControl executionTimeoutControl, String serviceId) {
        if (null != executionTimeoutControl && !StringUtils.isBlank(serviceId)) {
            List<ServiceCtrl> serviceCtrls = executionTimeoutControl.getServiceCtrls();
            if (null == serviceCtrls) {
                serviceCtrls = new ArrayList<>();
            }
            List<ServiceGroup> serviceGroups = executionTimeoutControl.getServiceGroups();
            if (null == serviceGroups) {
                serviceGroups = new ArrayList<>();
            }
            // Maps group name to patterns; a later group with the same name replaces an earlier
            // one.
            Map<String, List<String>> patternsMap = new HashMap<>();
            for (ServiceGroup serviceGroup : serviceGroups) {
                List<String> mergePatterns = new ArrayList<>();
                String groupName = serviceGroup.getName();
                List<String> patterns = serviceGroup.getPatterns();
                if (null != patterns && patterns.size() > 0) {
                    mergePatterns.addAll(patterns);
                }
                patternsMap.put(groupName, mergePatterns);
            }
            for (ServiceCtrl serviceCtrl : serviceCtrls) {
                String groupName = serviceCtrl.getServiceGroup();
                List<String> mergePatterns = patternsMap.get(groupName);
                // A rule without a (known) group still matches by its own patterns.
                if (null == mergePatterns) {
                    mergePatterns = new ArrayList<>();
                }
                if (null != serviceCtrl.getPatterns()) {
                    mergePatterns.addAll(serviceCtrl.getPatterns());
                }
                // A pattern matches when it equals the id, or when jodd's Wildcard.matchPath
                // accepts the id as a path, where ** can span several path segments.
                for (String pattern : mergePatterns) {
                    if (StringUtils.equals(pattern, serviceId)
                            || Wildcard.matchPath(serviceId, pattern)) {
                        return serviceCtrl;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Same first-match-in-list lookup as getServiceCtrl, applied to a data object path.
     */
    private static DataObjectCtrl getDataObjectCtrl(ExecutionTimeoutControl executionTimeoutControl,
                                                    String dataObjectPath) {
        if (null != executionTimeoutControl && !StringUtils.isBlank(dataObjectPath)) {
            List<DataObjectCtrl> dataObjectCtrls = executionTimeoutControl.getDataObjectCtrls();
            if (null == dataObjectCtrls) {
                dataObjectCtrls = new ArrayList<>();
            }
            List<DataObjectGroup> dataObjectGroups = executionTimeoutControl.getDataObjectGroups();
            if (null == dataObjectGroups) {
                dataObjectGroups = new ArrayList<>();
            }
            Map<String, List<String>> patternsMap = new HashMap<>();
            for (DataObjectGroup dataObjectGroup : dataObjectGroups) {
                List<String> mergePatterns = new ArrayList<>();
                String groupName = dataObjectGroup.getName();
                List<String> patterns = dataObjectGroup.getPatterns();
                if (null != patterns) {
                    mergePatterns.addAll(patterns);
                }
                patternsMap.put(groupName, mergePatterns);
            }
            for (DataObjectCtrl dataObjectCtrl : dataObjectCtrls) {
                String groupName = dataObjectCtrl.getDataObjectGroup();
                List<String> mergePatterns = patternsMap.get(groupName);
                // A rule without a (known) group still matches by its own patterns.
                if (null == mergePatterns) {
                    mergePatterns = new ArrayList<>();
                }
                if (null != dataObjectCtrl.getPatterns()) {
                    mergePatterns.addAll(dataObjectCtrl.getPatterns());
                }
                // Here plain Wildcard.match is used, so * and ? apply to the whole string without
                // path segment handling.
                for (String pattern : mergePatterns) {
                    if (StringUtils.equals(pattern, dataObjectPath)
                            || Wildcard.match(dataObjectPath, pattern)) {
                        return dataObjectCtrl;
                    }
                }
            }
            return null;
        }
        return null;
    }
}
