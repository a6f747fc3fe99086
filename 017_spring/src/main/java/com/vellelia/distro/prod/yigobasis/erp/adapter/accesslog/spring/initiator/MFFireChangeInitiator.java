/*
 * Runs as an additional startup initiator: it loads the "V_YBS_AccessLog_Biz_View" form definition
 * and passes it to MetaObjectChange.fireChangeMetaForm.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.accesslog.spring.initiator;

import com.vellelia.distro.tech.bootsupport.starter.api.YigoAdditionalInitiator;
import com.vellelia.erp.metaobjectchange.MetaObjectChange;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.mid.base.DefaultContext;

import org.springframework.stereotype.Component;

/**
 * 自定义MF改造触发器
 */
@Component
public class MFFireChangeInitiator implements YigoAdditionalInitiator {

    @Override
    public void init(DefaultContext context) throws Throwable {
        // The form is looked up by key through the context's metadata factory.
        MetaForm metaForm = context.getVE().getMetaFactory().getMetaForm("V_YBS_AccessLog_Biz_View");
        MetaObjectChange.fireChangeMetaForm(metaForm);
    }

}
