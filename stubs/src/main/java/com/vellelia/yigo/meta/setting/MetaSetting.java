// Stand-in for the Yigo platform's MetaSetting: the solution settings the code uses (the attachment service).
package com.vellelia.yigo.meta.setting;

public class MetaSetting {

	private MetaAttachmentService attachmentService;

	public MetaAttachmentService getAttachmentService() {
		return attachmentService;
	}

	public void setAttachmentService(MetaAttachmentService attachmentService) {
		this.attachmentService = attachmentService;
	}
}
