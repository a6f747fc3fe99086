/*
 * Fills in an access-log record before it is written: it takes a trace id from the request's head
 * info, sets the system identity and reads the current document's number. The column that holds
 * the number comes from a shared cache that maps each form to a field. The cache is loaded from
 * the document number rule table the first time it is found empty. Forms missing from the cache
 * fall back to the platform's default number columns. Saving the document number rule form clears
 * the cache, so the same call reloads it straight after.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.accesslog.support;

import com.alibaba.fastjson.JSONObject;
import com.vellelia.distro.prod.components.accesslog.api.intf.IExtContextInfoProvider;
import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogVO;
import com.vellelia.distro.prod.components.accesslog.support.util.AccessLogServiceUtil;
import com.vellelia.distro.prod.yigobasis.erp.adapter.accesslog.support.util.ErpAccessLogUtil;
import com.vellelia.distro.tech.commons.basis.trace.TraceUtil;
import com.vellelia.yes.log.LogSvr;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.IServiceContext;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ErpAccessLogExtContextInfo implements IExtContextInfoProvider {

    /**
     * Form key that, together with DICT_SAVE_OPT_KEY, marks the save that must clear the
     * form-to-field cache.
     */
    private static final String DOC_NUMBER_RULE_FORMKEY = "DocumentNumberRule";

    private static final String DICT_SAVE_OPT_KEY = "DICSAVE";

    @Override
    public void handleExtContextArgs(IServiceContext context, Map<String, Object> args,
                                     AccessLogVO vo) {
        // The returned record (or null) is discarded; all results are written into vo itself.
        getContextInfos(context, args, vo);
    }

    @Override
    public boolean support(IServiceContext context, Map<String, Object> args, AccessLogVO vo) {
        // Every call is accepted, so this provider enriches every logged call.
        return true;
    }

    private AccessLogVO getContextInfos(IServiceContext context, Map<String, Object> args,
                                        AccessLogVO vo) {
        // Head info is handled before the context check, so the trace id is set even when the
        // method returns early and skips the system identity and document number.
        handleHeadInfos(vo, args);
        if (!(context instanceof DefaultContext)) {
            return null;
        }
        DefaultContext ctx = (DefaultContext) context;
        // 当数据字典保存时清空单号的缓存
        if (DOC_NUMBER_RULE_FORMKEY.equals(vo.getFormKey())
                && DICT_SAVE_OPT_KEY.equalsIgnoreCase(vo.getOptKey())) {
            // The form key must match exactly, but the opt key ignores case, so "DicSave" also
            // clears the cache.
            ErpAccessLogUtil.clearNoFieldsCache();
        }
        // If the property is not set, System.getProperty returns null and the identity stays null.
        vo.setSysIdentity(System.getProperty("yigo.appName"));
        setDocNo(vo, ctx, args);
        return vo;
    }

    /**
     * Each guard below leaves docNo unset without logging: no document, no meta object, no main
     * table, a blank main table key, or no data for that key.
     */
    private void setDocNo(AccessLogVO vo, DefaultContext ctx, Map<String, Object> args) {
        Document doc = ctx.getDocument();
        // document为空，直接返回
        if (null == doc) {
            return;
        }
        MetaDataObject metaDataObject = doc.getMetaDataObject();
        if (null == metaDataObject) {
            return;
        }
        MetaTable mainTable = metaDataObject.getMainTable();
        if (null == mainTable) {
            return;
        }
        if (StringUtils.isBlank(mainTable.getKey())) {
            return;
        }
        if (null == ctx.getDocument().get(mainTable.getKey())) {
            return;
        }

        // Any exception during the lookup is logged and leaves docNo unset instead of propagating
        // to the caller.
        try {
            List<String> docNumFieldKeys = null;
            // The cache counts as loaded once it has any entry; if the query fails or returns no
            // rows, it stays empty and is queried again on the next call.
            if (!ErpAccessLogUtil.isCachedDocNoFields()) {
                ErpAccessLogUtil.initDocNoFieldsCache(getDocNoFieldByDocumentNumberRule(ctx));
            }
            String formKey = ctx.getFormKey();
            // The cache is keyed by the context's form key, not vo's; e.g. a rule row
            // ("SaleOrder", "BillNo") makes a SaleOrder call read only BillNo, while other forms
            // use the default columns chosen by whether the meta object is a dictionary.
            if (null != formKey
                    && StringUtils.isNotBlank(ErpAccessLogUtil.getDocNumFieldinCache(formKey))) {
                docNumFieldKeys =
                        buildColumns(ErpAccessLogUtil.getDocNumFieldinCache(formKey));
            } else {
                docNumFieldKeys =
                        getDefaultColumns(AccessLogServiceUtil.getDocNoColumns(
                                AccessLogServiceUtil.isDictMetaDataObject(metaDataObject)));
            }

            // Reads from the main table's data with the chosen column keys, passing an empty
            // string as the fallback value.
            vo.setDocNo(AccessLogServiceUtil.tryGetStringValue(
                    ctx.getDocument().get(mainTable.getKey()), docNumFieldKeys, ""));
        } catch (Exception e) {
            LogSvr.getInstance()
                    .error("erp access log headDocumentInfo error!" + e.getMessage(), e);
        }
    }

    /**
     * Wraps the single cached field key in a new mutable list.
     */
    private List<String> buildColumns(String docNumFieldinCache) {
        List<String> result = new ArrayList<>(2);
        result.add(docNumFieldinCache);

        return result;
    }

    /**
     * Copies the default columns into a fresh list; a null input throws here and is caught by
     * setDocNo.
     */
    private List<String> getDefaultColumns(List<String> docNoColumns) {
        List<String> result = new ArrayList<>(docNoColumns.size() * 2);
        result.addAll(docNoColumns);

        return result;
    }

    /**
     * args must not be null; "headinfos" is read as the string form of a JSON object and parsed
     * with fastjson.
     */
    private void handleHeadInfos(AccessLogVO vo, Map<String, Object> args) {
        if (null == args.get("headinfos")) {
            return;
        }
        JSONObject headInfos =
                (JSONObject) JSONObject.parse(args.get("headinfos").toString());
        // Sys_Opt_ID must be a String; it becomes both the current trace id and the record's trace
        // id.
        if (null != headInfos.get("Sys_Opt_ID")) {
            // 更新trace会话id
            TraceUtil.updateTraceId((String) headInfos.get("Sys_Opt_ID"));
            // 将前端建立的id转为会话id
            vo.setTraceId((String) headInfos.get("Sys_Opt_ID"));
        }
    }

    /**
     * Reads every rule row as (BillKey, DocumentNumberFieldKey); on any error it logs and returns
     * null, which initDocNoFieldsCache ignores.
     */
    private DataTable getDocNoFieldByDocumentNumberRule(DefaultContext ctx) {
        String sql = "SELECT BillKey,DocumentNumberFieldKey FROM EGS_DocumentNumberRule";
        try {
            DataTable dt = ctx.getDBManager().execQuery(sql);
            return dt;
        } catch (Throwable e) {
            LogSvr.getInstance().error(
                    "data log query EGS_DocumentNumberRule error!" + e.getMessage(), e);
        }
        return null;
    }
}
