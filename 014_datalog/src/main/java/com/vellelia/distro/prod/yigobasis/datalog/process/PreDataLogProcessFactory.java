/*
 * Builds the service process that runs before a save or delete. For a form that is logged, it
 * leaves a new DataLogHead carrying the operation type on the document, then calls the preparer
 * for that form. The post process later takes the head from the same document slot, so the two
 * must wrap the same call.
 */
package com.vellelia.distro.prod.yigobasis.datalog.process;

import com.vellelia.distro.prod.yigobasis.datalog.api.proxy.DataLogPreparerProxy;
import com.vellelia.distro.prod.yigobasis.datalog.api.stuct.DataLogHead;
import com.vellelia.distro.prod.yigobasis.datalog.util.DataLogUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceProcess;
import com.vellelia.yigo.mid.service.IServiceProcessFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SaveData/DeleteData 执行前: records the operation and lets the preparer collect the changes
 * while the row states are still known. Errors are only logged.
 */
public class PreDataLogProcessFactory implements IServiceProcessFactory {

    private static final Logger log = LoggerFactory.getLogger(PreDataLogProcessFactory.class);

    /**
     * "save" 或 "delete"
     */
    private final String optType;

    /**
     * optType is stored as given and is not checked against the two expected values.
     */
    public PreDataLogProcessFactory(String optType) {
        this.optType = optType;
    }

    @Override
    public IServiceProcess<DefaultContext> getServiceProcess() {
        return new IServiceProcess<DefaultContext>() {
            @Override
            public void process(DefaultContext ctx) {
                String formKey = ctx.getFormKey();
                // Skips a missing document, a blank form key, or a form on the ignore list;
                // nothing is left on the document, so the post process saves nothing.
                if (null == ctx.getDocument() || StringUtils.isBlank(formKey) || DataLogUtil.isIgnoreBill(formKey)) {
                    return;
                }
                try {
                    DataLogHead head = new DataLogHead();
                    head.setOptType(optType);
                    // The head is put on the document before prepare, so it is already there while
                    // the preparer runs.
                    DataLogUtil.putPendingLog(ctx.getDocument(), head);
                    DataLogPreparerProxy.getInstance().prepare(ctx, formKey);
                } catch (Throwable e) {
                    // A partly prepared head is taken back off the document, so the post process
                    // saves nothing for this call instead of an incomplete record.
                    DataLogUtil.removePendingLog(ctx.getDocument());
                    log.error("data log prepare error:" + e.getMessage(), e);
                }
            }
        };
    }
}
