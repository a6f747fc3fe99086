/*
 * Runs an Action by ID: the ActionLoader supplies the Action, the first ActionProcessor whose
 * support accepts it handles it, and the String request data is first converted to the type that
 * processor declares. Outside dev mode, loaded Actions sit in a static map shared by every
 * instance, so a found Action is loaded once per ID. In dev mode every call reloads. Conversion
 * reads the third type argument of the processor class's ActionProcessor declaration.
 */
package com.vellelia.distro.tech.action.base.runner;

import com.alibaba.fastjson.JSON;
import com.vellelia.distro.tech.action.Action;
import com.vellelia.distro.tech.action.ActionLoader;
import com.vellelia.distro.tech.action.ActionProcessor;
import com.vellelia.distro.tech.action.base.BaseActionConfiguration;
import com.vellelia.distro.tech.commons.basis.MiscUtil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.SpringProxy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.convert.ConversionService;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

/**
 * Action 运行器.
 */
@Service
public class BaseActionRunner {

	/**
	 * Action 缓存 (非开发模式下使用), 按 Action ID 存放.
	 *
	 * @see Action
	 */
	private static final ConcurrentMap<String, Action> ACTION_CACHE = new ConcurrentHashMap<>();

	private static Logger log = LoggerFactory.getLogger(BaseActionRunner.class);
	@Autowired
	private ActionLoader loader;

	/**
	 * Action 处理器. >= 1
	 */
	@Lazy
	@Autowired(required = false)
	private List<ActionProcessor> processors;
	/**
	 * Used only for Number and Date targets in convert.
	 */
	@Autowired
	@Qualifier("mvcConversionService")
	private ConversionService conversionService;

	/**
	 * 执行 Action.
	 *
	 * @param actionId Action ID
	 * @param data     请求数据
	 * @return 执行结果
	 */
	public Object execAction(String actionId, final String data) {
		MiscUtil.$assert(null == processors,
				"\u9700\u8981\u81f3\u5c11\u914d\u7f6e\u4e00\u4e2a " + ActionProcessor.class.getName() + " \u7c7b\u578b\u7684 Bean");

		Action action = null;
		// Dev mode skips the cache, so each call uses what the loader returns at that moment.
		if (BaseActionConfiguration.isDevModel()) {
			action = loader.load(actionId);
		} else {
			// computeIfAbsent stores nothing when the loader returns null, so an unknown ID is
			// loaded again on its next call.
			action = ACTION_CACHE.computeIfAbsent(actionId,
					t -> loader.load(actionId));
		}

		if (null == action) {
			throw new ResourceAccessException("\u627e\u4e0d\u5230 Action, ID=" + actionId);
		}
		// 匹配处理器
		for (ActionProcessor<Action, Object, Object> processor : processors) {
			// Processors are tried in list order, and the first one that matches handles the
			// Action; any later match is ignored.
			if (processor.support(action)) {
				log.info("\u4f7f\u7528 {} \u5904\u7406 {} \u7c7b\u578b\u7684 Action(ID={},\u5f00\u53d1\u6a21\u5f0f={}) ...",
						processor.getClass().getName(), action.getType(), actionId,
						BaseActionConfiguration.isDevModel());

				// Conversion happens per call because the target type depends on the chosen
				// processor.
				final Object convertedData = convert(processor, data, actionId, action);
				return processor.perform(action, convertedData);
			}
		}
		log.error("Action(ID={}, type={}) \u5904\u7406\u5931\u8d25: \u6ca1\u6709\u5408\u9002\u7684 {} \u5b9e\u73b0.", actionId, action.getType(),
				ActionProcessor.class.getName());
		MiscUtil.$assert(true, "\u65e0\u6cd5\u5904\u7406 Action, ID=" + actionId);
		return null;
	}

	/**
	 * 转化请求数据为需要的类型. 注意: 如果识别 Processor 的 perform 方法的请求数据类型失败, 则请求数据参数仍然使用 String 类型.
	 *
	 * @param processor Processor
	 * @param data      请求数据
	 * @return 按照 Processor 声明的业务数据类型转化请求数据
	 * @param actionId Action ID
	 * @param action Action
	 * @see #execAction(String, String)
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private Object convert(ActionProcessor<Action, Object, Object> processor, final String data,
						   String actionId, Action action) {
		// Null data goes to perform as null without any type lookup.
		if (null == data) {
			return data;
		}

		Class<?> processorClass = processor.getClass();
		// For a Spring proxy, the interfaces are read from the superclass, the class the proxy
		// extends.
		if (processor instanceof SpringProxy) {
			processorClass = processorClass.getSuperclass();
		}
		// Only interfaces declared directly on this class are checked, not those on its
		// superclasses.
		for (Type type : processorClass.getGenericInterfaces()) {
			if (!(type instanceof ParameterizedType)) {
				continue;
			}
			ParameterizedType parameterizedType = (ParameterizedType) type;
			if (!parameterizedType.getRawType().equals(ActionProcessor.class)) {
				continue;
			}

			// 业务数据类型
			final Type dataType = parameterizedType.getActualTypeArguments()[2];

			// For List<Foo> this yields List.class; a plain class is used as it is.
			final Class<?> dataClass = (Class<?>) (dataType instanceof ParameterizedType
					? ((ParameterizedType) dataType).getRawType() : dataType);
			// This is also true for Object and CharSequence, so those types receive the raw string
			// too.
			if (dataClass.isAssignableFrom(String.class)) {
				// 字符串类型无需转换
				return data;
			}
			log.info("Action(ID={}, type={}) - \u8bf7\u6c42\u6570\u636e\u5c06\u88ab\u8f6c\u5316\u4e3a {} \u7c7b\u578b ...", actionId,
					action.getType(), dataType.getTypeName());

			// 直接使用继承的 Class 类型信息
			Object convertedData;
			// The check runs from the declared type towards Number, so it matches Number itself
			// but not Integer; Integer goes to JSON.parseObject.
			if (dataClass.isAssignableFrom(Number.class) || dataClass.isAssignableFrom(Date.class)) {
				convertedData = conversionService.convert(data, dataClass);
			} else if (dataClass.isAssignableFrom(JSON.class)) {
				convertedData = JSON.parse(data);
			} else {
				// Passing the full Type keeps generic arguments, so List<Foo> elements become Foo
				// objects.
				convertedData = JSON.parseObject(data, dataType);
			}
			return convertedData;
		}

		// 未找到 ActionProcessor 的泛型声明
		log.warn("Action(ID={}, type={}) - \u65e0\u6cd5\u8bc6\u522b\u8bf7\u6c42\u6570\u636e\u7684\u7c7b\u578b, \u6570\u636e\u5c06\u4f5c\u4e3a\u5b57\u7b26\u4e32\u5904\u7406.", actionId, action.getType());
		// Reached when the class declares no parameterized ActionProcessor interface, e.g. a raw
		// implementation.
		return data;
	}

}
