/*
 * Builds the service process that runs after a save or delete. It takes the log that the pre
 * process left on the document and hands it either to the async save task or straight to the
 * database writer.
 */
package com.vellelia.distro.prod.yigobasis.datalog.process;

import com.vellelia.distro.prod.yigobasis.datalog.api.proxy.DataLogDBIOProxy;
import com.vellelia.distro.prod.yigobasis.datalog.api.proxy.DataLogSaveTaskProxy;
import com.vellelia.distro.prod.yigobasis.datalog.api.stuct.DataLogHead;
import com.vellelia.distro.prod.yigobasis.datalog.util.DataLogUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceProcess;
import com.vellelia.yigo.mid.service.IServiceProcessFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SaveData/DeleteData 执行后: saves the log prepared before the call, through the save task when
 * async, else directly. Errors are only logged, so the save itself never fails for the log.
 */
public class PostDataLogProcessFactory implements IServiceProcessFactory {

    private static final Logger log = LoggerFactory.getLogger(PostDataLogProcessFactory.class);

    /**
     * Fixed at construction: true queues the log, and false writes it inside the service call
     * itself.
     */
    private final boolean async;

    public PostDataLogProcessFactory(boolean async) {
        this.async = async;
    }

    @Override
    public IServiceProcess<DefaultContext> getServiceProcess() {
        return new IServiceProcess<DefaultContext>() {
            @Override
            public void process(DefaultContext ctx) {
                // Without a document there is no place a pending log could have been kept.
                if (null == ctx.getDocument()) {
                    return;
                }
                // Removing rather than reading clears the document's slot, so a second pass over
                // the same document finds nothing and saves no duplicate.
                DataLogHead head = DataLogUtil.removePendingLog(ctx.getDocument());
                // Null when the pre process skipped this form or dropped its head after a failure.
                if (null == head) {
                    return;
                }
                // Throwable is caught, so a failure to queue and a failure to write both end in
                // the log and never reach the caller.
                try {
                    if (async) {
                        DataLogSaveTaskProxy.getInstance().addTask(head);
                    } else {
                        DataLogDBIOProxy.getInstance().saveLog(head);
                    }
                } catch (Throwable e) {
                    log.error("data log save error:" + e.getMessage(), e);
                }
            }
        };
    }
}
