/*
 * Holds the Spring-injected flag that QuartzSendData checks before each run; if the property is
 * absent it is false, so sending stays off.
 */
package com.vellelia.distro.prod.datasync;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class QuartzJobConfig {
	@Value("${vellelia.datasync.quartz-job.execute-model:false}")
	private Boolean executeModel;

	public Boolean getExecuteModel() {
		return this.executeModel;
	}

	public void setExecuteModel(Boolean executeModel) {
		this.executeModel = executeModel;
	}
}
