/*
 * Records one access-log entry around each platform service call. preProcess stamps the start
 * time, arguments, trace ids and form facts into an AccessLogVO, then runs the ServiceLoader
 * preparers. postProcess or errorProcess then adds the cost time, the result, the operator and the
 * document facts, and runs the providers. AccessLogRuleRegister then decides whether
 * AccessLogServiceUtil.saveAccessLog receives the record. finalProcess releases the record. The
 * preparer and provider lists are static and shared by every instance. preProcess, postProcess and
 * errorProcess each catch Throwable and only log it.
 */
package com.vellelia.distro.prod.components.accesslog.support.filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.distro.prod.components.accesslog.api.intf.IAccessLogPreparer;
import com.vellelia.distro.prod.components.accesslog.api.intf.IExtContextInfoProvider;
import com.vellelia.distro.prod.components.accesslog.api.proxy.AccessLogRuleRegister;
import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogContext;
import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogVO;
import com.vellelia.distro.prod.components.accesslog.api.util.AccessLogUtil;
import com.vellelia.distro.prod.components.accesslog.support.config.AccessLogConfig;
import com.vellelia.distro.prod.components.accesslog.support.util.AccessLogServiceUtil;
import com.vellelia.distro.tech.commons.basis.trace.TraceUtil;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.IServiceContext;
import com.vellelia.yigo.mid.service.IServiceFilter;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one access-log record per service call. A new filter is made for every call, so the
 * record lives in the instance from preProcess to postProcess/errorProcess. Nothing here throws
 * into the business call.
 */
public class AccessLogServiceFilter implements IServiceFilter {
	private static final Logger log = LoggerFactory.getLogger(AccessLogServiceFilter.class);

	/**
	 * Stored as serviceResult: 1 after a normal return, -1 when errorProcess runs.
	 */
	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_ERROR = -1;

	/**
	 * Loaded from the ServiceLoader entries by the first constructor that finds preparers null;
	 * every later instance reuses them.
	 */
	private static List<IAccessLogPreparer> preparers;
	private static List<IExtContextInfoProvider> providers;

	/**
	 * Built in preProcess and cleared in finalProcess, so postProcess and errorProcess rely on
	 * preProcess having run first on this instance. If preProcess fails before the record exists,
	 * the later steps throw and only log.
	 */
	private AccessLogVO vo;
	private long startTime;

	public AccessLogServiceFilter() {
		if (null == preparers) {
			List<IAccessLogPreparer> preparerList = new ArrayList<>();
			ServiceLoader.load(IAccessLogPreparer.class).forEach(preparerList::add);
			List<IExtContextInfoProvider> providerList = new ArrayList<>();
			ServiceLoader.load(IExtContextInfoProvider.class).forEach(providerList::add);
			// providers is assigned before preparers because a non-null preparers is the only test
			// for both lists being loaded.
			providers = providerList;
			preparers = preparerList;
		}
	}

	@Override
	public void preProcess(IServiceContext context, Map<String, Object> args) {
		try {
			// Taken first, so costTime also covers the preparers that run below, not only the
			// business call.
			startTime = System.currentTimeMillis();
			vo = new AccessLogVO();
			vo.setOptTime(new Date(startTime));
			// Objects.toString with "" stores a missing argument as an empty string rather than
			// the text "null".
			vo.setService(Objects.toString(args.get("service"), ""));
			vo.setServiceCmd(Objects.toString(args.get("cmd"), ""));
			vo.setEntryPath(Objects.toString(args.get("entryPath"), ""));
			vo.setServiceArgs(toJson(args));
			// Read from the Sys_Opt key of the headinfos argument. A missing headinfos or a
			// missing key gives "".
			vo.setOptKey(getHeadInfo(args, "Sys_Opt"));
			vo.setTraceId(TraceUtil.getTraceId());
			vo.setSpanId(TraceUtil.getSpanId());
			vo.setParentSpanId(TraceUtil.getParentSpanId());
			// The formKey argument wins. The context's form key is used only when the argument is
			// blank.
			vo.setFormKey(Objects.toString(args.get("formKey"), ""));
			if (context instanceof DefaultContext) {
				DefaultContext ctx = (DefaultContext) context;
				if (StringUtils.isBlank(vo.getFormKey())) {
					vo.setFormKey(StringUtils.defaultString(ctx.getFormKey()));
				}
				// Without a form key no meta form is looked up, and formCaption and formType stay
				// unset.
				MetaForm metaForm = StringUtils.isBlank(vo.getFormKey()) ? null
						: ctx.getVE().getMetaFactory().getMetaForm(vo.getFormKey());
				if (null != metaForm) {
					vo.setFormCaption(metaForm.getCaption());
					vo.setFormType(String.valueOf(metaForm.getFormType()));
				}
			}
			// Runs each preparer whose support accepts this call, in ServiceLoader order.
			for (IAccessLogPreparer preparer : preparers) {
				if (preparer.support(context, args)) {
					preparer.doPrepare(context, args);
				}
			}
		} catch (Throwable e) {
			log.error("access log preProcess error:" + e.getMessage(), e);
		}
	}

	@Override
	public void postProcess(IServiceContext context, Map<String, Object> args) {
		try {
			// Filled before the rule check, so the rule can judge on cost time, result, operator
			// and document facts.
			fillResult(context, args, RESULT_SUCCESS);
			if (AccessLogRuleRegister.getInstance().matchLog(context, args, vo)) {
				AccessLogServiceUtil.saveAccessLog(newAccessLogContext(context, null));
			}
		} catch (Throwable e) {
			log.error("access log postProcess error:" + e.getMessage(), e);
		}
	}

