/*
 * Runs yigo/compose actions through the shared compose logic, inside a fresh Yigo transaction.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.compose;

import com.vellelia.distro.tech.action.Action;
import com.vellelia.distro.tech.action.ActionProcessor;
import com.vellelia.distro.tech.action.base.runner.BaseActionRunner;
import com.vellelia.distro.tech.action.baseimpl.action.compose.ComposeActionProcessor;
import com.vellelia.distro.tech.bootsupport.yigoaction.annotation.YigoTransaction;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class YigoComposeActionProcessor implements ActionProcessor<YigoComposeAction, Map<String, Object>, String> {

	@Autowired
	private BaseActionRunner runner;
	
	@Override
	public boolean support(Action atn) {
		// Selection is by type string, not by class, so any action reporting yigo/compose is
		// accepted.
		return YigoComposeAction.TYPE.equals(atn.getType());
	}

	/**
	 * requireNew gives each compose run its own context, committed or rolled back as one unit,
	 * even when it is called from inside another transactional method.
	 */
	@Override
	@YigoTransaction(requireNew = true)
	public Map<String, Object> perform(YigoComposeAction action, String instruFullSFK) {
		return ComposeActionProcessor.performCompose(runner, action, instruFullSFK);
	}

}
