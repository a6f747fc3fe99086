/*
 * Adds the copied-from document number as the "docNo" business field when the service context is a
 * RichDocumentContext. It declares that it runs after DefaultBizFieldProvider and that nothing
 * depends on it.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.accesslog.support.provider;

import com.vellelia.distro.tech.commons.basis.dependency.IDependencySortable;
import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yes.mid.cmd.richdocument.strut.RichDocumentContext;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.IServiceContext;
import com.vellelia.yigoee.components.accesslog.api.intf.IAccessLogContext;
import com.vellelia.yigoee.components.accesslog.api.intf.IBizFieldProvider;
import com.vellelia.yigoee.components.accesslog.support.provider.DefaultBizFieldProvider;

import java.util.HashMap;
import java.util.Map;

public class ErpBizFieldProvider implements IBizFieldProvider, IDependencySortable {

    @Override
    public Map<String, Object> buildBizFields(IAccessLogContext context) {
        IServiceContext serviceContext = context.getServiceContext();
        // Returns null when there is no rich-document context or no head infos, but an empty map
        // when the header simply has no copy-from number.
        if (! (serviceContext instanceof RichDocumentContext)) { return null; }
        RichDocumentContext ctx = (RichDocumentContext) serviceContext;
        Map<String, Object> headInfos = ctx.getHeadInfos();
        if (headInfos == null) {
            return null;
        }

        Map<String, Object> defaultBizField;
        defaultBizField = new HashMap<>();
        String copyFromDocumentNumber = TypeConvertor.toString(headInfos.get("__CopyFromDocumentNumber"));
        if (!StringUtil.isBlankOrNull(copyFromDocumentNumber)) {
            defaultBizField.put("docNo", copyFromDocumentNumber);
            // The header entry is removed once it has been read, so a later build on the same
            // context will not add docNo again.
            headInfos.remove("__CopyFromDocumentNumber");
        }
        return defaultBizField;
    }

    @Override
    public String[] getDependencyClasses() {
        // Declares that this provider is ordered after the default provider.
        return new String[] {
                DefaultBizFieldProvider.class.getName()
        };
    }

    @Override
    public String[] getDependentClasses() {
        return new String[0];
    }
}
