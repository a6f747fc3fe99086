/*
 * Builds a formula table from wrapper classes. Each distinct name among a wrapper's public static
 * methods becomes one row that pairs the formula name with a runner bound to that class and method
 * name. The table is built once in the constructor, and getImplTable returns that same array every
 * time.
 */
package com.vellelia.distro.tech.yigosupport.extension.impl;

import com.vellelia.distro.tech.yigosupport.extension.BaseStaticWrapperMidFuncRegistryService.FunctionBuildOptions;
import com.vellelia.yigo.parser.IFunImplCluster;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 将 Wrapper 类的 public static 方法作为中间层公式: 公式名 = 前缀_[类名_]方法名, 如 yigo2ext_EncryptExp_Encrypt
 */
public class BaseStaticWrapperMidFuncImplCluster implements IFunImplCluster {

	private static final String SEPARATOR = "_";

	private final Object[][] implTable;

	public BaseStaticWrapperMidFuncImplCluster(String prefix, Class<?>[] wrappers, FunctionBuildOptions options) {
		List<Object[]> rows = new ArrayList<>();
		for (Class<?> wrapper : wrappers) {
			// With options null or class names off, prefix yigo2ext and method Encrypt give
			// yigo2ext_Encrypt; with class names on and wrapper EncryptExp they give
			// yigo2ext_EncryptExp_Encrypt.
			String namePrefix = prefix + SEPARATOR
					+ (null != options && options.isWithClassName() ? wrapper.getSimpleName() + SEPARATOR : "");
			// Overloaded methods collapse into one name and so one row, kept in first-seen order.
			Set<String> methodNames = new LinkedHashSet<>();
			for (Method m : wrapper.getMethods()) {
				if (Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers())) {
					methodNames.add(m.getName());
				}
			}
			for (String methodName : methodNames) {
				rows.add(new Object[] { namePrefix + methodName, new BaseStaticWrapperMidFuncRunner(wrapper, methodName) });
			}
		}
		this.implTable = rows.toArray(new Object[0][]);
	}

	@Override
	public Object[][] getImplTable() {
		return implTable;
	}
}
