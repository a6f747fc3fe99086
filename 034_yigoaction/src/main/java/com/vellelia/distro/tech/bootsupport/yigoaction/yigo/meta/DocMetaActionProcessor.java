/*
 * Returns the metadata structure of a Yigo form as a map. It looks up the MetaForm for the
 * action's form key through the current context's meta factory. MetaUtils.wrapDocumentMetaStruct
 * then converts it, and the request object is never read.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.meta;

import com.vellelia.distro.tech.action.Action;
import com.vellelia.distro.tech.action.ActionProcessor;
import com.vellelia.distro.tech.bootsupport.yigoaction.annotation.YigoTransaction;
import com.vellelia.distro.tech.bootsupport.yigoaction.aspect.YigoTransactionAspect;
import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.MetaUtils;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DocMetaActionProcessor
        implements ActionProcessor<DocMetaAction, Map<String, Object>, DocMetaActionRequest> {

    public boolean support(Action action) {
        return DocMetaAction.TYPE.equals(action.getType());
    }

    @Override
    @YigoTransaction
    public Map<String, Object> perform(DocMetaAction action, DocMetaActionRequest data) {
        DefaultContext ctx = YigoTransactionAspect.getCurrent();
        try {
            String formKey = action.getFormKey();
            // Only form metadata is fetched and no document record is read, so the request
            // argument may be null.
            MetaForm metaForm = ctx.getVE().getMetaFactory().getMetaForm(formKey);
            return MetaUtils.wrapDocumentMetaStruct(metaForm, action.getIgnoreTables());
        } catch (Throwable e) {
            throw MiscUtil.toRuntimeException(e);
        }
    }

}
