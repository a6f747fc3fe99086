/*
 * Keeps per-thread state for computing remaining execution time: the current service id, a stack
 * of data-object paths being processed, and two lists of start-time records split by their
 * parallel flag. init must run on a thread before pushes and additions take effect, because those
 * silently do nothing when the thread-local containers are absent; reset removes all four values.
 * allocRemainedTime passes this state, together with the static timeout configuration shared by
 * all threads, to ExecutionControlUtils.
 */
package com.vellelia.distro.tech.bootsupport.starter.execctl;

import com.vellelia.distro.tech.bootsupport.starter.execctl.config.ExecutionTimeoutControl;
import com.vellelia.distro.tech.bootsupport.starter.execctl.exception.ExecTimeoutException;
import com.vellelia.distro.tech.bootsupport.starter.execctl.model.StartTimeObject;
import com.vellelia.distro.tech.bootsupport.starter.execctl.utils.ExecutionControlUtils;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.ServiceIdPartsUtil;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.IServiceContext;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ExecutionTimeoutManager {
	
	/**
	 * Each thread sees its own values; a pooled thread keeps them until reset, so init and reset
	 * should be paired around each unit of work.
	 */
	private static ThreadLocal<String> tl_serviceId = new ThreadLocal<>();
	private static ThreadLocal<Stack<String>> tl_dataObjectPaths = new ThreadLocal<>();
	private static ThreadLocal<List<StartTimeObject>> tl_parallelSTOContainer = new ThreadLocal<>();
	private static ThreadLocal<List<StartTimeObject>> tl_unParallelSTOContainer = new ThreadLocal<>();
	
	private static ExecutionTimeoutControl executionTimeoutControl;
	public static void setExecutionTimeoutControl(ExecutionTimeoutControl executionTimeoutControl) {
		ExecutionTimeoutManager.executionTimeoutControl = executionTimeoutControl;
	}
	
	/**
	 * Replaces any existing containers with empty ones but leaves the service id untouched.
	 */
	public static void init() {
		Stack<String> dataObjectInstanceIds = new Stack<String>();
		tl_dataObjectPaths.set(dataObjectInstanceIds);
		List<StartTimeObject> parallelSTOContainer = new ArrayList<StartTimeObject>();
		tl_parallelSTOContainer.set(parallelSTOContainer);
		List<StartTimeObject> unParallelSTOContainer = new ArrayList<StartTimeObject>();
		tl_unParallelSTOContainer.set(unParallelSTOContainer);
	}
	
	public static void reset() {
		tl_serviceId.remove();
		tl_dataObjectPaths.remove();
		tl_parallelSTOContainer.remove();
		tl_unParallelSTOContainer.remove();
	}
	
	public static void enterService(IServiceContext serviceContext, Map<String, Object> args) throws Throwable {
		 // Any exception from deriving the id propagates before the thread state is changed.
		 String serviceId = ServiceIdPartsUtil.patchServiceId(serviceContext, args);
		 enterService(serviceId);
	}
	
	static void enterService(String serviceId) {
		// Not nested: entering a second service overwrites the first, and exitService clears the
		// id completely.
		tl_serviceId.set(serviceId);
	}
	
	public static void exitService() {
		tl_serviceId.remove();
	}
	
	/**
	 * 进入DataObject对象
	 * @param dataObject
	 */
	public static String enterDataObject(MetaDataObject dataObject) {
		// Builds a path of the form "projectKey/key", for example "P1/Order".
		String dataObjectPath = dataObject.getProjectKey() + "/" + dataObject.getKey();
		return enterDataObject(dataObjectPath);
	}
	
	/**
	 * 传入dataObjectPath的方法
	 * @param dataObjectPath
	 * @return
	 */
	static  String enterDataObject(String dataObjectPath) {
		pushDataObjectPath(dataObjectPath);
		return dataObjectPath;
	}
	
	public static void exitDataObject() {
		// On an empty or missing stack the pop yields "" and the result is ignored, so an
		// unmatched exit does nothing.
		popDataObjectPath();
	}
	

	/**
	 * 获取与document对象相匹配的非平行开始时间对象
	 * @param doc
	 * @return
	 */
	public static StartTimeObject getStartTimeObject(Document doc) {
		// The instance id is stored in the document's expand data under the StartTimeObject class
		// name; when it is absent, "" is used, which matches only a record whose instance id
		// equals "".
		String dataObjectInstanceId = null == doc.getExpandData(StartTimeObject.class.getName()) ? "" : (String)doc.getExpandData(StartTimeObject.class.getName());
		List<StartTimeObject> startTimeObjects = tl_unParallelSTOContainer.get();
		if (null != startTimeObjects && startTimeObjects.size() > 0) {
			// Searching from the newest record back returns the most recently added one for that
			// id; only non-parallel records are considered.
			for (int i = startTimeObjects.size()-1; i >= 0; i--) {
				StartTimeObject startTimeObject = startTimeObjects.get(i);
				String instanceId = startTimeObject.getInstanceId();
				if (dataObjectInstanceId.equals(instanceId)) {
					return startTimeObject;
				}
			}
		}
		return null;
	}
	
	/**
	 * 添加开始时间对象
	 * @param startTimeObject
	 */
	public static void addStartTimeObject(StartTimeObject startTimeObject) {
		if (null == startTimeObject) {
			return;
		}
		List<StartTimeObject> startTimeObjects;
		// The parallel flag picks the list, so removal finds the record only if the flag is
		// unchanged.
		if (startTimeObject.isParallel()) {
			startTimeObjects = tl_parallelSTOContainer.get();
		} else {
			startTimeObjects = tl_unParallelSTOContainer.get();
		}
		if (null != startTimeObjects) {
			// No duplicate check: adding the same record twice stores it twice, and each
			// removeStartTimeObject call removes only the first equal entry.
			startTimeObjects.add(startTimeObject);
		}
		
	}
	
	public static void removeStartTimeObject(StartTimeObject startTimeObject) {
		if (null == startTimeObject) {
			return;
		}
		List<StartTimeObject> startTimeObjects;
		if (startTimeObject.isParallel()) {
			startTimeObjects = tl_parallelSTOContainer.get();
		} else {
			startTimeObjects = tl_unParallelSTOContainer.get();
		}
		if (null != startTimeObjects) {
			startTimeObjects.remove(startTimeObject);
		}
	}
	
	public static long allocRemainedTime() throws ExecTimeoutException {
		return allocRemainedTime(null);
	}
	
	/**
	 * 获取由指定的instanceId开始的剩余执行时间
	 * @param instanceId
	 *            可为null
	 * @return
	 * @throws ExecTimeoutException
	 */
	public static long allocRemainedTime(String instanceId) throws ExecTimeoutException {
		// The live lists and stack are passed, and any of them is null if init has not run on this
		// thread.
		return ExecutionControlUtils.calcAllocRemainedTime(executionTimeoutControl, tl_parallelSTOContainer.get(), tl_unParallelSTOContainer.get(), tl_dataObjectPaths.get(), tl_serviceId.get(), instanceId);
	}
	
	private static void pushDataObjectPath(String dataObjectPath) {
		Stack<String> dataObjectPaths = tl_dataObjectPaths.get();
		if (null != dataObjectPaths) {
			dataObjectPaths.push(dataObjectPath);
		}
	}
	
	private static String popDataObjectPath() {
		// "" is returned when the stack is missing or empty.
		String dataObjectPath = "";
		Stack<String> dataObjectPaths = tl_dataObjectPaths.get();
		if (null != dataObjectPaths && dataObjectPaths.size() > 0) {
			dataObjectPath = dataObjectPaths.pop();
		}
		return dataObjectPath;
	}

}
