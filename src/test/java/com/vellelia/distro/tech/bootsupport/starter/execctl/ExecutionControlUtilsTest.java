package com.vellelia.distro.tech.bootsupport.starter.execctl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.distro.tech.bootsupport.starter.execctl.config.ExecutionTimeoutControl;
import com.vellelia.distro.tech.bootsupport.starter.execctl.config.service.ServiceCtrl;
import com.vellelia.distro.tech.bootsupport.starter.execctl.config.service.ServiceGroup;
import com.vellelia.distro.tech.bootsupport.starter.execctl.exception.ExecTimeoutException;
import com.vellelia.distro.tech.bootsupport.starter.execctl.model.StartTimeObject;
import com.vellelia.distro.tech.bootsupport.starter.execctl.utils.ExecutionControlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.junit.jupiter.api.Test;

/**
 * The rules the execution-timeout control rests on: which service rule applies and which deadline
 * is the nearest.
 */
class ExecutionControlUtilsTest {

	/**
	 * With no patterns the list is null, so such a rule can match only through its group.
	 */
	private static ServiceCtrl ctrl(String group, long requestMs, long transactionMs, String... patterns) {
		ServiceCtrl c = new ServiceCtrl();
		c.setServiceGroup(group);
		c.setRequestTimeoutMs(requestMs);
		c.setDbTransactionTimeoutMs(transactionMs);
		c.setPatterns(patterns.length == 0 ? null : Arrays.asList(patterns));
		return c;
	}

	private static ExecutionTimeoutControl control(ServiceCtrl... ctrls) {
		ServiceGroup g = new ServiceGroup();
		g.setName("docs");
		g.setPatterns(Collections.singletonList("LoadFormData/**"));
		ExecutionTimeoutControl control = new ExecutionTimeoutControl();
		control.setServiceGroups(Collections.singletonList(g));
		// The rules keep the order given. The first test relies on an earlier rule that does not
		// match being skipped in favour of a later one.
		control.setServiceCtrls(Arrays.asList(ctrls));
		return control;
	}

	/**
	 * The stack is always empty, and the connection ID is fixed to "conn-1". A transaction object
	 * built for that same ID therefore applies.
	 */
	private static long remained(ExecutionTimeoutControl control, String serviceId, StartTimeObject... stos) {
		List<StartTimeObject> parallel = new ArrayList<>();
		List<StartTimeObject> unParallel = new ArrayList<>();
		for (StartTimeObject sto : stos) {
			(sto.isParallel() ? parallel : unParallel).add(sto);
		}
		return ExecutionControlUtils.calcAllocRemainedTime(control, parallel, unParallel, new Stack<>(), serviceId, "conn-1");
	}

	@Test
	void ruleMatchesByGroupOrByItsOwnPatterns() {
		// the first rule has no group: it still matches by its own patterns, and later rules are tried
		ExecutionTimeoutControl control = control(ctrl(null, 5000, 0, "Other/**"), ctrl("docs", 60000, 0));
		StartTimeObject service = StartTimeObject.buildServiceStartTimeObject();

		// The docs rule allows 60000 ms. Some time has passed since the start object was built, so
		// the result is allowed to fall anywhere between 55000 and 60000.
		long docs = remained(control, "LoadFormData/-/-/-", service);
		assertTrue(docs > 55000 && docs <= 60000, String.valueOf(docs));
		long other = remained(control, "Other/x/-/-", service);
		assertTrue(other > 0 && other <= 5000, String.valueOf(other));
		// When no rule matches, the result is 0.
		assertEquals(0, remained(control, "Unlisted/-/-/-", service));
	}

	@Test
	void nearestDeadlineWinsAndAPassedOneStops() throws Exception {
		ExecutionTimeoutControl control = control(ctrl("docs", 60000, 1000));
		StartTimeObject service = StartTimeObject.buildServiceStartTimeObject();
		StartTimeObject transaction = StartTimeObject.buildTransactionStartTimeObject("conn-1");
		// The transaction was built on "conn-1" with a 1000 ms limit against the request's 60000
		// ms. The nearer deadline wins, so at most 1000 remains.
		assertTrue(remained(control, "LoadFormData/-/-/-", service, transaction) <= 1000);

		// The rule allows 1 ms and the start object is 5 ms old, so the deadline has passed and
		// the call throws instead of returning a negative time.
		ExecutionTimeoutControl tight = control(ctrl("docs", 1, 0));
		StartTimeObject started = StartTimeObject.buildServiceStartTimeObject();
		Thread.sleep(5);
		ExecTimeoutException ex = assertThrows(ExecTimeoutException.class, () -> remained(tight, "LoadFormData/-/-/-", started));
		assertTrue(ex.getMessage().startsWith("stop execution due to timeout"));
	}
}
