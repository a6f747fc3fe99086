/*
 * Wraps each method annotated with @YigoTransaction in a per-thread DefaultContext, so the method
 * and anything it calls can reach that context through getCurrent. The around advice either reuses
 * the context the thread already holds or creates a new one, and it links a new one to the
 * request's session client ID. It then commits on success or rolls back on any throwable. Only a
 * context the advice created itself is committed and closed. After that, the thread's previous
 * context, possibly none, is put back, so nested calls unwind like a stack.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.aspect;

import com.vellelia.distro.tech.bootsupport.yigoaction.annotation.YigoTransaction;
import com.vellelia.distro.tech.bootsupport.yigoaction.session.YigoSessionProvider;
import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.util.ContextBuilder;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 对所有标了 {@link YigoTransaction} 注解的方法采用 Around 切面方式管理其事务.
 */
@Aspect
@Component
public class YigoTransactionAspect {

	private static Logger log = LoggerFactory.getLogger(YigoTransactionAspect.class);
	
	/**
	 * One slot per thread holds the innermost active context, and around restores it on exit.
	 */
	private static ThreadLocal<DefaultContext> contextHolder = new ThreadLocal<>();

	/**
	 * 被 {@link YigoTransaction} 注解的方法, 或者调用到它的方法, 都可能需要用到事务中.
	 * 但是它本身没法取到上下文, 所以需要从这里取.
	 * 
	 * @return 当前执行中的上下文; 如果上下文不可用 (未通过 @YigoTransaction注解声明为要处于上下文中) 则抛出异常.
	 */
	public static DefaultContext getCurrent() {
		DefaultContext ctx = contextHolder.get();
		MiscUtil.$assert(null == ctx, "未通过 '@YigoTransaction' 指定 Yigo 执行上下文的事务处理");
		return ctx;
	}
	
	@Autowired
	private YigoSessionProvider yigoSessionProvider;

	@Pointcut(value = "@annotation(com.vellelia.distro.tech.bootsupport.yigoaction.annotation.YigoTransaction)")
	public void pointCut() {
	}

	@Around(value = "pointCut() && @annotation(yigoTrans)")
	public Object around(ProceedingJoinPoint joinPoint, YigoTransaction yigoTrans) {

		//获得线程上原有上下文
		DefaultContext existingCtx = contextHolder.get();
		
		log.debug("{} - 从 ThreadLocal 获得 Yigo 上下文: {}.", joinPoint, existingCtx);
		
		//本次使用的上下文
		DefaultContext current = existingCtx;
		//新创建的上下文 (仅当 existingCtx==null || yigoTrans.requireNew() 时才创建)
		DefaultContext newCtx = null; 
		//需要时创建新的, 或者使用原有的
		if (null == existingCtx || yigoTrans.requireNew()) {
			// With requireNew an outer context is shadowed, not closed: with outer A and an inner
			// requireNew call, the inner work sees the new context B, and A is back once the inner
			// call returns.
			newCtx = ContextBuilder.create();
			contextHolder.set(newCtx);
			log.debug("{} - 创建新的 Yigo 上下文并置入 ThreadLocal: {}.", joinPoint, newCtx);
			current = newCtx;
		}

		
		//尝试执行方法
		try { 
			// Because attaching happens inside the try, a failure to look up or attach the session
			// still rolls back and closes the new context.
			if (null != newCtx) {
				//将当前请求对应的 Yigo 会话关联到新上下文
				String clientID = yigoSessionProvider.getSessionClientID();
				SessionUtils.attachSession(current, clientID);
			}
			//执行主体方法
			Object result = joinPoint.proceed();
			//方法成功后, 仅提交新创建的上下文.
			if (null != newCtx) {
				log.debug("{} - 准备提交 Yigo 上下文: {} ...", joinPoint, current);
				current.commit();
			} else {
				log.debug("{} - 沿用原有 Yigo 上下文: {}, 不需要提交 .", joinPoint, current);
			}
			return result;
		} catch( Throwable e ) {
			//方法失败时, 回滚本次使用的上下文.
			try { 
				log.debug("{} - 准备回滚 Yigo 上下文: {} ...", joinPoint, current);
				// When the context was inherited, this rolls back the outer caller's context too.
				current.rollback();
			} catch( Throwable ee ) {
				log.error("Yigo context rollback 错误: "+ee.getMessage(), ee);
			}
			//重新给抛出去
			throw MiscUtil.toRuntimeException(e);
		} finally {
			if (null != newCtx) {
				try {
					log.debug("{} - 准备关闭 Yigo 上下文: {} ...", joinPoint, current);
					current.close();
				} catch( Throwable ee ) {
					log.error("Yigo context close 错误: "+ee.getMessage(), ee);
				}
				// Restoring existingCtx, even when it is null, lets an outer method keep its own
				// context after a nested requireNew call.
				contextHolder.remove();
				//重新关联调用前的上下文, 它可能有, 也可能无.
				contextHolder.set(existingCtx);
				log.debug("{} - 恢复 ThreadLocal 中的 Yigo 上下文: {}.", joinPoint, existingCtx);
			} else {
				log.debug("{} - 沿用原有 Yigo 上下文: {}, 不需要关闭 .", joinPoint, current);
			}
		}

	}

}
