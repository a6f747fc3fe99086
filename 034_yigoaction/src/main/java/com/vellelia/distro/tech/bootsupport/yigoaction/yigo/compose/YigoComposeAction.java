/*
 * Marks a compose action as the Yigo variant by reporting the type string yigo/compose, while all
 * composition behaviour comes from ComposeAction.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.compose;

import com.vellelia.distro.tech.action.baseimpl.action.compose.ComposeAction;

/**
 * yigo compose
 */
public class YigoComposeAction extends ComposeAction {
	
	public static final String TYPE = "yigo/compose";
	
	@Override
	public String getType() {
		return TYPE;
	}

}
