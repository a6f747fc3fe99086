/*
 * Exercises two things without a running program: how ServiceRuleImpl turns configured service
 * groups and rules into a dispatcher choice, and how CloudServiceResultHelper wraps a value or an
 * exception into a result and unwraps it again. The rule test builds a ServiceDispatcherSetting
 * through the group and rule helpers and registers one provider bean in a hand-built Spring
 * context. It then calls init on each ServiceRuleImpl before querying it. The round-trip test
 * needs no context at all.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.distro.tech.cloudsupport.dispatch.service.cfg.ServiceDispatcherSetting;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.impl.ServiceRuleImpl;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceDispatcherProvider;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.struc.exception.CloudServiceException;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.util.CloudServiceResultHelper;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct.ServiceIdParts;
import com.vellelia.yigo.common.exception.CoreException;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The dispatch rule matching and the result / exception round trip of CloudServiceResultHelper.
 */
public class ServiceDispatchRulesTest {

	/**
	 * Builds a group with exactly one pattern, held in an immutable List.of list.
	 */
	private static ServiceDispatcherSetting.ServiceGroup group(String name, String pattern) {
		ServiceDispatcherSetting.ServiceGroup g = new ServiceDispatcherSetting.ServiceGroup();
		g.setName(name);
		g.setPatterns(List.of(pattern));
		return g;
	}

	/**
	 * A rule links a group name to a dispatcher bean name; the local rule below passes a blank
	 * name, " ", which the lookup answers with null, the same as no match.
	 */
	private static ServiceDispatcherSetting.Rule rule(String group, String dispatcher) {
		ServiceDispatcherSetting.Rule r = new ServiceDispatcherSetting.Rule();
		r.setServiceGroup(group);
		r.setDispatcherName(dispatcher);
		return r;
	}

	@Test
	void rulesPickProviderByPatchedId() {
		// A lambda provider used only for its identity: assertSame below checks that this very
		// instance comes back from the context.
		IServiceDispatcherProvider<?> remote = () -> null;
		GenericApplicationContext ctx = new GenericApplicationContext();
		// Registered under the name the bills rule refers to; refresh has to run before the
		// context hands out beans.
		ctx.registerBean("remote", IServiceDispatcherProvider.class, () -> remote);
		ctx.refresh();
		ServiceDispatcherSetting setting = new ServiceDispatcherSetting();
		// bills matches any LoadFormData id whose last segment starts with Bill, however many
		// segments lie between; local matches only a four-part id with any single second segment
		// ending in -/Local.
		setting.setServiceGroups(List.of(group("bills", "LoadFormData/**/Bill*"), group("local", "LoadFormData/*/-/Local")));
		setting.setRules(List.of(rule("bills", "remote"), rule("local", " ")));
		ServiceRuleImpl rules = new ServiceRuleImpl(setting);
		rules.init();

		assertTrue(rules.hasRules());
		// The string gives object part -; setObject turns the parts into
		// LoadFormData/Load/-/BillA, while the third argument still carries the unpatched string,
		// so only the parts can make bills match.
		ServiceIdParts parts = ServiceIdParts.build("LoadFormData/Load/-/-");
		parts.setObject("BillA");
		// the patched id decides, not the original one
		assertSame(remote, rules.getDispatcherProvider(ctx, parts, "LoadFormData/Load/-/-", Map.of()));
		// Order fits neither pattern, so no provider is returned.
		assertNull(rules.getDispatcherProvider(ctx, ServiceIdParts.build("LoadFormData/Load/-/Order"), "LoadFormData/Load/-/Order", Map.of()));
		// Local fits the local group, but its rule names a blank dispatcher, which also yields
		// null.
		assertNull(rules.getDispatcherProvider(ctx, ServiceIdParts.build("LoadFormData/Load/-/Local"), "LoadFormData/Load/-/Local", Map.of()));
		// A setting with no groups or rules still initialises, and hasRules then reports false.
		ServiceRuleImpl none = new ServiceRuleImpl(new ServiceDispatcherSetting());
		none.init();
		assertFalse(none.hasRules());
	}

	@Test
	void resultAndExceptionRoundTrip() {
		// A JSON object comes back as its JSON text, a list as an equal list, and a null payload
		// as null rather than an error.
		assertEquals("{\"a\":1}", CloudServiceResultHelper.extractData(CloudServiceResultHelper.buildData(new JSONObject("{\"a\":1}"))));
		assertEquals(List.of("x", "y"), CloudServiceResultHelper.extractData(CloudServiceResultHelper.buildData(List.of("x", "y"))));
		assertNull(CloudServiceResultHelper.extractData(CloudServiceResultHelper.buildData(null)));

		// The CoreException sits one level inside a RuntimeException; code 4711 and the message
		// are taken from that cause, while the recorded exception class stays the outer
		// RuntimeException and the root-cause class is CoreException.
		CloudServiceException e = assertThrows(CloudServiceException.class,
				() -> CloudServiceResultHelper.extractData(CloudServiceResultHelper.buildExceptionData(new RuntimeException(new CoreException(4711, "boom")))));
		assertEquals(4711, e.getCode());
		assertTrue(e.getMessage().contains("boom"), e.getMessage());
		assertEquals(RuntimeException.class.getName(), e.getExceptionInfo().getExceptionClass());
		assertEquals(CoreException.class.getName(), e.getExceptionInfo().getRootCauseClass());
	}
}
