/*
 * Evaluates an EvalAction's script with the Yigo context returned by
 * YigoTransactionAspect.getCurrent(). Before evaluating, it copies any request parameters onto
 * that context.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.eval;

import com.vellelia.distro.tech.action.Action;
import com.vellelia.distro.tech.action.ActionProcessor;
import com.vellelia.distro.tech.bootsupport.yigoaction.annotation.YigoTransaction;
import com.vellelia.distro.tech.bootsupport.yigoaction.aspect.YigoTransactionAspect;
import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class EvalActionProcessor implements
        ActionProcessor<EvalAction, Object, EvalActionRequest> {

    public boolean support(Action action) {
        return EvalAction.TYPE.equals(action.getType());
    }

    @Override
    @YigoTransaction
    public Object perform(EvalAction action, EvalActionRequest data) {
        DefaultContext ctx = YigoTransactionAspect.getCurrent();
        // When a request is given, each of its params is set on the context with setPara before
        // evaluation, so the script runs with them. A null request evaluates with no parameters
        // added.
        if (null != data) {
            Map<String, Object> params = data.getParams();
            for (String key : params.keySet()) {
                ctx.setPara(key, params.get(key));
            }
        }
        // Any Throwable, checked or not, leaves as a runtime exception via
        // MiscUtil.toRuntimeException.
        try {
            return ctx.getMidParser().eval(0, action.getScript());
        } catch (Throwable e) {
            throw MiscUtil.toRuntimeException(e);
        }
    }

}
