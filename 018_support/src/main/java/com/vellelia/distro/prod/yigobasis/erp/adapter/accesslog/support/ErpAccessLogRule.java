/*
 * Decides whether a service call produces an access-log entry. Login and logout always log and get
 * a fixed type and name, and so does any call with an entry path. Otherwise the opt key is looked
 * up in the form's metadata, in this order: form operation, referenced operation, grid button
 * cell, then button component. The first check that returns true wins. Operation flags are cached
 * per form in a static map shared by all instances. Any exception, or a context that is not a
 * DefaultContext, means no log.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.accesslog.support;

import com.vellelia.distro.prod.components.accesslog.api.intf.IAccessLogRule;
import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogVO;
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

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class ErpAccessLogRule implements IAccessLogRule {

    /**
     * Maps form key to (operation key to needAccessLog). Entries are never removed or refreshed
     * here, so each form's operation flags are read from metadata once.
     */
    private static final Map<String, Map<String, Boolean>> FORM_OPT_MAP =
            new ConcurrentHashMap<String, Map<String, Boolean>>();

    @Override
    public boolean matchLog(IServiceContext context, Map<String, Object> args, AccessLogVO vo) {
        if (!(context instanceof DefaultContext)) {
            return false;
        }
        try {
            return this.isNeedAccessLog((DefaultContext) context, vo);
        } catch (Throwable e) {
            LogSvr.getInstance().error("accesslog match error...", e);
            return false;
        }
    }

    /**
     * Uses the same rule as matchLog, so failed calls are logged under exactly the same
     * conditions.
     */
    @Override
    public boolean matchLogError(IServiceContext context, Map<String, Object> args, AccessLogVO vo) {
        if (!(context instanceof DefaultContext)) {
            return false;
        }
        try {
            return this.isNeedAccessLog((DefaultContext) context, vo);
        } catch (Throwable e) {
            LogSvr.getInstance().error("accesslog match error...", e);
            return false;
        }
    }

    /**
     * Login and logout are checked first so they get their type and name even when an entry path
     * is also present.
     */
    private Boolean isNeedAccessLog(DefaultContext ctx, AccessLogVO vo) throws Throwable {
        String serviceCmd = vo.getServiceCmd();
        if ("login".equalsIgnoreCase(serviceCmd)) {
            vo.setOptType("Login");
            vo.setOptName("登录");
            return true;
        }
        if ("logout".equalsIgnoreCase(serviceCmd)) {
            vo.setOptType("Logout");
            vo.setOptName("注销");
            return true;
        }
        // A non-blank entry path is enough to log, whatever the form.
        if (StringUtils.isNotBlank(vo.getEntryPath())) {
            return true;
        }
        // 判断是否是表单操作元素（操作、操作引用、表格按钮、按钮组件）
        if (StringUtils.isNotBlank(vo.getFormKey())) {
            MetaForm metaForm =
                    ctx.getVE().getMetaFactory().getMetaForm(vo.getFormKey());
            // A null form means nothing on it can match.
            if (null == metaForm) {
                return false;
            }
            if (matchMetaOperation(ctx, vo, metaForm)
                    || matchMetaRefOperation(ctx, vo, metaForm)
                    || matchMetaButtonGridCell(vo, metaForm)
                    || matchMetaButtonComponent(vo, metaForm)) {
                return true;
            }
        }
        return false;
    }

    private Boolean matchMetaOperation(DefaultContext ctx, AccessLogVO vo, MetaForm metaForm) {
        // The cache key comes from the context's form key, while metaForm was looked up by vo's
        // form key.
        String formKey = ctx.getFormKey();
        String optKey = vo.getOptKey();
        MetaOperationCollection metaOperationCollection = metaForm.getOperationCollection();

        if (null == formKey || null == optKey) {
            return false;
        }

        // Form-Operation map初始化
        if (null == FORM_OPT_MAP.get(formKey) && null != metaOperationCollection) {
            initFormOptMap(formKey, metaOperationCollection);
        }

        // 匹配Operation
        if (null != FORM_OPT_MAP.get(formKey) && null != FORM_OPT_MAP.get(formKey).get(optKey)) {
            return FORM_OPT_MAP.get(formKey).get(optKey);
        }
        return false;
    }

    /**
     * Empty maps are not stored, so a form with no operations is scanned again on every call.
     */
    private void initFormOptMap(String formKey, MetaOperationCollection metaItem) {
        Map<String, Boolean> optMap = new ConcurrentHashMap<String, Boolean>();
        fillFormOptMap(optMap, metaItem);
        if (!optMap.isEmpty()) {
            FORM_OPT_MAP.put(formKey, optMap);
        }
    }

    /**
     * Walks nested collections recursively into one flat map; a later operation with a duplicate
     * key overwrites the earlier one.
     */
    private void fillFormOptMap(Map<String, Boolean> optMap, MetaOperationCollection metaItem) {
        for (KeyPairCompositeObject subMetaItem : metaItem) {
            if (subMetaItem instanceof MetaOperation) {
                optMap.put(subMetaItem.getKey(), ((MetaOperation) subMetaItem).getNeedAccessLog());
            }
            if (subMetaItem instanceof MetaOperationCollection) {
                fillFormOptMap(optMap, (MetaOperationCollection) subMetaItem);
            }
        }
    }

    /**
     * Resolves the opt key through the form's operation references via MetaUtil; a key that
     * resolves to nothing returns false.
     */
    private Boolean matchMetaRefOperation(DefaultContext ctx, AccessLogVO vo, MetaForm metaForm)
            throws Throwable {
        MetaOperation operation =
                MetaUtil.getRefOperation(ctx.getVE().getMetaFactory(), metaForm, vo.getOptKey());

        if (null != operation) {
            return operation.getNeedAccessLog();
        }
        return false;
    }

    /**
     * Only grid cells whose properties are button properties count; any other cell type returns
     * false.
     */
    private Boolean matchMetaButtonGridCell(AccessLogVO vo, MetaForm metaForm) {
        if (null != metaForm.metaGridCellByKey(vo.getOptKey())) {
            AbstractMetaObject metaObject =
                    metaForm.metaGridCellByKey(vo.getOptKey()).getProperties();
            if (metaObject instanceof MetaButtonProperties) {
                return ((MetaButtonProperties) metaObject).getNeedAccessLog();
            }
        }
        return false;
    }

    /**
     * Same as the grid-cell check, but for form components looked up by the opt key.
     */
    private Boolean matchMetaButtonComponent(AccessLogVO vo, MetaForm metaForm) {
        if (null != metaForm.componentByKey(vo.getOptKey())) {
            AbstractMetaObject metaObject =
                    metaForm.componentByKey(vo.getOptKey()).getProperties();
            if (metaObject instanceof MetaButtonProperties) {
                return ((MetaButtonProperties) metaObject).getNeedAccessLog();
            }

        }
        return false;
    }


}