	@Override
	public void errorProcess(IServiceContext context, Map<String, Object> args, Throwable ex) {
		try {
			fillResult(context, args, RESULT_ERROR);
			// String.valueOf gives the exception's toString, normally its class name followed by
			// its message.
			vo.setOptDesc(String.valueOf(ex));
			// The caller lookup gets the service and command as one dotted name; for example,
			// service "S" with cmd "c" gives "S.c".
			vo.setErrorFile(AccessLogUtil.getCaller(vo.getService() + "." + vo.getServiceCmd(), ex.getStackTrace()));
			if (AccessLogRuleRegister.getInstance().matchLogError(context, args, vo)) {
				AccessLogServiceUtil.saveAccessLog(newAccessLogContext(context, ex));
			}
		} catch (Throwable e) {
			log.error("access log errorProcess error:" + e.getMessage(), e);
		}
	}

	@Override
	public void finalProcess(IServiceContext context, Map<String, Object> args) {
		// The record is not reused. Any saved AccessLogContext keeps its own reference to it.
		vo = null;
	}

	/**
	 * Adds no security check of its own.
	 */
	@Override
	public void checkSecurity(IServiceContext context, Map<String, Object> args) {
	}

	@Override
	public int getOrder() {
		return 990;
	}

	/**
	 * ex is null for a successful call.
	 */
	private AccessLogContext newAccessLogContext(IServiceContext context, Throwable ex) {
		AccessLogContext accessLogContext = new AccessLogContext();
		accessLogContext.setServiceContext(context);
		accessLogContext.setAccessLogVO(vo);
		accessLogContext.setThrowable(ex);
		return accessLogContext;
	}

	/**
	 * Cost time, result code, the operator (read after the call, so a login names the user it
	 * logged in) and the facts of the document the call worked on, then the registered
	 * IExtContextInfoProviders.
	 */
	private void fillResult(IServiceContext context, Map<String, Object> args, int result) {
		// Milliseconds since preProcess stamped startTime.
		vo.setCostTime(System.currentTimeMillis() - startTime);
		vo.setServiceResult(result);
		if (context instanceof DefaultContext) {
			// The operator is read after the call. A null user id leaves any operatorId already
			// set, for example by a preparer, unchanged.
			if (null != ((DefaultContext) context).getEnv().getUserID()) {
				vo.setOperatorId(((DefaultContext) context).getEnv().getUserID());
			}
			fillDocument((DefaultContext) context);
		}
		// Providers run last, so they see every value filled above and may overwrite any of them.
		for (IExtContextInfoProvider provider : providers) {
			if (provider.support(context, args, vo)) {
				provider.handleExtContextArgs(context, args, vo);
			}
		}
	}

	private void fillDocument(DefaultContext ctx) {
		Document doc = ctx.getDocument();
		// With no document or no data object, no document facts are recorded.
		if (null == doc || null == doc.getMetaDataObject()) {
			return;
		}
		MetaDataObject metaDataObject = doc.getMetaDataObject();
		vo.setDataKey(metaDataObject.getKey());
		vo.setDataName(metaDataObject.getCaption());
		vo.setDocOId(doc.getOID());
		vo.setDocIsNew(doc.isNew() ? 1 : 0);
		// Without a main table, the key, name, OID and new flag are still set, but the number and
		// status stay unset.
		if (null == metaDataObject.getMainTable()) {
			return;
		}
		DataTable mainTable = doc.get(metaDataObject.getMainTable().getKey());
		// Dictionary number columns apply when the data object is a dictionary or the form is
		// listed in dictContainerFormKeys.
		boolean isDict = AccessLogServiceUtil.isDictMetaDataObject(metaDataObject)
				|| AccessLogConfig.getDictContainerFormKeys().contains(vo.getFormKey());
		// If none of the columns is found, the number is "".
		vo.setDocNo(AccessLogServiceUtil.tryGetStringValue(mainTable, AccessLogServiceUtil.getDocNoColumns(isDict), ""));
		String status = AccessLogServiceUtil.tryGetStringValue(mainTable, AccessLogConfig.getDocStatusColumns(), "0");
		// isNumeric accepts only digits, so values such as "-1" or "" leave docStatus unset.
		if (StringUtils.isNumeric(status)) {
			// A digit string beyond int range makes parseInt throw. The calling step catches and
			// logs that error, so the record is not saved.
			vo.setDocStatus(Integer.parseInt(status));
		}
	}

	/**
	 * Arguments that JSON cannot write are kept as their plain text.
	 */
	private static String toJson(Map<String, Object> args) {
		try {
			return JSON.toJSONString(args);
		} catch (Throwable e) {
			return String.valueOf(args);
		}
	}

	private static String getHeadInfo(Map<String, Object> args, String key) {
		// A call without headinfos yields "".
		if (null == args.get("headinfos")) {
			return "";
		}
		// headinfos is parsed from its string form. Text that is not JSON throws, and preProcess
		// catches that, leaving the later fields unset and the preparers not run.
		JSONObject headInfos = JSONObject.parseObject(args.get("headinfos").toString());
		return StringUtils.defaultString(headInfos.getString(key));
	}
}
