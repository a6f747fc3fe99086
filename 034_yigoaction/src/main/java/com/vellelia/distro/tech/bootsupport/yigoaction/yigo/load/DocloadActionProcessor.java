/*
 * Loads one Yigo document and returns it as a map. The form key comes from the DocLoadAction and
 * the OID from the request. Loading uses the context from YigoTransactionAspect.getCurrent(), and
 * any failure is rethrown as a runtime exception.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.load;

import com.vellelia.distro.tech.action.Action;
import com.vellelia.distro.tech.action.ActionProcessor;
import com.vellelia.distro.tech.bootsupport.yigoaction.annotation.YigoTransaction;
import com.vellelia.distro.tech.bootsupport.yigoaction.aspect.YigoTransactionAspect;
import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.DataUtils;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadFormData;
import com.vellelia.yigo.struct.document.Document;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DocloadActionProcessor
        implements ActionProcessor<DocLoadAction, Map<String, Object>, DocLoadActionRequest> {

    public boolean support(Action action) {
        return DocLoadAction.TYPE.equals(action.getType());
    }

    @Override
    @YigoTransaction
    public Map<String, Object> perform(DocLoadAction action, DocLoadActionRequest data) {
        DefaultContext ctx = YigoTransactionAspect.getCurrent();
        try {
            String formKey = action.getFormKey();
            // The request must not be null here, because its OID is read directly without a check.
            long oid = data.getOID();
            LoadFormData load = new LoadFormData(formKey, oid);
            Document document = load.load(ctx, null);
            // DataUtils.wrapDocument flattens the loaded Document into a map, using the action's
            // ignoreTables list as given.
            return DataUtils.wrapDocument(document, action.getIgnoreTables());
        } catch (Throwable e) {
            throw MiscUtil.toRuntimeException(e);
        }
    }

}
