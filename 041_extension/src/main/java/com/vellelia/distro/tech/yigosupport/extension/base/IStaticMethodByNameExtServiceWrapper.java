/*
 * Lets an extension service expose its public static methods by name. doCmd reads the method name
 * and the raw arguments, normalizes them with toParams, asks WrapperUtils for a method name on the
 * implementing class, and then runs that method with the context.
 */
package com.vellelia.distro.tech.yigosupport.extension.base;

import com.vellelia.distro.tech.yigosupport.extension.impl.WrapperUtils;
import com.vellelia.yes.common.struct.StringHashMap;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * 按名称调用实现类中的 public static 方法的扩展服务: 参数 cmd 为方法名, args 为其余参数 (JSON 数组, 位于 DefaultContext 之后)
 */
public interface IStaticMethodByNameExtServiceWrapper extends IExtServiceWrapper {

	String ARG_METHOD = "cmd";
	String ARG_ARGS = "args";

	@Override
	default Object doCmd(DefaultContext context, StringHashMap<Object> args) throws Throwable {
		// A missing cmd gives null, and a value that is not a String fails the cast with
		// ClassCastException.
		String method = (String) args.get(ARG_METHOD);
		Object[] params = toParams(args.get(ARG_ARGS));
		String name = WrapperUtils.findStaticMethod(context, getClass(), params, method);
		return WrapperUtils.tryRunStaticMethod(context, getClass(), name, params);
	}

	/**
	 * A JSON array text or a list gives its items; whole JSON numbers become Long, others BigDecimal.
	 */
	static Object[] toParams(Object args) {
		List<Object> items = new ArrayList<>();
		// Blank text, null, or any type other than String, List or Object[] yields no parameters.
		if (args instanceof String && !((String) args).trim().isEmpty()) {
			items.addAll(new JSONArray((String) args).toList());
		} else if (args instanceof List) {
			items.addAll((List<?>) args);
		} else if (args instanceof Object[]) {
			items.addAll(Arrays.asList((Object[]) args));
		}
		for (int i = 0; i < items.size(); i++) {
			Object v = items.get(i);
			// For example, Integer 1 becomes Long 1 and Double 2.5 becomes BigDecimal 2.5. Going
			// through toString keeps the decimal as printed rather than its binary value. Other
			// types pass through unchanged.
			if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
				items.set(i, ((Number) v).longValue());
			} else if (v instanceof Double || v instanceof Float) {
				items.set(i, new BigDecimal(v.toString()));
			}
		}
		return items.toArray();
	}
}
