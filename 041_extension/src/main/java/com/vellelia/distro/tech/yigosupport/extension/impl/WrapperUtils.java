/*
 * Finds and calls public static methods by reflection, preferring a signature that takes the
 * DefaultContext as an extra first argument and falling back to the plain arguments.
 * findStaticMethod resolves a single method name for the given arguments. tryRunStaticMethod
 * invokes a named method in the same ctx-first order.
 */
package com.vellelia.distro.tech.yigosupport.extension.impl;

import com.vellelia.yigo.mid.base.DefaultContext;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

public class WrapperUtils {
	/**
	 * 对于所给定参数 args，查找唯一匹配的静态方法名; 找不到或找到多个时抛出异常
	 */
	public static String findStaticMethod(DefaultContext ctx, Class<?> clazz, Object[] args, String targetMethodName)
			throws ReflectiveOperationException {
		/*
		 * 说明: 方法名可能未知，因此在此采用动态查找方式;
		 * 参数类型用于类型匹配，允许匹配继承关系中的子类
		 */

		args = ArrayUtils.nullToEmpty(args);
		// Argument classes come from the runtime values, so matching uses actual types rather than
		// declared ones.
		Class<?>[] parameterTypes = ClassUtils.toClass(args);

		// 添加 ctx 作为第一个参数先行匹配, 引入 ctx 之后更加精准匹配
		List<Object> tmp = new ArrayList<>();
		tmp.add(ctx);
		tmp.addAll(Arrays.asList(args));
		Object[] argsWithCtx = tmp.toArray();

		argsWithCtx = ArrayUtils.nullToEmpty(argsWithCtx);
		Class<?>[] parameterTypesWithCtx = ClassUtils.toClass(argsWithCtx);
		// A match with ctx first wins even when a ctx-less overload would also match.
		List<Method> matchedMethods = findStaticMethods(clazz, parameterTypesWithCtx, targetMethodName);

		if (matchedMethods.size() < 1) {
			// 引入 ctx 后不匹配, 则使用旧法匹配
			matchedMethods = findStaticMethods(clazz, parameterTypes, targetMethodName);
		}

		String mDisp = (null == targetMethodName ? "*" : targetMethodName);
		if (matchedMethods.size() < 1) {
			throw new NoSuchMethodException(
					"找不到方法: Class='" + clazz + "', method='" + mDisp + "', parameterTypes='" + toStr(parameterTypes)
							+ "'");
		}

		// More than one match can happen only when targetMethodName is null, since
		// findStaticMethods returns at most one method per name.
		if (matchedMethods.size() > 1) {
			throw new NoSuchMethodException(
					"方法无法确定: Class='" + clazz + "', method='" + mDisp + "', parameterTypes='" + toStr(parameterTypes)
							+ "' 具有多个方法 - " + toStr(matchedMethods));
		}

		return matchedMethods.get(0).getName();
	}

	private static String toStr(Class<?>[] parameterTypes) {
		return "[" + StringUtils.join(parameterTypes, ", ") + "]";
	}

	private static String toStr(List<Method> methods) {
		return "[" + StringUtils.join(methods, ", ") + "]";
	}

	protected static List<Method> findStaticMethods(Class<?> clazz, Class<?>[] parameterTypes,
			String targetMethodName) {
		List<Method> matchedMethods = new ArrayList<>();
		Method[] methods = clazz.getMethods();
		Set<String> methodNames = new HashSet<>();
		for (Method m : methods) {
			if (null == targetMethodName || targetMethodName.equals(m.getName())) {
				int modifiers = m.getModifiers();
				if (Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers)) {
					String methodName = m.getName();
					// Each name is resolved once. Among its overloads MethodUtils picks the best
					// accessible match for parameterTypes, or none.
					if (!methodNames.contains(methodName)) {
						methodNames.add(methodName);

						Method tmp = MethodUtils.getMatchingAccessibleMethod(clazz, methodName, parameterTypes);

						if (null != tmp) {
							matchedMethods.add(tmp);
						}
					}
				}
			}
		}

		return matchedMethods;
	}

	public static Object tryRunStaticMethod(DefaultContext ctx, Class<?> clazz, String method, Object[] args)
			throws ReflectiveOperationException {
		// 首先尝试使用 ctx 为首个参数尝试调用
		try {
			// args must be non-null because its length is read here; e.g. args [a, b] becomes
			// [ctx, a, b].
			Object[] argsWithCtx = new Object[args.length + 1];
			argsWithCtx[0] = ctx;
			for (int i = 0; i < args.length; ++i) {
				argsWithCtx[i + 1] = args[i];
			}

			// Only NoSuchMethodException triggers the fallback; exceptions thrown by the invoked
			// method propagate.
			return MethodUtils.invokeStaticMethod(clazz, method, argsWithCtx);
		} catch (NoSuchMethodException ne) {
			// pass
		}

		// ctx + args 调用失败时执行
		return MethodUtils.invokeStaticMethod(clazz, method, args);
	}
}
