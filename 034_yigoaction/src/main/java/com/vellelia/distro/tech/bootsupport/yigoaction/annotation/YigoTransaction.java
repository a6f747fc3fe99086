package com.vellelia.distro.tech.bootsupport.yigoaction.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明方法执行在事务中. 在应用了相关 Aspect 后, 标了该注解的方法将会在进入时获得一个 {@link com.vellelia.yigo.mid.base.DefaultContext} 上下文,
 * 并将该上下文绑定到当前线程.
 * <p>
 * 默认的行为是:
 * <ul>
 * <li> - 如果当前线程上已经有一个可用的上下文, 则直接使用该上下文;
 * <li> - 如果当前线程上已经有一个可用的上下文, 但是 `requireNew` 说明了要创建一个新的, 则创建新的并绑定到线程上;
 * <li> - 如果没有上下文, 则取一个新的.
 * </ul>
 * <p>
 * 只有新创建的上下文会在方法正常返回后 <code>commit</code>, 并在方法退出时关闭;
 * 方法抛出异常时, 本次使用的上下文会执行 <code>rollback</code>.
 */
@Target({ ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface YigoTransaction {

	/**
	 * 是否总是取新的上下文.
	 */
	boolean requireNew() default false;

}
