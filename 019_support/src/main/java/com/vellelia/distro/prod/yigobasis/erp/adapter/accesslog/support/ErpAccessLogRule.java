/*
 * Decides whether a service call gets an access-log record, for both normal and failed calls, and
 * only when the service context is a DefaultContext. Both entry points run the same check in a
 * fixed order: login or logout commands, then any entry path, then metadata for the request's form
 * key. The metadata checks look at form operations, then referenced operations, then grid-cell
 * buttons, then component buttons, and the first one that matches decides. Operation flags are
 * cached per form in a static map that is built lazily and shared by all instances.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.accesslog.support;

import com.vellelia.yes.log.LogSvr;
import com.vellelia.yigo.meta.base.AbstractMetaObject;
import com.vellelia.yigo.meta.base.KeyPairCompositeObject;
import com.vellelia.yigo.meta.commondef.MetaOperation;
import com.vellelia.yigo.meta.commondef.MetaOperationCollection;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.meta.form.component.control.properties.MetaButtonProperties;
import com.vellelia.yigo.meta.util.MetaUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.IServiceContext;
import com.vellelia.yigoee.components.accesslog.api.intf.IAccessLogContext;
import com.vellelia.yigoee.components.accesslog.api.intf.IMatchRule;
import com.vellelia.yigoee.components.accesslog.api.struc.AccessLogVO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class ErpAccessLogRule implements IMatchRule{
	
	/**
	 * Maps the context's form key to a map of operation key to need-log flag; entries are only
	 * added, through putIfAbsent, so the first map built for a form is the one kept.
	 */
	private static final Map<String, Map<String,Boolean>> FORM_OPT_MAP = new ConcurrentHashMap<>(); 

	@Override
	public boolean matchLog(IAccessLogContext context) {
		IServiceContext sc = context.getServiceContext();
		if (sc instanceof DefaultContext) {
			try {
				return isNeedAccessLog((DefaultContext) sc, context.getAccessLogVO());
			} catch (Throwable throwable) {
				// 这里不能再抛出异常,防止写日志异常导致业务异常
				LogSvr.getInstance().error("accesslog match error...", throwable);
			}
		}
			
		return false;
	}

	@Override
	public boolean matchLogError(IAccessLogContext context, Throwable error) {
		IServiceContext sc = context.getServiceContext();
		if (sc instanceof DefaultContext) {
			try {
				return isNeedAccessLog((DefaultContext) sc, context.getAccessLogVO());

			} catch (Throwable throwable) {
				// 这里不能再抛出异常,防止写日志异常导致业务异常
				LogSvr.getInstance().error("accesslog match error...", throwable);
			}
		}

		return false;
	}

	/**
	 * Login and logout also stamp the operation type and display name onto the VO before
	 * returning, so callers see those fields filled in.
	 */
	private Boolean isNeedAccessLog(DefaultContext ctx ,AccessLogVO vo)throws Throwable {
		String serviceCmd = vo.getServiceCmd();
		
		// 判断是否为登录注销
		if ("login".equalsIgnoreCase(serviceCmd)) {
			vo.setOptType("Login");
			vo.setOptName("登录");
			return true;
		} else if ("logout".equalsIgnoreCase(serviceCmd)) {
			vo.setOptType("Logout");
			vo.setOptName("注销");
			return true;
		}
		
		// 判断操作命令是否标记保存日志
		if (StringUtils.isNotBlank(vo.getEntryPath())) {
			return true;
		}
		// 判断点击的按钮是否标记为需要保存日志
		if (StringUtils.isNotBlank(vo.getFormKey())) {
			MetaForm metaForm = ctx.getVE().getMetaFactory().getMetaForm(vo.getFormKey());
			// The checks short-circuit in this order, so a false flag from one source does not
			// stop the later sources from matching; an unknown form gives false.
			if (null != metaForm && (
					matchMetaOperation(ctx,vo,metaForm) || 
					matchMetaRefOperation(ctx,vo,metaForm) || 
					matchMetaButtonGridCell(vo,metaForm) || 
					matchMetaButtonComponent(vo,metaForm))) {
				return true;
			}
		}
		return false;
	}

	
	
	private Boolean  matchMetaOperation(DefaultContext ctx ,AccessLogVO vo ,MetaForm metaForm) {
		String formKey = ctx.getFormKey();
		String optKey = vo.getOptKey();
		MetaOperationCollection metaOperationCollection = metaForm.getOperationCollection();
		// The cache is keyed by the context's form key, while the flags come from the form found
		// through the VO's form key.
		if(null != formKey && null != optKey) {
			// Two threads may both build the map; putIfAbsent keeps whichever is stored first.
			if(null == FORM_OPT_MAP.get(formKey) && null != metaOperationCollection) {
				this.initFormOptMap(formKey,metaOperationCollection);
			}
			// If the operation key is not cached, this returns false and the referenced-operation
			// check is tried next.
			if(null != FORM_OPT_MAP.get(formKey) && null != FORM_OPT_MAP.get(formKey).get(optKey)) {
				return FORM_OPT_MAP.get(formKey).get(optKey);
			}	
		}
		return false;
	}
	
	private void initFormOptMap(String formKey,MetaOperationCollection metaItem) {
		Map<String,Boolean> optMap = new ConcurrentHashMap<>();
		this.collectFormOpts(optMap, metaItem);
		// An empty map is not stored, so a form with no operations is scanned again on every call.
		if(!optMap.isEmpty()) {
			FORM_OPT_MAP.putIfAbsent(formKey, optMap);
		}
	}

	/**
	 * Recurses into nested collections to flatten them into one map; a key seen twice keeps its
	 * last flag.
	 */
	private void collectFormOpts(Map<String,Boolean> optMap,MetaOperationCollection metaItem) {
		for(KeyPairCompositeObject subMetaItem:metaItem) {
			if(subMetaItem instanceof MetaOperation) {
				optMap.put(subMetaItem.getKey(), ((MetaOperation)subMetaItem).getNeedAccessLog());
			}
			if(subMetaItem instanceof MetaOperationCollection) {
				collectFormOpts(optMap,(MetaOperationCollection)subMetaItem);
			}
		}
	}
	
	private Boolean  matchMetaRefOperation(DefaultContext ctx ,AccessLogVO vo ,MetaForm metaForm) throws Throwable {
		MetaOperation operation = MetaUtil.getRefOperation(ctx.getVE().getMetaFactory(), metaForm, vo.getOptKey());
		if(null != operation) {
			return operation.getNeedAccessLog();
		}
		return false;
	}
	
	private Boolean  matchMetaButtonGridCell(AccessLogVO vo ,MetaForm metaForm) {
		// Only grid cells whose properties are button properties can turn logging on.
		if(null != metaForm.metaGridCellByKey(vo.getOptKey())) {
			AbstractMetaObject metaObject = metaForm.metaGridCellByKey(vo.getOptKey()).getProperties();
			if(metaObject  instanceof MetaButtonProperties) {
				return ((MetaButtonProperties)metaObject).getNeedAccessLog();
			}
		}
		return false;
	}
	private Boolean  matchMetaButtonComponent(AccessLogVO vo ,MetaForm metaForm) {
		if(null != metaForm.componentByKey(vo.getOptKey())) {
			AbstractMetaObject metaObject = metaForm.componentByKey(vo.getOptKey()).getProperties();
			if(metaObject  instanceof MetaButtonProperties) {
				return ((MetaButtonProperties)metaObject).getNeedAccessLog();
			}
		}
		return false;
	}
	
}
