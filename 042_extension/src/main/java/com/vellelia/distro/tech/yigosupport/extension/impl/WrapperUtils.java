/*
 * Resolves and invokes public static methods by reflection, first trying the arguments with a
 * DefaultContext put in front and then the arguments as given. findStaticMethod only reports which
 * method name would match, using findStaticMethods. tryRunStaticMethod performs the call itself.
 * Both use commons-lang3 MethodUtils, which matches assignable parameter types rather than exact
 * ones.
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
import org.apache.commons.lang3.reflect.MethodUtils;

public class WrapperUtils {

	public static String findStaticMethod(DefaultContext ctx, Class<?> clazz, Object[] args)
			throws ReflectiveOperationException {

		args = ArrayUtils.nullToEmpty(args);
		// These are the runtime classes of the arguments, and lookups go by them, so a String
		// argument also matches a method that declares Object or CharSequence.
		Class<?>[] parameterTypes = ClassUtils.toClass(args);

		List<Object> tmp = new ArrayList<>(); // 第一个参数为 DefaultContext
		tmp.add(ctx);
		tmp.addAll(Arrays.asList(args));
		Object[] argsWithCtx = tmp.toArray();
		argsWithCtx = ArrayUtils.nullToEmpty(argsWithCtx);
		Class<?>[] parameterTypesWithCtx = ClassUtils.toClass(argsWithCtx);

		// 先尝试首参为 DefaultContext
		List<Method> matchedMethods = findStaticMethods(clazz, parameterTypesWithCtx);
		// 不行就再试试原样
		if (matchedMethods.size() < 1) {
			// The fallback runs only when no method takes the context first. With ctx and two
			// arguments, (DefaultContext, String, Integer) wins even if a (String, Integer)
			// overload also exists.
			matchedMethods = findStaticMethods(clazz, parameterTypes);
		}
		if (matchedMethods.size() < 1) {
			throw new NoSuchMethodException("找不到方法: Class='" + clazz + "', parameterTypes='" + Arrays.toString(parameterTypes) + "'");
		}
		// Ambiguity is counted by distinct method names, not overloads, because findStaticMethods
		// reduces each name to at most one resolved method.
		if (matchedMethods.size() > 1) {
			throw new NoSuchMethodException("方法无法确定: Class='" + clazz + "', parameterTypes='" + Arrays.toString(parameterTypes)
					+ "' 具有多个方法 - " + matchedMethods);
		}

		return matchedMethods.get(0).getName();
	}

	/**
	 * Each public static name is checked once against the given types. MethodUtils picks the best
	 * overload of that name, or none, so the result holds at most one method per name.
	 */
	protected static List<Method> findStaticMethods(Class<?> clazz, Class<?>[] parameterTypes) {
		List<Method> matchedMethods = new ArrayList<>();
		Method[] methods = clazz.getMethods();
		Set<String> methodNames = new HashSet<>();
		for (Method m : methods) {
			int modifiers = m.getModifiers();
			if (Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers)) {
				String methodName = m.getName();
				// A later overload of an already seen name would repeat the same MethodUtils
				// lookup, so it is skipped.
				if (methodNames.contains(methodName)) {
					continue;
				}
				methodNames.add(methodName);
				Method tmp = MethodUtils.getMatchingAccessibleMethod(clazz, methodName, parameterTypes);
				if (null != tmp) {
					matchedMethods.add(tmp);
				}
			}
		}
		return matchedMethods;
	}

	public static Object tryRunStaticMethod(DefaultContext ctx, Class<?> clazz, String method, Object[] args)
			throws ReflectiveOperationException {
		// 先尝试首参为 DefaultContext
		try {
			// args must be non-null because its length is read here. The context becomes element
			// 0, followed by the original arguments in order.
			Object[] argsWithCtx = new Object[args.length + 1];
			argsWithCtx[0] = ctx;
			for (int i = 0; i < args.length; i++) {
				argsWithCtx[i + 1] = args[i];
			}
			// A NoSuchMethodException here means no overload of this name takes the context first.
			// That triggers the retry with the original arguments; any other failure propagates.
			Object result = MethodUtils.invokeStaticMethod(clazz, method, argsWithCtx);
			return result;
		} catch (NoSuchMethodException ne) {
			// 不行就再试试原样
			Object result = MethodUtils.invokeStaticMethod(clazz, method, args);
			return result;
		}
	}

}
