/*
 * Maps a YAML action type string to the Action class that holds it, covering the Yigo compose,
 * query, paged query, execute, load, dee save, eval and meta actions.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.parser;

import com.vellelia.distro.tech.action.Action;
import com.vellelia.distro.tech.action.base.loaders.abs.ByClassYamlActionParser;
import com.vellelia.distro.tech.bootsupport.yigoaction.yigo.compose.YigoComposeAction;
import com.vellelia.distro.tech.bootsupport.yigoaction.yigo.dee.DeeSaveAction;
import com.vellelia.distro.tech.bootsupport.yigoaction.yigo.eval.EvalAction;
import com.vellelia.distro.tech.bootsupport.yigoaction.yigo.load.DocLoadAction;
import com.vellelia.distro.tech.bootsupport.yigoaction.yigo.meta.DocMetaAction;
import com.vellelia.distro.tech.bootsupport.yigoaction.yigo.query.ExecuteAction;
import com.vellelia.distro.tech.bootsupport.yigoaction.yigo.query.QueryAction;
import com.vellelia.distro.tech.bootsupport.yigoaction.yigo.query.QueryPageAction;

import org.springframework.stereotype.Component;

/**
 * Yigo 相关能力需要和 Yigo 有交互, 因此必须放在和 Yigo 相关的一方.
 */
@Component
public class YigoYamlActionParser extends ByClassYamlActionParser {

	@Override
	public Class<? extends Action> getSupportClass(String type) {
		// Matching is exact and case-sensitive, and a null type throws NullPointerException from
		// the string switch.
		switch (type) {
		case YigoComposeAction.TYPE:
			return YigoComposeAction.class;
		case "yigo/query":
			return QueryAction.class;
		case "yigo/query-page":
			return QueryPageAction.class;
		case "yigo/execute":
			return ExecuteAction.class;
		case "yigo/load":
			return DocLoadAction.class;
		case "yigo/deesave":
			return DeeSaveAction.class;
		case "yigo/eval":
			return EvalAction.class;
		case "yigo/meta":
			return DocMetaAction.class;
		}
		// Any type not listed, such as "yigo/Query", yields null.
		return null;
	}

}
