/*
 * Marks methods, readable through reflection at runtime, with the permission checks they need; the
 * default is a single TOKEN check on "*" combined by ALL.
 */
package com.vellelia.distro.tech.commons.basis.auth.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresPermission {
	//权限校验集
	PermissionCheck[] value() default {@PermissionCheck(permission="*", strategy = Strategy.TOKEN)};

	// AND OR NOT 逻辑
	Logical logical() default Logical.ALL;

}
