/*
 * Application-context event that carries no data beyond its source context, so listeners tell it
 * apart by its type alone.
 */
package com.vellelia.distro.tech.bootsupport.starter.event;

import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ApplicationContextEvent;

public class YigoReloadRequestEvent extends ApplicationContextEvent {

	public YigoReloadRequestEvent(ApplicationContext source) {
		super(source);
	}
}
